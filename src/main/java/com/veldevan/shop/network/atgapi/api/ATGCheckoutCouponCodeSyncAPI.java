/*
 * Synchronizes the current shopping bag's coupon code with the ATG order API and records the
 * result on the local coupon object. sync first checks the configuration, the authority and
 * whether the bag has a uid. It skips the request when there is nothing to send or when the
 * server's discount flag already matches, then posts to applycoupon or removediscount. The
 * response is turned into ErrorState entries, or applied to the bag through
 * ATGGetCurrentOrderAPI.applyOrderJson and ATGShoppingBagSyncAPI.syncPayments. Most exits call
 * authAction.succeed or fail; returns after a null helper result or an unapplied order call
 * neither.
 */
package com.veldevan.shop.network.atgapi.api;

import com.veldevan.shop.R;

import android.text.TextUtils;

import com.veldevan.kernel.AppError;
import com.veldevan.kernel.HttpRequest;
import com.veldevan.kernel.JsonUtil;
import com.veldevan.shop.Controller;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.DataObjectStatus;
import com.veldevan.shop.model.ErrorState;
import com.veldevan.shop.model.Order;
import com.veldevan.shop.model.OrderCouponCode;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.network.atgapi.ATGAuthority;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class ATGCheckoutCouponCodeSyncAPI {

    /**
     * Runs one coupon sync for the bag held in authAction's data object, reporting through
     * authAction. Whenever applyServerState returns false, DataObjectStatus.notifyStatus is called
     * on the bag instead, so each outcome that follows a request or a local reset still produces a
     * status notification.
     */
    public static void sync(AuthAction authAction) {
        String path;
        if (Config.isBBR()) {
            authAction.fail(new AppError(authAction.getSessionKey(), "illegal_function_call", "BBR should not invoke this", true));
            return;
        }

        // Any authority that is not an ATGAuthority, including null, fails with wrong_authority,
        // because the URL, headers and response handling below all come from ATGAuthority.
        ATGAuthority atgAuthority = authAction.getAuthority() instanceof ATGAuthority ? (ATGAuthority) authAction.getAuthority() : null;
        if (atgAuthority == null) {
            authAction.fail(new AppError(authAction.getSessionKey(), "wrong_authority"));
            return;
        }

        String localeQuery = atgAuthority.buildLocaleQuery(authAction, null, false, true);
        // A null locale query returns without calling succeed or fail on authAction.
        if(localeQuery == null) {
            return;
        }

        // A bag without a uid has no server order to sync against, so the sync counts as
        // successful with no request.
        if(!new Order(authAction.getDataObject()).hasShoppingBagUid()) {
            authAction.succeed();
            return;
        }

        Order shoppingBag = new Order(authAction.getDataObject()).getCurrentBag();
        OrderCouponCode orderCouponCode = shoppingBag.findCouponCode();
        String couponCode = orderCouponCode.getCode();
        Date syncDate = new Date();

        // When the local code equals the code the server last accepted, the live order is fetched
        // to check the discount flag before posting again.
        if (couponCode != null && couponCode.equals(orderCouponCode.getAcceptedCode())) {

            JSONObject currentOrder = ATGGetCurrentOrderAPI.fetchCurrentOrder(authAction);
            if(currentOrder == null) {
                return;
            }

            boolean isRedeemed = isDiscounted(currentOrder);
            // For example, if the server order reports discounted true and isCodeMissing() returns
            // true, this succeeds without a request; if the two differ, control falls through and
            // the coupon is posted again.
            if(isRedeemed == orderCouponCode.isCodeMissing()) {
                authAction.succeed(); // already in sync with server
                return;
            }
        }

        // With no local code and no accepted code, there is nothing to remove. The coupon is reset
        // to a null uid and null accepted code with no errors, stamped with syncDate.
        if (couponCode == null && orderCouponCode.getAcceptedCode() == null) {
            boolean wasUpdated = orderCouponCode.applyServerState(null, null, "network", new ArrayList<ErrorState>(), syncDate, true, authAction.getCallingContext());
            if(!wasUpdated) {
                DataObjectStatus.notifyStatus(shoppingBag, authAction.getCallingContext());
            }
            authAction.succeed(); // nothing to apply or remove
            return;
        }
        path = "order/applycoupon?" + localeQuery;
        // A null code means the discount should be removed, so the removediscount endpoint
        // replaces applycoupon.
        if (couponCode == null) {
            path = "order/removediscount?" + localeQuery;
        }
        URL url = atgAuthority.buildApiUrl(path);
        if (url == null) {
            authAction.fail(new AppError(authAction.getSessionKey(), "invalid_url", path, true));
            return;
        }

        HttpRequest httpRequest = new HttpRequest(url);
        // Only the apply call carries a couponcode POST parameter; removal sends none.
        if (couponCode != null) {
            httpRequest.setPostParam(couponCode, "couponcode");
        }
        atgAuthority.applyHeaders(httpRequest, authAction, true);
        httpRequest.send();
        int responseCode = httpRequest.getResponseCode();
        // Any status other than 200 is left to the authority's handler, and no coupon state is
        // written.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            atgAuthority.handleUnexpectedResponse(authAction, httpRequest);
            return;
        }
        JSONObject jsonObject = ATGAPI.parseJsonObject(httpRequest, authAction);
        if (jsonObject == null) {
            return;
        }
        AtgApiErrorStatus errorStatus = ATGAPI.parseErrorStatus(jsonObject);
        if (errorStatus.getHasError()) {
            List<ErrorState> errorStates = new ArrayList<ErrorState>();
            String failureReason = "api_returned_failure";
            String acceptedCode = orderCouponCode.getAcceptedCode();
            String message;

            // ordinals of ATGAPI.ErrorCode
            switch (errorStatus.getErrorCode().ordinal()) {
                // Case 24 is the only branch that clears acceptedCode, so the stored state drops
                // the previously accepted code. The other cases keep it.
                case 24:
                    errorStates.add(new ErrorState("network", "field_invalid", Controller.getInstance().getString(R.string.coupon_error_expired), "coupon_code"));
                    acceptedCode = null;
                    failureReason = "invalid_coupon_code";
                    break;

                case 5:
                    errorStates.add(new ErrorState("network", "field_invalid", Controller.getInstance().getString(R.string.coupon_error_invalid), "coupon_code"));
                    failureReason = "invalid_coupon_code";
                    break;

                case 6:
                    errorStates.add(new ErrorState("network", "field_invalid", Controller.getInstance().getString(R.string.coupon_error_not_applicable), "coupon_code"));
                    failureReason = "invalid_coupon_code";
                    break;

                case 8:
                case 9:
                case 10:
                    // The server's own message is preferred, and the generic cannot-apply string
                    // is used only when that message is null or empty.
                    if (TextUtils.isEmpty((message = errorStatus.getErrorMessage()))) {
                        message = Controller.getInstance().getString(R.string.coupon_error_cannot_apply);
                    }
                    errorStates.add(new ErrorState("network", "field_invalid", message, "coupon_code"));

                    failureReason = "invalid_coupon_code";
                    break;

                // Unlisted error codes keep failureReason as api_returned_failure and use the
                // session key as the message when the server gives none.
                default:
                    message = errorStatus.getErrorMessage();
                    if (message == null || message.isEmpty()) {
                        message = authAction.getSessionKey();
                    }

                    errorStates.add(new ErrorState("network", "unknown", message, null));

                    break;

            }
            // Stores the errors while keeping the coupon's server uid, so the failure is visible
            // on the coupon before authAction is failed.
            boolean wasUpdated = orderCouponCode.applyServerState(orderCouponCode.getServerUid(), acceptedCode, "network", errorStates, syncDate, true, authAction.getCallingContext());
            if(!wasUpdated) {
                DataObjectStatus.notifyStatus(shoppingBag, authAction.getCallingContext());
            }
            authAction.fail(new AppError(authAction.getSessionKey(), "error.app.atg", failureReason, httpRequest));
            return;
        }

        String result = JsonUtil.getString(jsonObject, "result");
        JSONObject orderJson = JsonUtil.getJSONObject(jsonObject, "order");
        // Both a result of "success" and an order object are required. A missing order yields
        // missing_order_in_response; otherwise the reason is api_returned_failure.
        if (!"success".equals(result) || orderJson == null) {
            String failureReason = (orderJson != null) ? "api_returned_failure" : "missing_order_in_response";

            List<ErrorState> errorStates = new ArrayList<ErrorState>();
            String sessionKey;
            errorStates.add(new ErrorState("network", "unknown", sessionKey = authAction.getSessionKey(), null, null));
            boolean wasUpdated = orderCouponCode.applyServerState(orderCouponCode.getServerUid(), orderCouponCode.getAcceptedCode(), "network", errorStates, syncDate, true, authAction.getCallingContext());
            if(!wasUpdated) {
                DataObjectStatus.notifyStatus(shoppingBag, authAction.getCallingContext());
            }
            authAction.fail(new AppError(sessionKey, failureReason, httpRequest));
            return;
        }

        boolean isRedeemed = isDiscounted(orderJson);
        boolean isCodeEmpty = TextUtils.isEmpty(orderCouponCode.getCode());

        // After applying a code the order should be discounted, and after removal it should not.
        // For example, applying a code gives isCodeEmpty false; if priceInfo.discounted is also
        // false, the two match and the call fails with coupon_not_applied.
        if (isRedeemed == isCodeEmpty) {
            List<ErrorState> errorStates = new ArrayList<ErrorState>();
            String errorMessage;
            errorStates.add(new ErrorState("network", "field_invalid", errorMessage = Controller.getInstance().getString(R.string.coupon_error_not_applied), null, null));
            boolean wasUpdated = orderCouponCode.applyServerState(orderCouponCode.getServerUid(), orderCouponCode.getAcceptedCode(), "network", errorStates, syncDate, true, authAction.getCallingContext());
            if(!wasUpdated) {
                DataObjectStatus.notifyStatus(shoppingBag, authAction.getCallingContext());
            }
            authAction.fail(new AppError(errorMessage, "coupon_not_applied", httpRequest));
            return;
        }
        // applyOrderJson returns a pair: index 0 tells whether the order was applied, and index 1
        // whether the bag changed.
        boolean[] applyResult = ATGGetCurrentOrderAPI.applyOrderJson(shoppingBag, orderJson, authAction);
        boolean orderApplied = applyResult[0];
        boolean orderChanged = applyResult[1];
        // An unapplied order returns without succeed or fail. Notification happens here only if
        // the bag did not change.
        if (!orderApplied) {
            if (!orderChanged) {
                DataObjectStatus.notifyStatus(shoppingBag, authAction.getCallingContext());
            }
            return;
        }
        // On success the sent code becomes the accepted code, with an empty error list. A null
        // code after removal clears it.
        boolean couponUpdated = orderCouponCode.applyServerState(orderCouponCode.getServerUid(), couponCode, "network", new ArrayList<ErrorState>(), syncDate, true, authAction.getCallingContext());
        boolean paymentsSynced = ATGShoppingBagSyncAPI.syncPayments(shoppingBag, orderJson, authAction, syncDate);
        // A notification is sent only when payments or the order changed but the coupon update
        // returned false.
        if((paymentsSynced || orderChanged) && !couponUpdated) {
            DataObjectStatus.notifyStatus(shoppingBag, authAction.getCallingContext());
        }
        authAction.succeed();
    }

    /**
     * Reads priceInfo.discounted from an order JSON; a null result from JsonUtil.getBoolean counts
     * as not discounted.
     */
    private static boolean isDiscounted(JSONObject jSONObject) {
        boolean discounted;
        Boolean discounted2 = JsonUtil.getBoolean(JsonUtil.getJSONObject(jSONObject, "priceInfo"), "discounted");
        if (discounted2 == null) {
            discounted = false;
        } else {
            discounted = discounted2;
        }
        return discounted;
    }
}
