/*
 * Obtains a CyberSource payment token for the current shopping bag in one sequential pass on the
 * calling thread. It ensures the bag has a merchant reference code, syncing the bag if needed, and
 * picks a card. It posts to the payment service's generatesignature endpoint for a signature,
 * merchant id and uuid, then encrypts the card through CyberSourceService on a coroutine while
 * execute waits on the authority's suspension. Finally it sends an HMAC-signed token request and
 * stores the returned tokens on the action. Every failure fails the action with its own error code
 * and returns, and isConcluded is rechecked after each callback-driven stage so an earlier failure
 * stops the flow.
 */
package com.veldevan.shop.network.atgapi.api

import com.google.gson.Gson
import com.veldevan.kernel.AppError
import com.veldevan.kernel.HttpRequest
import com.veldevan.kernel.JsonUtil
import com.veldevan.kernel.Logger
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.Region
import com.veldevan.shop.model.formatCardNumberSuffix
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.atgapi.ATGAuthority
import com.veldevan.shop.network.atgapi.action.ShoppingBagPaymentTokenAction
import com.veldevan.shop.network.cybersource.SignatureAction
import com.veldevan.shop.service.AnalyticsService
import com.veldevan.shop.service.CyberSourceService
import com.veldevan.shop.service.DebugService
import com.veldevan.shop.service.TokenizableCreditCard
import com.veldevan.shop.util.HmacSigner
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds no state of its own; everything lives in the action passed to execute and in locals of
 * that call.
 */
object CyberSourcePaymentTokenAPI {

