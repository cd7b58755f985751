/*
 * Runs the final step of checkout on the AuthAction it receives. It first checks the bag. Then,
 * except for PayPal without Braintree, it syncs the bag, the shipping address and the shipping
 * method through sub-actions whose callbacks conclude the parent action when they fail. Next it
 * runs the payment step chosen by the bag's payment flow: a Braintree nonce, an Afterpay token and
 * billing round trip, Klarna billing info, or a payment-method sync. Last, it posts
 * order/ordersubmit and applies the returned order to the bag. After each step the parent's
 * isConcluded flag is read, and a true value ends the flow, so the steps must run in this order.
 */
package com.veldevan.shop.network.atgapi.api

import com.veldevan.kernel.AppError
import com.veldevan.kernel.CollectionUtil
import com.veldevan.kernel.DateUtil
import com.veldevan.kernel.HttpRequest
import com.veldevan.kernel.JsonUtil
import com.veldevan.kernel.Logger
import com.veldevan.kernel.StringUtil
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.model.AfterpayCheckoutToken
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DataObjectStatus
import com.veldevan.shop.model.ErrorState
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.OrderCouponCode
import com.veldevan.shop.model.OrderPaymentFlow
import com.veldevan.shop.model.OrderState
import com.veldevan.shop.model.OrderType
import com.veldevan.shop.model.ProfileCreditCard
import com.veldevan.shop.model.ProfileInfo
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.AuthAction.Callback
import com.veldevan.shop.network.CreditCardUtils
import com.veldevan.shop.network.atgapi.ATGAuthority
import com.veldevan.shop.network.atgapi.action.KlarnaPaymentAction
import com.veldevan.shop.network.atgapi.action.ShoppingBagCheckoutFinalizeAction
import com.veldevan.shop.network.klarna.KlarnaPaymentAPI
import com.veldevan.shop.service.AnalyticsService
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.HmacSigner
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Date

/**
 * Holds no state of its own: every function works through the AuthAction passed in, which carries
 * the data object, the calling context, the authority and the session key used in error messages.
 */
