/*
 * Starts a PayPal checkout for the current shopping bag. It first resolves the bag from the
 * action's order, then syncs the bag contents, shipping address and shipping method through
 * ATGCheckoutFinalizeAPI.INSTANCE, and only after all three report true does it build the request.
 * The shipping address fields are posted to the initiate endpoint. A 200 response whose JSON holds
 * payPalUrl is stored on the action and the action succeeds. Every other path either fails the
 * action with an AppError code or returns after a helper call.
 */
package com.veldevan.shop.network.atgapi.api;

import androidx.annotation.NonNull;

import com.veldevan.kernel.AppError;
import com.veldevan.kernel.HttpRequest;
import com.veldevan.kernel.JsonUtil;
import com.veldevan.shop.model.Order;
import com.veldevan.shop.model.OrderShippingAddress;
import com.veldevan.shop.network.atgapi.ATGAuthority;
import com.veldevan.shop.network.atgapi.action.PayPalInitiateAction;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ATGPayPalInitiateAPI {

    /**
     * The path ends in "?" so that the locale query appended to it becomes the whole query string
     * of the request URL.
     */
    private static class EndPoint {
        static final String PAYPAL_INITIATE = "order/addlongpaypal?";
    }

    /**
     * Request parameter names for the posted shipping address, plus the key read from the
     * response; each name is sent exactly as written here.
     */
    private static class Field {
        static final String ADDRESS_LINE_1 = "address1";
        static final String ADDRESS_LINE_2 = "address2";
        static final String ADDRESS_LINE_3 = "phoneNumber";
        static final String CITY = "city";
        static final String COUNTRY_CODE = "country";
        static final String EMAIL = "email";
        static final String FIRST_NAME = "firstName";
        static final String LAST_NAME = "lastName";
        static final String POSTAL_CODE = "postalCode";
        static final String STATE = "state";
        static final String AREA_CODE = "areaCode";
        static final String PAY_PAL_URL = "payPalUrl";
    }

    public static void initiatePayPal(@NonNull PayPalInitiateAction action) {
        // sync bag and shipping address
        Order parentOrder = new Order(action.getDataObject());

        // Without a shopping bag uid there is no current bag to sync or send, so the action fails
        // before any network call.
        if(!parentOrder.hasShoppingBagUid()) {
            action.failWithError(new AppError(action.getSessionKey(), "missing_shopping_bag"));
            return;
        }

        Order bag = parentOrder.getCurrentBag();

        // The three syncs run in this order, and the method returns at the first one that reports
        // false without adding an error of its own here.
        if(!ATGCheckoutFinalizeAPI.INSTANCE.syncShoppingBag(bag, action)) return;
        if(!ATGCheckoutFinalizeAPI.INSTANCE.syncShippingAddress(bag, action)) return;
        if(!ATGCheckoutFinalizeAPI.INSTANCE.syncShippingMethod(bag, action)) return;

        if(!(action.getAuthority() instanceof ATGAuthority)) {
            action.failWithError(new AppError(action.getSessionKey(), "wrong_authority"));
            return;
        }

        ATGAuthority authority = ((ATGAuthority) action.getAuthority());

        // A null locale query ends the method without calling failWithError here.
        String localeQuery = authority.buildLocaleQuery(action, null, false, true);
        if(localeQuery == null) return;

        String apiPath = EndPoint.PAYPAL_INITIATE + localeQuery;
        URL url = authority.buildApiUrl(apiPath);
        if(url == null) {
            action.failWithError(new AppError(action.getSessionKey(), "invalid_url", apiPath, true));
            return;
        }

        HttpRequest request = new HttpRequest(url);
        authority.applyHeaders(request, action, true);

        OrderShippingAddress shippingAddress = bag.getShippingAddress();
        if(shippingAddress == null) {
            action.failWithError(new AppError(action.getSessionKey(), "missing_shipping_address", apiPath, true));
            return;
        }

        // Each row pairs a value taken from the shipping address with its parameter name; the area
        // code is always sent as an empty string.
        String[][] postFields = {
            { shippingAddress.getAddressLine1(), Field.ADDRESS_LINE_1 },
            { shippingAddress.getAddressLine2(), Field.ADDRESS_LINE_2 },
            { "", Field.AREA_CODE },
            { shippingAddress.getCity(), Field.CITY},
            { shippingAddress.getCountryCode(), Field.COUNTRY_CODE },
            { shippingAddress.getEmail(), Field.EMAIL },
            { shippingAddress.getFirstName(), Field.FIRST_NAME },
            { shippingAddress.getLastName(), Field.LAST_NAME },
            { shippingAddress.getAddressLine3(), Field.ADDRESS_LINE_3 },
            { shippingAddress.getPostalCode(), Field.POSTAL_CODE },
            { shippingAddress.getState(), Field.STATE }
        };

        // Every row is handed to setPostParam in table order, and this must finish before send()
        // for the fields to go out with the request.
        for(String[] field : postFields ){
            request.setPostParam(field[0], field[1]);
        }

        request.send();

        int respCode = request.getResponseCode();
        // Any status other than 200 is passed to handleUnexpectedResponse and nothing is parsed.
        if(respCode != HttpURLConnection.HTTP_OK) {
            authority.handleUnexpectedResponse(action, request);
            return;
        }

        // A null result ends the method with no further error raised by this code.
        JSONObject json = ATGAPI.parseJsonObject(request, action);
        if(json == null) return;

        String payPalUrl = JsonUtil.getString(json, Field.PAY_PAL_URL);
        // A 200 response that lacks payPalUrl still fails the action, with the request attached to
        // the error.
        if(payPalUrl == null) {
            action.failWithError(new AppError(
                    action.getSessionKey(), "missing_paypal_url_in_response", request));
            return;
        }
        action.setPayPalToken("https://" + payPalUrl);
        action.succeed();

    }

}