    /**
     * Drives the whole flow and returns only after the action has either succeeded or failed, so
     * callers must not call it on a thread that the coroutine below needs.
     */
    @JvmStatic
    fun execute(action: ShoppingBagPaymentTokenAction) {

        val authority = action.authority
        // Later steps use ATG-specific helpers on the authority (payment headers, URL building,
        // suspension), so any other authority fails at once.
        if (authority !is ATGAuthority) {
            action.failWithError(AppError(action.sessionKey, "error.app.cybersource", "wrong_authority"))
            return
        }

        // The bag is read once here, and the reference code check further down reads this same
        // order object.
        var order = Order(action.dataObject).currentBag

        // Sync the shopping bag when it has no merchant reference code yet
        if (order.emrcOrderId == null) {

            // The sync callback concludes only the sync action, and only on failure; the outer
            // action is checked right after.
            ATGShoppingBagSyncAPI.sync(
                AuthAction(
                    AuthAction.AuthActionType.ShoppingBagSync,
                    action.dataObject,
                    action.callingContext,
                    { syncAction, succeeded, error ->
                        handleShoppingBagSync(syncAction, succeeded, error)
                    }
                ), false)

            if (action.isConcluded) return
        }

        // Try getting it again
        val eComMerchantReferenceCode = order.emrcOrderId

        // Without a reference code neither the signature request nor the token request can be
        // built.
        if (eComMerchantReferenceCode == null) {
            action.failWithError(AppError(action.sessionKey, "error.app.cybersource", "missing_merchant_reference_code"))
            return
        }

        // Prefer the action's credit card over the one in the shopping bag
        val orderCreditCard = order.findCreditCard()
        // The action's own card takes precedence over the bag's card, and each is wrapped as
        // TokenizableCreditCard(it, it); with neither, the action fails.
        val creditCard = action.creditCard?.let {
            TokenizableCreditCard(it, it)
        } ?: orderCreditCard?.let {
            TokenizableCreditCard(it, it)
        } ?: run {
            action.failWithError(AppError(action.sessionKey, "error.app.cybersource", "missing_credit_card_in_shopping_bag"))
            return
        }

        // A child action that collects signature, signedFields and accessKey; its callback acts
        // only on failure.
        val signatureAction = SignatureAction(
            merchantReferenceCode = eComMerchantReferenceCode,
            signatureType = SignatureAction.SignatureType.ecom,
            parent = action,
            callback = { signatureAction, succeeded, error ->
                handleSignatureResult(signatureAction, succeeded, error)
            }
        )

        authority.apply {

            val signatureAuthority = signatureAction.authority
            if (signatureAuthority !is ATGAuthority) {
                signatureAction.failWithError(AppError(signatureAction.sessionKey, "wrong_authority"))
                return@apply
            }

            // Get URL
            val baseURLString = Config.getInstance().atgPaymentServiceApiPath

            // The endpoint is appended with exactly one slash, e.g. a base path ending in "/pay"
            // or "/pay/" both give ".../pay/generatesignature".
            val signatureUrl = if (baseURLString != null) {

                try {
                    if (baseURLString.endsWith("/")) URL("$baseURLString${"generatesignature"}")
                    else URL("$baseURLString${"/generatesignature"}")
                } catch (e: MalformedURLException) {
                    // A malformed URL is logged and becomes null, which fails the signature action
                    // just below.
                    Logger.e(signatureAuthority, "", e)
                    null
                }

            } else {
                Logger.e(signatureAuthority, "Missing PaymentService API path")
                null
            }

            if (signatureUrl == null) {
                signatureAction.failWithError(AppError(signatureAction.sessionKey, "error.app.cybersource", "missing_cybersource_signature_url"))
                null
            } else {

                // Build JSON request body
                val signatureJson = mapOf("transactionId" to signatureAction.merchantReferenceCode)
                // The body is the single pair {"transactionId": <merchant reference code>}, UTF-8
                // encoded.
                val jsonOutgoing = Gson().toJson(signatureJson)
                val bodyData = jsonOutgoing.toByteArray(Charsets.UTF_8)

                with(HttpRequest(signatureUrl)) {
                    setMethod("POST")
                    setBody(bodyData)
                    signatureAuthority.applyAtgPaymentHeaders(this, signatureAction)
                    // If the signature action was already concluded before sending, no request is
                    // made.
                    if (signatureAction.isConcluded) null
                    else {
                        send()
                        if (responseCode == HttpURLConnection.HTTP_OK) {

                            // Process response
                            val responseObject: JSONObject? = try {
                                // A body that cannot be parsed fails the signature action and
                                // yields null, skipping the field checks.
                                JsonUtil.parseJSONObject(responseString)
                            } catch (e: Exception) {
                                signatureAction.failWithError(AppError(signatureAction.sessionKey, "error.app.cybersource", "missing_data_in_response", this))
                                null
                            }

                            responseObject?.let {

                                // The response must carry non-empty signature, merchant_id and
                                // uuid, checked in that order; the first one missing fails the
                                // signature action.
                                val rawSignature = JsonUtil.getString(it, "signature")
                                if (rawSignature.isNullOrEmpty()) {
                                    signatureAction.failWithError(AppError(signatureAction.sessionKey, "error.app.cybersource", "missing_signature_in_response", this))
                                    null
                                } else {

                                    val rawMerchantId = JsonUtil.getString(it, "merchant_id")
                                    if (rawMerchantId.isNullOrEmpty()) {
                                        signatureAction.failWithError(AppError(signatureAction.sessionKey, "error.app.cybersource", "missing_merchant_id_in_response", this))
                                        null
                                    } else {

                                        val rawAccessKey = JsonUtil.getString(it, "uuid")
                                        if (rawAccessKey.isNullOrEmpty()) {
                                            signatureAction.failWithError(AppError(signatureAction.sessionKey, "error.app.cybersource", "missing_uuid_in_response", this))
                                            null
                                        } else {
                                            // merchant_id is stored in signedFields and uuid in
                                            // accessKey; execute reads them back under those
                                            // names.
                                            signatureAction.signature = rawSignature
                                            signatureAction.signedFields = rawMerchantId
                                            signatureAction.accessKey = rawAccessKey
                                            signatureAction.succeed()
                                        }
                                    }
                                }
                            }

                        } else {

                            // A non-200 reply sends the response body and an IllegalStateException
                            // naming the HTTP code to analytics before the authority handles it.
                            with(AnalyticsService.instance) {
                                responseString?.let { logCrashlyticsLog(it) }
                                logUnexpectedError(IllegalStateException("HTTP: $responseCode"))
                            }

                            signatureAuthority.handleUnexpectedResponse(signatureAction, this)
                        }
                    }
                }
            }
        }

        // Stops here if the signing stage caused the outer action to be concluded.
        if (action.isConcluded) return

        val signature = signatureAction.signature
        val merchantIdentifier = signatureAction.signedFields

        // Any field the signing stage did not fill means signing failed, even when no error was
        // reported.
        if (signature == null || merchantIdentifier == null) {
            action.failWithError(AppError(action.sessionKey, "error.app.cybersource", "api_signing_failed"))
            return
        }

        val tokenAccessKey = signatureAction.accessKey
        if (tokenAccessKey == null) {
            action.failWithError(AppError(action.sessionKey, "error.app.cybersource", "api_signing_failed"))
            return
        }

        // Tokenize credit card
        var payment: String? = null

        authority.apply {
            // Runs on the main dispatcher normally and on IO under tests; execute meanwhile waits
            // on awaitSuspension below.
            GlobalScope.launch(Dispatchers.Main.takeUnless { DebugService.isRunningInTest() } ?: Dispatchers.IO) {
                try {

                    // The merchant id from signing is passed as keyId and the signature as
                    // publicKey.
                    CyberSourceService
                        .instance
                        .encryptPayment(
                            creditCard = creditCard,
                            keyId = merchantIdentifier,
                            merchantReferenceCode = eComMerchantReferenceCode,
                            publicKey = signature,
                            debugSkipLogging = false
                        ) { token, error ->

                            payment = token
                            // The token is stored in the captured local before resuming, so
                            // execute sees it after the wait ends.
                            resumeSuspended(error == null, error)
                        }

                } catch (throwable: Throwable) {
                    Logger.w(CyberSourcePaymentTokenAPI::class.java.simpleName, throwable.message.toString(), throwable)
                    // Resumes with isResumed true but with an error, so the error branch below
                    // fails the action.
                    resumeSuspended(true, AppError(action.sessionKey, "error.app.cybersource", "cant_encrypt_data"))
                }
            }

            // Auth class will automatically resume this suspension ready for processing below
            val suspendContext = awaitSuspension(action)
            // A null context means there is nothing to judge the encryption by, so the action
            // fails.
            if (suspendContext == null) {
                action.failWithError(AppError(action.sessionKey, "error.app.cybersource", "missing_suspend_context"))
                return
            }

            // An error wins; otherwise a suspension that ended without being resumed fails the
            // action without an error.
            val suspendError = suspendContext.error
            if (suspendError != null) action.failWithError(suspendError)
            else if (!suspendContext.isResumed) action.fail()
        }

        if (action.isConcluded) return

        // No error and yet no token still counts as an encryption failure.
        val receivedCardToken = payment
        if (receivedCardToken == null) {
            action.failWithError(AppError(action.sessionKey, "error.app.cybersource", "cant_encrypt_data"))
            return
        }

        // Build final request body with signed data and tokenized credit card

        // Get URL
        val requestType = 2
        // The token URL is built by the authority from the path, the reference code and request
        // type 2; null fails the action.
        val paymentTokenURL = authority.buildCyberSourceUrl("transaction/payment/ecom/token", eComMerchantReferenceCode, requestType)

        if (paymentTokenURL == null) {

            action.failWithError(AppError(action.sessionKey, "error.app.cybersource", "missing_cybersource_payment_token_url"))
            return
        }

        // Currency comes from the selected region; if it is missing, the trailing run block fails
        // the action.
        val region = Region(action.dataObject).getSelectedRegion()
        val currencyCode = region?.getCurrencyInfo()?.getCode()

        currencyCode?.let { currency ->

            // Get billing address
            val streetAddress = creditCard.addressLine1
            val city = creditCard.city
            val postalCode = creditCard.postalCode
            val state = creditCard.state
            val countryCode = creditCard.countryCode

            // All five billing address parts are required; the email from the action is not
            // checked.
            if (streetAddress == null || city == null || postalCode == null || state == null || countryCode == null) {
                action.failWithError(AppError(action.sessionKey, "error.app.cybersource", "missing_billing_address"))
                return
            }

            // Combines the encrypted card, signing results, reference code, currency and billing
            // address into one flat JSON object.
            val body = hashMapOf(
                "encryptedPayment_data" to receivedCardToken,
                "merchant_id" to merchantIdentifier,
                "merchantReferenceCode" to eComMerchantReferenceCode,
                "paymentSolution" to "004",
                "purchaseTotals_currency" to currency,
                "paySubscriptionCreateService_run" to "true",
                "recurringSubscriptionInfo_frequency" to "on-demand",
                "billTo_street1" to streetAddress,
                "billTo_city" to city,
                "billTo_postalCode" to postalCode,
                "billTo_state" to state,
                "billTo_email" to action.billingEmail,
                "billTo_country" to countryCode
            )

            // The uuid from the signing stage is added separately under the key "uuid".
            body["uuid"] = tokenAccessKey

            val postData = Gson().toJson(body)

            // Build request
            with(HttpRequest(paymentTokenURL)) {
                setMethod("POST")
                authority.applyJsonHeaders(this, action)
                setBody(postData.toByteArray(Charsets.UTF_8))

                // Signing comes after the method, JSON headers and body are set on the request.
                val hmacKey = Config.getInstance().cyberSourceMerchantServiceHMACKey

                // Fail out if we have no HMAC key
                hmacKey ?: run {
                    action.failWithError(AppError(action.sessionKey, "error.app.cybersource", "missing_hmac_key", this))
                    return
                }

                // A false result from the signer fails the action before anything is sent.
                if (!HmacSigner.signRequest(action, this, hmacKey, true)) {

                    action.failWithError(AppError(action.sessionKey, "error.app.cybersource", "api_signing_failed", this))
                    return
                }

                send()
                when (responseCode) {

                    HttpURLConnection.HTTP_OK -> {

                        // Parse the response for data we are interested in
                        var subscriptionID: String? = null

                        val responseObject = try {
                            JsonUtil.parseJSONObject(responseString)
                        } catch (e: Exception) {
                            action.failWithError(AppError(action.sessionKey, "error.app.cybersource", "cant_parse_json_response", this))
                            return
                        }

                        // The reply nests its fields as data.attributes.cybersource; attributes
                        // and cybersource are required, data itself is not checked separately.
                        val data = JsonUtil.getJSONObject(responseObject, "data")
                        val attributes = JsonUtil.getJSONObject(data, "attributes")
                        val cybersource = JsonUtil.getJSONObject(attributes, "cybersource")

                        // No data key, no data
                        if (attributes == null || cybersource == null) {
                            action.failWithError(AppError(action.sessionKey, "error.app.cybersource", "missing_data_in_response", this))
                            return
                        }

                        // Decision field is required to decide whether the card transaction was accepted
                        val decision = JsonUtil.getString(cybersource, "decision")
                        if (decision == null) {
                            action.failWithError(AppError(action.sessionKey, "error.app.cybersource", "missing_decision_in_response", this))
                            return
                        } else {

                            // The hash is read before the decision check and may be null; it
                            // becomes secondToken on success.
                            val hash = JsonUtil.getString(attributes, "hash")
                            if (decision != "ACCEPT") {

                                // Received decision stating that the transaction was rejected
                                val rejectMessage = creditCard.formatCardNumberSuffix
                                // With suffix "1111" and reasonCode "481" the error reads "Payment
                                // failed on card ending in 1111 (Error Code: 481)"; if either is
                                // missing, a generic payment_rejected error is used.
                                val rejectCodeString = JsonUtil.getString(cybersource, "reasonCode")

                                if (rejectMessage == null || rejectCodeString == null) {
                                    action.failWithError(AppError(action.sessionKey, "error.app.cybersource", "payment_rejected", this))
                                    return
                                }

                                action.failWithError(AppError("Payment failed on card ending in $rejectMessage (Error Code: $rejectCodeString)", "error.app.cybersource", "payment_rejected", this))

                                return
                            }
                            // The request token is read but not used
                            JsonUtil.getString(cybersource, "requestToken")
                            subscriptionID = JsonUtil.getString(cybersource, "paySubscriptionCreateReply_subscriptionID")

                            // On acceptance the action carries the subscription ID, the hash and
                            // the reference code as first, second and third token, each possibly
                            // null except the last.
                            action.firstToken = subscriptionID
                            action.secondToken = hash
                            action.thirdToken = eComMerchantReferenceCode
                            action.succeed()
                            return
                        }
                    }

                    // HTTP 400 is reported as a rejected payment rather than an unexpected
                    // response.
                    HttpURLConnection.HTTP_BAD_REQUEST -> {

                        action.failWithError(AppError(action.sessionKey, "error.app.cybersource", "payment_rejected", this))
                        return
                    }

                    else -> {
                        action.failWithError(AppError(action.sessionKey, "error.app.cybersource", "unexpected_response_code", this))
                        return
                    }
                }
            }
        } ?: run {

            // Reached only when no currency code was found, since every path through the let block
            // returns.
            action.failWithError(AppError(action.sessionKey, "error.app.cybersource", "missing_currency_code"))
            return
        }
    }

    /**
     * Only a failed signing concludes the signature action here; on success execute reads the
     * stored fields after the request.
     */
    @JvmStatic
    private fun handleSignatureResult(action: AuthAction, succeeded: Boolean, error: AppError?) {

        // Conclude immediately on failure
        if (succeeded.not()) action.conclude(succeeded, error, null)
    }

    /**
     * Concludes the sync action with its error on failure; success needs no handling.
     */
    @JvmStatic
    private fun handleShoppingBagSync(action: AuthAction, succeeded: Boolean, error: AppError?) {

        // Conclude immediately on failure
        if (succeeded.not()) action.conclude(succeeded, error, null)
    }
}