object ATGCheckoutFinalizeAPI {
    /**
     * Reports its outcome only through the action: failWithError, conclude or succeed, each
     * followed by a return, and succeed is called only at the very end after the order JSON is
     * applied. Every failure branch ends the function without sending order/ordersubmit.
     */
    fun finalizeCheckout(action: AuthAction) {
        // Set to true only inside the Afterpay billing-info step, when the server answers
        // "success". It is read right after that step to choose between afterpayAction.succeed()
        // and a generic "unknown" failure.
        var paySuccess = false
        // Prepare
        val bobisOrderType = OrderType.Bopis
        val paypalPaymentFlow = OrderPaymentFlow.PAY_PAL
        // The bag can only be found through the order's shopping bag uid, so an order without one
        // fails with "missing_shopping_bag" before anything else runs.
        val order = Order(action.dataObject)
        if (!order.hasShoppingBagUid()) {
            action.failWithError(AppError(action.sessionKey, "missing_shopping_bag"))
            return
        }
        val bag = order.getCurrentBag()
        // When the config requires terms and conditions and the bag is not checked, checkout stops
        // here with a localized message, before any network sync. The same config flag later
        // decides whether acceptTermAndConditions is posted.
        if (Config.getInstance()!!.isCheckoutTermsAndConditionsRequired() && !bag.isChecked()) {
            action.failWithError(
                AppError(
                    Controller.getInstance()!!.getString(R.string.errormessage_must_accept_terms),
                    "must_accept_terms"
                )
            )
            return
        }

        // Verify sub-objects are OK and process payment
        if (bag.getPaymentFlow() != paypalPaymentFlow || Config.getInstance()!!.isPayPalBraintreeEnabled()) {
            if (!syncShoppingBag(bag, action)) return
            if (!syncShippingAddress(bag, action)) return
            // Shipping-method sync runs only for non-BBR orders whose type is not OrderType.Bopis.
            // A Bopis bag or any BBR build goes on with only the bag and address synced.
            if (!Config.isBBR() && bag.getOrderType() != bobisOrderType) if (!syncShippingMethod(
                    bag,
                    action
                )
            ) return
        }
        // Braintree PayPal: the BraintreeAddNonce sub-action is built with the parent as its
        // parent action. Its callback acts only on failure, calling bag.syncToServer and then
        // concluding the parent with the sub-action's error.
        if (bag.getPaymentFlow() === paypalPaymentFlow && Config.getInstance()!!
                .isPayPalBraintreeEnabled()
        ) {
            ATGBraintreeAPI.submitBraintreeRequest(
                AuthAction(
                    AuthAction.AuthActionType.BraintreeAddNonce,
                    action,
                    object : Callback {
                        override fun onConcluded(
                            intermediaryAction: AuthAction,
                            intermediaryActionSucceeded: Boolean,
                            intermediaryActionError: AppError?
                        ) {
                            if (!intermediaryActionSucceeded) {
                                // bag.syncToServer runs before the parent is concluded, so it
                                // happens while the parent is still open.
                                bag.syncToServer(
                                    true,
                                    action.callingContext,
                                    null,
                                    true,
                                    null
                                )
                                action.conclude(
                                    false,
                                    intermediaryActionError,
                                    null
                                )
                            }
                        }
                    }
                )
            )
            // Only a failed nonce submission concludes the parent. On success the parent is still
            // open and the flow falls through to order submission.
            if (action.isConcluded) return
        } else if (bag.getPaymentFlow() === OrderPaymentFlow.AFTERPAY && Config.getInstance()!!
                .getAfterPayEnabled()
        ) {
            // The Afterpay sub-action keeps the parent as its parent. Its callback concludes the
            // parent only on failure, so when afterpayAction succeeds, the parent goes on to order
            // submission.
            val afterpayAction = AuthAction(
                action,
                object : Callback {
                    override fun onConcluded(
                        intermediaryAction: AuthAction,
                        intermediaryActionSucceeded: Boolean,
                        intermediaryActionError: AppError?
                    ) {
                        if (!intermediaryActionSucceeded) {
                            action.conclude(
                                false,
                                intermediaryActionError,
                                null
                            )
                        }
                    }
                }
            )
            // The activity is needed further down to start the Afterpay payment on the UI thread
            // through runOnUiThread. A null activity fails the sub-action with "missing_activity".
            // The callingContext itself is asserted non-null with !!.
            val activity = afterpayAction.callingContext!!.activity
            if (activity == null) {
                afterpayAction.failWithError(
                    AppError(
                        afterpayAction.sessionKey,
                        "error.app.afterpay",
                        "missing_activity"
                    )
                )
            } else {
                // The cast must give an ATGAuthority, because this branch uses its
                // applyHeadersWithApiKey, awaitSuspension, buildApiUrl and failWithResponse. Any
                // other authority fails with "wrong_authority".
                val authority = afterpayAction.authority as? ATGAuthority
                if (authority == null) {
                    afterpayAction.failWithError(
                        AppError(
                            afterpayAction.sessionKey,
                            "error.app.afterpay",
                            "wrong_authority"
                        )
                    )
                } else {
                    // The token endpoint is the configured proxy path plus "/token". A
                    // MalformedURLException is logged and leaves url null, and the null check
                    // below turns that into an "invalid_url" error.
                    val afterpayApiUrl =
                        Config.getInstance()!!.getAtgAfterpayProxyApiPath() + "/token"
                    var url: URL? = null
                    try {
                        url = URL(afterpayApiUrl)
                    } catch (e: MalformedURLException) {
                        Logger.e(authority, "", e)
                    }
                    if (url == null) {
                        afterpayAction.failWithError(
                            AppError(
                                afterpayAction.sessionKey, "error.app.afterpay",
                                "invalid_url", "token", true
                            )
                        )
                    } else {
                        // The success and cancel redirect URLs must both be configured. Each goes
                        // into the token request body and is later stored in the
                        // AfterpayCheckoutToken.
                        val successUrl =
                            Config.getInstance()!!.getAtgAfterpayRedirectConfirmUrl()
                        if (successUrl == null) {
                            afterpayAction.failWithError(
                                AppError(
                                    afterpayAction.sessionKey, "error.app.afterpay",
                                    "invalid_url", Config.getInstance()!!
                                        .getAtgAfterpayRedirectConfirmUrl(), true
                                )
                            )
                        } else {
                            val cancelUrl = Config.getInstance()!!.getAtgAfterpayRedirectCancelUrl()
                            if (cancelUrl == null) {
                                afterpayAction.failWithError(
                                    AppError(
                                        afterpayAction.sessionKey, "error.app.afterpay",
                                        "invalid_url", Config.getInstance()!!
                                            .getAtgAfterpayRedirectCancelUrl(), true
                                    )
                                )
                            } else {
                                // The bag is read again from afterpayAction's data object. This
                                // currentBag is used for the token body, and later to record
                                // Afterpay errors and apply credit card payments.
                                val orderForToken = Order(
                                    afterpayAction.dataObject
                                )
                                val currentBag = orderForToken.getCurrentBag()
                                val postBody = AfterpayCheckoutTokenPostBody(
                                    currentBag, successUrl, cancelUrl
                                )
                                // The body is the JSON form of AfterpayCheckoutTokenPostBody,
                                // turned into bytes with Kotlin's default UTF-8 encoding.
                                val data = postBody.toJson().toString().toByteArray()
                                val req = HttpRequest(url)
                                req.setMethod("POST")
                                req.setBody(data)
                                // token stays null unless the 201 branch below parses a complete
                                // response. The null check after the run block turns any other
                                // outcome into a failure.
                                var token: AfterpayCheckoutToken? = null
                                // Without a proxy API key, the sub-action fails with
                                // "missing_api_key" and the request is never sent. With one, the
                                // key goes into the headers through applyHeadersWithApiKey.
                                val afterpayToken = Config.getInstance()!!.getAtgAfterpayProxyApiKey()
                                if (afterpayToken == null) {
                                    afterpayAction.failWithError(
                                        AppError(
                                            afterpayAction.sessionKey, "error.app.afterpay",
                                            "missing_api_key", req
                                        )
                                    )

                                } else {
                                    authority.applyHeadersWithApiKey(
                                        req, afterpayAction,
                                        afterpayToken
                                    )
                                    // A run block lets each failure leave with return@run and
                                    // still reach the token null check below, instead of returning
                                    // from finalizeCheckout.
                                    run {
                                        val hmacKey = Config.getInstance()!!
                                            .getAtgAfterpayProxyApiHmacKey()
                                        if (hmacKey == null) {
                                            afterpayAction.failWithError(
                                                AppError(
                                                    afterpayAction.sessionKey, "missing_hmac_key", req
                                                )
                                            )
                                            return@run
                                        }
                                        // The request is signed with the configured HMAC key after
                                        // the API-key headers are applied and before send(). A
                                        // missing HMAC key fails with "missing_hmac_key" before
                                        // signing.
                                        HmacSigner.signRequest(
                                            afterpayAction, req,
                                            hmacKey,
                                            false
                                        )
                                        req.send()
                                        val code = req.getResponseCode()
                                        // Only 201 Created counts as a created token. A 200 answer
                                        // falls through to failWithResponse like any other
                                        // unexpected code.
                                        if (code == HttpURLConnection.HTTP_CREATED) {
                                            val response =
                                                ATGAPI.parseJsonObject(req, afterpayAction)
                                            // isConcluded is checked right after parsing, so any
                                            // conclusion reached while reading the response ends
                                            // the block before its fields are used.
                                            if (afterpayAction.isConcluded) {
                                                return@run
                                            }
                                            val afterpayTokenString =
                                                JsonUtil.getString(response, "token")
                                            val redirectCheckoutUrl = JsonUtil.getString(
                                                response,
                                                "redirectCheckoutUrl"
                                            )
                                            val expiryDateString =
                                                JsonUtil.getString(response, "expires")
                                            // The token, redirectCheckoutUrl and expires fields
                                            // are all required. If any one is missing, the
                                            // sub-action fails with "missing_data_in_response" and
                                            // token stays null.
                                            if (afterpayTokenString == null ||
                                                redirectCheckoutUrl == null ||
                                                expiryDateString == null
                                            ) {
                                                afterpayAction.failWithError(
                                                    AppError(
                                                        afterpayAction.sessionKey,
                                                        "missing_data_in_response"
                                                    )
                                                )
                                                return@run
                                            }
                                            // The expiry string is parsed with
                                            // DateUtil.parseMillisDate. The token keeps the two
                                            // redirect URLs next to the server's values.
                                            val expiryDate = DateUtil.parseMillisDate(expiryDateString)
                                            token = AfterpayCheckoutToken(
                                                successUrl,
                                                cancelUrl,
                                                afterpayTokenString,
                                                expiryDate,
                                                redirectCheckoutUrl
                                            )
                                            return@run
                                        }
                                        // The range is inclusive at both ends. A 404 or a 500
                                        // gives "afterpay_bad_request" with the
                                        // afterpay_unknown_error message. A 502, or a 3xx, goes to
                                        // failWithResponse instead.
                                        if (code >= 400 && code <= 500) {
                                            afterpayAction.failWithError(
                                                AppError(
                                                    Controller.getInstance()!!
                                                        .getString(R.string.afterpay_unknown_error),
                                                    "error.app.afterpay",
                                                    "afterpay_bad_request", req
                                                )
                                            )
                                            return@run
                                        }
                                        authority.failWithResponse(
                                            afterpayAction, req,
                                            Controller.getInstance()!!
                                                .getString(R.string.afterpay_unknown_error), true
                                        )
                                        return@run
                                    }
                                }
                                // A null token is reported only if nothing has concluded the
                                // sub-action yet, so earlier specific errors are never overwritten
                                // by "missing_token_in_response".
                                if (token == null) {
                                    if (!afterpayAction.isConcluded) {
                                        afterpayAction.failWithError(
                                            AppError(
                                                afterpayAction.sessionKey,
                                                "error.app.afterpay",
                                                "missing_token_in_response"
                                            )
                                        )
                                    }
                                } else if (!afterpayAction.isConcluded) {
                                    // finalToken is a val copy of the var token, so the Runnable
                                    // and the billing request below can use it as non-null.
                                    val finalToken = token
                                    // The payment is started on the UI thread. This thread then
                                    // gets a suspend context from
                                    // authority.awaitSuspension(afterpayAction) and decides what
                                    // to do from that context.
                                    activity.runOnUiThread(object : Runnable {
                                        public override fun run() {
                                            ATGAfterpayAPI.submitAfterpayPayment(
                                                afterpayAction,
                                                finalToken
                                            )
                                        }
                                    })
                                    val suspendContext =
                                        authority.awaitSuspension(
                                            afterpayAction
                                        )
                                    // Cases: a null context fails with "missing_suspend_context".
                                    // A context carrying an error fails with that error. A context
                                    // that was not resumed calls fail(). Only a resumed context
                                    // with no error reaches the billing-info request.
                                    if (suspendContext == null) {
                                        afterpayAction.failWithError(
                                            AppError(
                                                afterpayAction.sessionKey,
                                                "error.app.afterpay",
                                                "missing_suspend_context"
                                            )
                                        )
                                    } else {
                                        val suspendError = suspendContext.error
                                        if (suspendError != null) {
                                            afterpayAction.failWithError(suspendError)
                                        } else if (!suspendContext.isResumed) {
                                            afterpayAction.fail()
                                        }
                                        if (!afterpayAction.isConcluded) {
                                            // This run block posts the Afterpay token to
                                            // order/addafterpaybillinginfo. Each failure exits
                                            // with return@run and leaves paySuccess false.
                                            run {
                                                if (afterpayAction.isConcluded) {
                                                    return@run
                                                }
                                                val url2 = authority.buildApiUrl(
                                                    "order/addafterpaybillinginfo"
                                                )
                                                if (url2 == null) {
                                                    afterpayAction
                                                        .failWithError(
                                                            AppError(
                                                                afterpayAction.sessionKey,
                                                                "error.app.afterpay",
                                                                "invalid_url",
                                                                "order/addafterpaybillinginfo",
                                                                true
                                                            )
                                                        )
                                                    return@run
                                                }

                                                // The time is taken before the billing request is
                                                // sent and passed to
                                                // CreditCardUtils.applyCreditCardPayments with the
                                                // response.
                                                val after = Date()
                                                val req2 =
                                                    HttpRequest(url2)
                                                // setPostParam takes the value first and the
                                                // parameter name second, here the token string under
                                                // "afterpaytoken".
                                                req2.setPostParam(
                                                    finalToken.token,
                                                    "afterpaytoken"
                                                )
                                                // isConcluded is checked after applyHeaders and
                                                // before send(), so a conclusion reached while
                                                // applying headers stops the request.
                                                authority.applyHeaders(
                                                    req2, afterpayAction, true
                                                )
                                                if (afterpayAction.isConcluded) {
                                                    return@run
                                                }
                                                req2.send()
                                                val code = req2.getResponseCode()
                                                // A 200 response is parsed. A null JSON ends the
                                                // block with paySuccess false, and that becomes an
                                                // "unknown" failure unless parsing already concluded
                                                // the sub-action.
                                                if (code == HttpURLConnection.HTTP_OK) {
                                                    val json =
                                                        ATGAPI.parseJsonObject(
                                                            req2, afterpayAction
                                                        )
                                                    if (json == null) {
                                                        return@run
                                                    }

                                                    val result =
                                                        JsonUtil.getString(json, "result")
                                                    // On "success", an empty error list is applied under
                                                    // "error.app.afterpay" to clear earlier Afterpay
                                                    // errors on the bag. Card payments from the response
                                                    // are then applied, and status is notified only when
                                                    // applyCreditCardPayments returns true. paySuccess
                                                    // is set whatever that call returns.
                                                    if ("success" == result) {
                                                        currentBag.applyErrors(
                                                            "error.app.afterpay",
                                                            ArrayList<ErrorState>(),
                                                            afterpayAction.callingContext
                                                        )
                                                        if (CreditCardUtils.applyCreditCardPayments(
                                                                json, currentBag, after, afterpayAction
                                                            )
                                                        ) {
                                                            DataObjectStatus.notifyStatus(
                                                                currentBag,
                                                                afterpayAction.callingContext
                                                            )
                                                        }
                                                        paySuccess = true
                                                        return@run
                                                    }

                                                    // Any other result takes the response's "error" text
                                                    // with HTML stripped as the message. It is recorded
                                                    // on the bag under "error.app.afterpay" so the bag
                                                    // shows it, and then the sub-action fails with the
                                                    // same AppError.
                                                    var error =
                                                        JsonUtil.getString(json, "error")
                                                    val appError = AppError(
                                                        StringUtil.stripHtml(error),
                                                        "error.app.afterpay",
                                                        "api_returned_has_errors", "order/addafterpaybillinginfo", req2
                                                    )
                                                    val errorList = ArrayList<ErrorState>()
                                                    errorList.add(
                                                        ErrorState(
                                                            "error.app.afterpay",
                                                            appError, null
                                                        )
                                                    )
                                                    currentBag.applyErrors(
                                                        "error.app.afterpay",
                                                        errorList, afterpayAction.callingContext
                                                    )
                                                    afterpayAction.failWithError(appError)
                                                } else {
                                                    // 422 is read as an expired token. It uses the
                                                    // afterpay_token_expired message and is recorded on
                                                    // the bag the same way. Any other non-200 code goes
                                                    // to failWithResponse with the session key as its
                                                    // message.
                                                    if (code == 422) {
                                                        val appError =
                                                            AppError(
                                                                Controller.getInstance()!!
                                                                    .getString(R.string.afterpay_token_expired),
                                                                "error.app.afterpay",
                                                                "afterpay_token_expired",
                                                                "order/addafterpaybillinginfo",
                                                                req2
                                                            )
                                                        val errors =
                                                            ArrayList<ErrorState>()
                                                        errors.add(
                                                            ErrorState(
                                                                "error.app.afterpay",
                                                                appError, null
                                                            )
                                                        )
                                                        currentBag.applyErrors(
                                                            "error.app.afterpay",
                                                            errors,
                                                            afterpayAction.callingContext
                                                        )
                                                        afterpayAction.failWithError(appError)
                                                    } else {
                                                        authority.failWithResponse(
                                                            afterpayAction, req2,
                                                            afterpayAction.sessionKey, true
                                                        )
                                                    }
                                                }
                                            }
                                            // The sub-action succeeds only when the billing step
                                            // set paySuccess. Otherwise it fails with "unknown",
                                            // but only if no earlier branch already concluded it.
                                            if (paySuccess) {
                                                afterpayAction.succeed()
                                            } else if (!afterpayAction.isConcluded) {
                                                afterpayAction.failWithError(
                                                    AppError(
                                                        afterpayAction.sessionKey, "error.app.afterpay",
                                                        "unknown"
                                                    )
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The parent is concluded here only when the Afterpay sub-action failed. A successful
            // Afterpay payment continues to order submission.
            if (action.isConcluded) return
        } else if (bag.getPaymentFlow() == OrderPaymentFlow.KLARNA && Config.getInstance()
                !!.isKlarnaEnabled()
        ) {
            // Klarna: the callback passes the Klarna sub-action itself, not the parent, to
            // onKlarnaPaymentResult. The parent's isConcluded is then checked after
            // addKlarnaBillingInfo.
            val klarnaAction = KlarnaPaymentAction(
                action.dataObject,
                action.callingContext,
                action,
                object : Callback {
                    override fun onConcluded(
                        intermediaryAction: AuthAction,
                        intermediaryActionSucceeded: Boolean,
                        intermediaryActionError: AppError?
                    ) {
                        onKlarnaPaymentResult(
                            intermediaryAction,
                            intermediaryActionSucceeded, intermediaryActionError
                        )
                    }
                }
            )

            // The cast requires the parent action to be a ShoppingBagCheckoutFinalizeAction,
            // because its orderId becomes the Klarna clientToken. Any other action type throws
            // ClassCastException here.
            klarnaAction.clientToken = (action as ShoppingBagCheckoutFinalizeAction).orderId
            KlarnaPaymentAPI.addKlarnaBillingInfo(
                klarnaAction
            )

            // Handle errors
            if (action.isConcluded) return
        } else if (bag.getPaymentFlow() !== paypalPaymentFlow) {
            // Sync payment method (PayPal without Braintree was added at its initiate)
            val subAction = AuthAction(
                AuthAction.AuthActionType.ShoppingBagPaymentMethodSync,
                action.dataObject,
                action.callingContext,
                object : Callback {
                    // Concludes the parent only when the payment-method sync fails, and passes the
                    // sub-action's error along.
                    public override fun onConcluded(
                        intermediaryAction: AuthAction,
                        intermediaryActionSucceeded: Boolean,
                        intermediaryActionError: AppError?
                    ) {
                        if (!intermediaryActionSucceeded) action.conclude(
                            intermediaryActionSucceeded, intermediaryActionError,
                            null
                        )
                    }
                }
            )
            // The card and its profile card are captured before the sync. The same profileCard
            // reference is checked again after the sync.
            val card = bag.findCreditCard()
            var profileCard: ProfileCreditCard? = null
            if (card != null) {
                profileCard = card.getProfileCreditCard()
            }
            // && binds tighter than ||. The sync runs when subAction.isDispatched() is false, the
            // card is unsynced, the profile card is unsynced, or any available gift card exists.
            // Example: the sub-action is dispatched, the card and profile card are synced, and
            // there are no gift cards. Then nothing is synced, "Throttled" is logged, and the card
            // checks below are skipped.
            if (!subAction.isDispatched() || card != null && !card.isSynced() ||
                profileCard != null && !profileCard.isSynced() || bag.findAvailableGiftCards()
                    .size != 0
            ) {
                ATGCheckoutPaymentMethodSyncAPI.sync(subAction)
                if (action.isConcluded) return

                // Handle CC errors
                val syncedCard = bag.findCreditCard()
                // After the sync, payment needs either a credit card or at least one gift card.
                // With neither, checkout fails with "payment_method_required".
                if (syncedCard != null || bag.findGiftCards().size != 0) {
                    if (syncedCard != null) {
                        // The card's first error fails checkout with that error's message, code
                        // and description. An unsynced card is accepted only when gift cards fully
                        // cover the bag. For example, an unsynced card with gift cards covering
                        // only part of the total fails with "cant_sync_credit_card".
                        val error = CollectionUtil.first(syncedCard.getErrors())
                        if (error != null) {
                            action.failWithError(
                                AppError(
                                    error.getMessage(),
                                    error.getCode(), error.describe()
                                )
                            )
                            return
                        }
                        if (!syncedCard.isSynced()) {
                            if (!bag.isFullyCoveredByGiftCards()) {
                                action.failWithError(
                                    AppError(
                                        action.sessionKey,
                                        "cant_sync_credit_card"
                                    )
                                )
                                return
                            }
                        }
                        if (profileCard != null && !profileCard.isSynced()) {
                            action.failWithError(
                                AppError(
                                    action.sessionKey,
                                    "cant_sync_profile_credit_card"
                                )
                            )
                            return
                        }
                    }
                    // Gift cards are checked in order, and the first one with errors fails
                    // checkout. Its message is that card's first error message, or the generic
                    // cant_validate_gift_card text when getErrors gives no first entry.
                    for (giftCard in bag.findGiftCards()) {
                        if (giftCard.hasErrors()) {
                            val error = CollectionUtil.first(giftCard.getErrors())
                            var errorMessage: String? = null
                            if (error != null) {
                                errorMessage = error.getMessage()
                            } else {
                                errorMessage = Controller.getInstance()!!
                                    .getString(R.string.errormessage_cant_validate_gift_card)
                            }
                            action.failWithError(
                                AppError(
                                    errorMessage,
                                    error!!.getCode(), error.describe()
                                )
                            )
                            return
                        }
                    }
                } else {
                    action.failWithError(
                        AppError(
                            Controller.getInstance()!!
                                .getString(R.string.app_error_payment_method_required),
                            "payment_method_required"
                        )
                    )
                    return
                }
            } else Logger.d("ATGCheckoutFinalizeAPI", "Throttled $subAction")
        }

        // Finalize
        val after = Date()
        // The submit step needs ATGAuthority for buildLocaleQuery, buildApiUrl, applyHeaders and
        // handleUnexpectedResponse.
        val authority = action.authority as? ATGAuthority
        if (authority == null) {
            action.failWithError(AppError(action.sessionKey, "wrong_authority"))
            return
        }
        val query =
            authority.buildLocaleQuery(action, null, false, true)
        if (query == null) return
        // The submit URL is "order/ordersubmit?" followed by the locale query. A null URL fails
        // with "invalid_url" and the path attached.
        val path = "order/ordersubmit?" + query
        val url = authority.buildApiUrl(path)
        if (url == null) {
            action.failWithError(AppError(action.sessionKey, "invalid_url", path, true))
            return
        }
        val req = HttpRequest(url)
        authority.applyHeaders(req, action, true)
        // acceptTermAndConditions is posted only when the config requires terms, as the text
        // "true" or "false" from bag.isChecked().
        if (Config.getInstance()!!
                .isCheckoutTermsAndConditionsRequired()
        ) req.setPostParam(
            if (bag.isChecked()) "true" else "false",
            "acceptTermAndConditions"
        )
        // First and last names from the profile are posted for BBR builds, Bopis orders and Mixed
        // orders. Each name is posted only when it is not null.
        val contact = ProfileInfo(action.dataObject).singleton()
        if (Config.isBBR() || bag.getOrderType() == bobisOrderType || bag.getOrderType() == OrderType.Mixed) {
            val firstName = contact.firstName
            if (firstName != null) req.setPostParam(firstName, "firstName")
            val lastName = contact.lastName
            if (lastName != null) req.setPostParam(lastName, "lastName")
        }
        // When gifting is enabled, isGift is always posted from hasGiftMessage(). The sender,
        // recipient and message are each posted only when the gift message has them.
        if (Config.getInstance()!!.isCheckoutGiftingEnabled()) {
            req.setPostParam(bag.hasGiftMessage().toString(), "isGift")
            val gift = bag.findGiftMessage()
            if (gift != null) {
                if (gift.sender != null) req.setPostParam(gift.sender, "giftFromName")
                if (gift.recipient != null) req.setPostParam(
                    gift.recipient,
                    "giftToName"
                )
                if (gift.message != null) req.setPostParam(gift.message, "giftMessage")
            }
        }
        // Every submit carries the fixed origin "shopapp".
        req.setPostParam("shopapp", "origin")
        req.send()
        // Any code other than 200 is handed to handleUnexpectedResponse, which decides how the
        // action ends.
        if (req.getResponseCode() != HttpURLConnection.HTTP_OK) {
            authority.handleUnexpectedResponse(action, req)
            return
        }
        val orderErrors = ArrayList<ErrorState>()
        // handleOrderResponse fills orderErrors as it reads the order. If it gives null and the
        // action is still open, the first collected error's message is used, or the session key
        // when there is none, and the failure code is "unknown".
        val json =
            ATGGetCurrentOrderAPI.handleOrderResponse(
                req,
                action, true,
                "read finalized order", orderErrors, bag, null, after
            )
        if (json == null) {
            if (action.isConcluded) return
            val error = CollectionUtil.first(orderErrors)
            var message = action.sessionKey
            if (error != null) message = error.getMessage()
            action.failWithError(AppError(message, "unknown", req))
            return
        }
        // The "state" text is mapped with OrderState.findByMessage. A missing or unknown state
        // fails with "missing_order_state_in_response". INCOMPLETE fails with
        // "order_state_incomplete", so only other known states reach applyOrderJson.
        val state = OrderState.findByMessage(
            JsonUtil.getString(json, "state")
        )
        if (state == null) {
            action.failWithError(
                AppError(
                    action.sessionKey,
                    "missing_order_state_in_response", req
                )
            )
            return
        }
        if (state === OrderState.INCOMPLETE) {
            action.failWithError(AppError(action.sessionKey, "order_state_incomplete", req))
            return
        }
        // The first entry of the returned array tells whether the order JSON was applied
        if (!ATGGetCurrentOrderAPI.applyOrderJson(bag, json, action)[0]) return
        // After a submit is accepted, the credit card is marked verified, and a
        // ProfileGiftCardSync is requeued for each gift card that has a profile gift card.
        var creditCard = bag.findCreditCard()
        if (creditCard != null) creditCard.setCardVerified(true, action.callingContext)
        for (giftCard in bag.findGiftCards()) {
            var profileGiftCard =
                giftCard.profileGiftCard
            if (profileGiftCard != null) AuthAction(
                AuthAction.AuthActionType.ProfileGiftCardSync,
                profileGiftCard,
                null,
                null
            ).requeue()
        }
        // The authority token is cleared and an OrderDetails sync is dispatched for the new order.
        authority.setToken(null)
        ATGOrderHistorySyncAPI.dispatchSync(
            AuthAction(
                AuthAction.AuthActionType.OrderDetails,
                action.dataObject,
                action.callingContext,
                null
            )
        )
        // The bag uid is updated before succeed(), so the parent concludes only after the finished
        // bag has been replaced.
        bag.updateShoppingBagUid(true, action.callingContext)
        action.succeed()
    }

    /**
     * True only when the coupon has no code, exactly one error, and that error's message equals
     * the localized errormessage_invalid_code text. A coupon with two errors, or with a code still
     * set, returns false.
     */
    fun isCouponInvalid(code: OrderCouponCode): Boolean {
        return code.getCode() == null && code.getErrors().size == 1 &&
                Controller.getInstance()!!.getString(R.string.errormessage_invalid_code) ==
                code.getErrors().get(0).getMessage()
    }

    /**
     * Concludes the action it is given only on failure. In finalizeCheckout that action is the
     * Klarna sub-action, and a success leaves everything open.
     */
    fun onKlarnaPaymentResult(
        action: AuthAction, succeeded: Boolean,
        error: AppError?
    ) {
        if (!succeeded) action.conclude(succeeded, error, null)
    }

    /**
     * Returns true when the bag may go on to checkout, and false after concluding the parent
     * action. The sub-action uses a new CallingContext instead of the parent's. Its callback
     * always tracks sold-out items and concludes the parent only on failure. When the sync is
     * throttled it returns true without running any checks below.
     */
    fun syncShoppingBag(order: Order, action: AuthAction): Boolean {
        val subAction: AuthAction =
            AuthAction(
                AuthAction.AuthActionType.ShoppingBagSync,
                action.dataObject,
                CallingContext(),
                object : Callback {
                    public override fun onConcluded(
                        intermediaryAction: AuthAction,
                        intermediaryActionSucceeded: Boolean,
                        intermediaryActionError: AppError?
                    ) {
                        AnalyticsService.getInstance()
                            .trackSoldOutItems(order)
                        if (!intermediaryActionSucceeded) action.conclude(
                            intermediaryActionSucceeded, intermediaryActionError,
                            null
                        )
                    }
                }
            )
        // The quantity before the sync is compared afterwards. For example, 3 items before and 2
        // after, because one sold out, fails with "bag_content_changed".
        val quantityBeforeSync = order.getTotalQuantity()
        // Grouped as a || b || (c && d). The sync runs when the sub-action is not dispatched, the
        // item map has any entries, or the coupon is unsynced while it still has a code. Otherwise
        // "Throttled" is logged and true is returned.
        if (!subAction.isDispatched() || order.findItemMap().size != 0 || !order.findCouponCode()
                .isSynced()
            && order.findCouponCode().getCode() != null
        ) ATGShoppingBagSyncAPI.sync(
            subAction,
            false
        ) else {
            Logger.d("ATGCheckoutFinalizeAPI", "Throttled $subAction")
            return true
        }
        if (action.isConcluded) return false
        if (quantityBeforeSync != order.getTotalQuantity()) {
            action.failWithError(
                AppError(
                    Controller.getInstance()!!
                        .getString(R.string.errormessage_bag_changed_while_checking_out),
                    "bag_content_changed"
                )
            )
            return false
        }
        // An empty bag after the sync fails with "empty_bag". After that, validateOrderItems can
        // fail with its own error.
        if (order.findAllItems().size == 0) {
            action.failWithError(
                AppError(
                    Controller.getInstance()!!
                        .getString(R.string.errormessage_empty_bag_while_checking_out),
                    "empty_bag"
                )
            )
            return false
        }
        val itemError = ATGAPI.validateOrderItems(order)
        if (itemError != null) {
            action.failWithError(itemError)
            return false
        }
        val couponCode = order.findCouponCode()
        val couponError = CollectionUtil.first(couponCode.getErrors())
        var couponResult = true
        // A coupon error blocks checkout unless isCouponInvalid matches it. Even then an unsynced
        // coupon fails with "cant_sync_coupon". So an invalid code is allowed through only once
        // the coupon is synced.
        if (couponError != null && !isCouponInvalid(couponCode)) {
            action.failWithError(
                AppError(
                    couponError.getMessage(),
                    couponError.getCode()
                )
            )
            couponResult = false
        } else if (!couponCode.isSynced()) {
            action.failWithError(
                AppError(
                    action.sessionKey,
                    "cant_sync_coupon"
                )
            )
            couponResult = false
        }
        return couponResult
    }

    /**
     * Returns false after concluding the parent, and true otherwise. syncForBopis is used for
     * every order type. The sync runs when the sub-action is not dispatched, there is no shipping
     * address, or the address or its profile address is unsynced. A throttled call returns true
     * without the checks below.
     */
    fun syncShippingAddress(order: Order, action: AuthAction): Boolean {
        val subAction = AuthAction(
            AuthAction.AuthActionType.ShoppingBagShippingAddressSync,
            action.dataObject,
            action.callingContext,
            object : Callback {
                public override fun onConcluded(
                    intermediaryAction: AuthAction,
                    intermediaryActionSucceeded: Boolean,
                    intermediaryActionError: AppError?
                ) {
                    if (!intermediaryActionSucceeded) action.conclude(
                        intermediaryActionSucceeded, intermediaryActionError,
                        null
                    )
                }
            }
        )
        val shippingAddress = order.getShippingAddress()
        val profileAddress =
            shippingAddress?.getProfileAddress()
        if (!subAction.isDispatched() || shippingAddress == null || !shippingAddress.isSynced()
            || profileAddress != null && !profileAddress.isSynced()
        ) ATGCheckoutShippingAddressSyncAPI.syncForBopis(
            subAction
        ) else {
            Logger.d("ATGCheckoutFinalizeAPI", "Throttled $subAction")
            return true
        }
        if (action.isConcluded) return false
        // Address checks run for every order except non-BBR Bopis orders. Example: a Bopis order
        // on BBR still needs an address that is present, has no errors and is synced.
        if (order.getOrderType() != OrderType.Bopis || Config.isBBR()) {
            // Skip verifying shipping address for BOPIS orders, unless it is BBR
            val currentAddress = order.getShippingAddress()
            if (currentAddress == null) {
                action.failWithError(
                    AppError(
                        Controller.getInstance()!!.getResources()
                            .getString(R.string.errormessage_address_not_selected),
                        "missing_shipping_address"
                    )
                )
                return false
            }
            // The address's first error fails checkout with the generic invalid-address message,
            // and the error's code and message are kept as details.
            val addressError = CollectionUtil.first(currentAddress.getErrors())
            if (addressError != null) {
                action.failWithError(
                    AppError(
                        Controller.getInstance()!!
                            .getResources().getString(R.string.errormessage_address_invalid),
                        addressError.getCode(), addressError.getMessage(),
                        true
                    )
                )
                return false
            }
            if (!currentAddress.isSynced()) {
                action.failWithError(
                    AppError(
                        action.sessionKey,
                        "cant_sync_shipping_address"
                    )
                )
                return false
            }
        }
        return true
    }

    /**
     * Returns false after concluding the parent, and true otherwise. The sync runs when the
     * sub-action is not dispatched or the shipping selection is unsynced. A throttled call returns
     * true without validation. After a sync, the bag needs at least one shipping method, a
     * selected method, a match among the methods, no selection errors, and a synced selection.
     */
    fun syncShippingMethod(order: Order, action: AuthAction): Boolean {
        val subAction =
            AuthAction(AuthAction.AuthActionType.ShoppingBagShippingMethodSync, action.dataObject, action.callingContext,
            object : Callback {
                public override fun onConcluded(
                    intermediaryAction: AuthAction,
                    intermediaryActionSucceeded: Boolean,
                    intermediaryActionError: AppError?
                ) {
                    if (!intermediaryActionSucceeded) action.conclude(
                        intermediaryActionSucceeded, intermediaryActionError,
                        null
                    )
                }
            })
        if (!subAction.isDispatched() || !order.getShippingSelection().isSynced()) {
            ATGCheckoutShippingMethodSyncAPI.syncShippingMethods(
                subAction,
                false
            )
        } else {
            Logger.d("ATGCheckoutFinalizeAPI", "Throttled $subAction")
            return true
        }
        if (action.isConcluded) return false
        val shippingMethods = order.findShippingMethods()
        if (shippingMethods.size == 0) {
            action.failWithError(
                AppError(
                    Controller.getInstance()!!
                        .getString(R.string.errormessage_orderfinalize_missing_shipping),
                    "missing_shipping_method_in_response"
                )
            )
            return false
        }
        var isSelectedShippingMethodValid = false
        val selectedShippingMethod = order.getShippingSelection()
        if (selectedShippingMethod.getShippingMethod() == null) {
            action.failWithError(
                AppError(
                    Controller.getInstance()!!.getResources()
                        .getString(R.string.errormessage_shipping_method_not_selected),
                    "shipping_method_required"
                )
            )
            return false
        }
        // The selection is valid only if some returned method has the same server uid. For
        // example, a selected uid that is no longer among the returned methods fails with
        // "shipping_method_unavailable".
        for (shippingMethod in shippingMethods) {
            if (shippingMethod.getServerUid() == selectedShippingMethod.getShippingMethodServerUid()) {
                isSelectedShippingMethodValid = true
                break
            }
        }
        if (!isSelectedShippingMethodValid) {
            action.failWithError(
                AppError(
                    Controller.getInstance()!!.getResources()
                        .getString(R.string.errormessage_shipping_method_unavailable),
                    "shipping_method_unavailable"
                )
            )
            return false
        }
        // Every selection error is compared with every configured rural-address message, and the
        // first exact match fails with the rural_address message and that error's code. If nothing
        // matches, checkout fails with the generic invalid-method message and the first error's
        // code and message.
        val shippingMethodError = CollectionUtil.first(selectedShippingMethod.getErrors())
        if (shippingMethodError != null) {
            val genericErrorMessage = R.string.errormessage_shipping_method_invalid
            var subAction1SucceededDefaultErrorMessage =
                Controller.getInstance()!!.getResources().getString(genericErrorMessage)
            // Errors matching the configured rural address messages get their own message
            for (shippingError in selectedShippingMethod.getErrors()) {
                for (errorMatch in Config.getInstance()!!
                    .getAtgRuralAddressErrorMatches()) {
                    if (shippingError.getMessage() == errorMatch) {
                        val genericShippingErrorMessage = R.string.errormessage_rural_address
                        subAction1SucceededDefaultErrorMessage = Controller.getInstance()!!.getResources()
                            .getString(genericShippingErrorMessage)
                        action.failWithError(
                            AppError(
                                subAction1SucceededDefaultErrorMessage,
                                shippingError.getCode(), shippingError.getMessage(),
                                true
                            )
                        )
                        return false
                    }
                }
            }
            action.failWithError(
                AppError(
                    subAction1SucceededDefaultErrorMessage,
                    shippingMethodError.getCode(), shippingMethodError.getMessage(),
                    true
                )
            )
            return false
        }
        // Even with no errors, a selection that is still unsynced fails with
        // "cant_sync_shipping_method". Only a synced, error-free, available selection returns
        // true.
        if (!selectedShippingMethod.isSynced()) {
            action.failWithError(
                AppError(
                    action.sessionKey,
                    "cant_sync_shipping_method"
                )
            )
            return false
        }
        return true
    }
}
