/*
 * Builds an encryption transaction for the in-app SDK client from a TokenizableCreditCard and
 * submits it, but only when called on the main thread. The isMPos flag decides whether a value is
 * passed to cvNumber and where the bill-to names come from. Errors reach the caller through the
 * callback. An accepted request returns without calling back here, leaving any reply to the
 * CyberSourceEncryptionRequest handed to the client.
 */
package com.veldevan.shop.service

import android.os.Looper
import com.selmezo.inappsdk.connectors.inapp.InAppSDKApiClient
import com.selmezo.inappsdk.datamodel.transaction.SDKTransactionObject
import com.selmezo.inappsdk.datamodel.transaction.SDKTransactionType
import com.selmezo.inappsdk.datamodel.transaction.fields.SDKBillTo
import com.selmezo.inappsdk.datamodel.transaction.fields.SDKCardData
import com.veldevan.kernel.AppError
import com.veldevan.shop.Controller
import com.veldevan.shop.model.Config
import com.veldevan.shop.util.FormattingUtils

internal class CyberSourceWrapper : ICyberSource {
    override fun encryptPayment(creditCard: TokenizableCreditCard, merchantId: String, merchantReferenceCode: String, passwordDigest: String, isMPos: Boolean, callback: ((String?, AppError?) -> Unit)?) {
        // This check runs before anything is built. Off the main thread the caller gets an
        // illegal_function_call AppError through the callback rather than an exception, and no
        // request is made.
        if (Looper.getMainLooper().thread != Thread.currentThread()) {
            callback?.invoke(
                null,
                AppError(
                    "CyberSource must run on the main thread",
                    "error.app.cybersource",
                    "illegal_function_call"
                )
            )
            return
        }

        // A new client is built on each call, so a changed Config flag takes effect with the next
        // payment.
        val environment = if (Config.instance.cyberSourceUseTestEnvironment)
            InAppSDKApiClient.Environment.ENV_TEST
        else
            InAppSDKApiClient.Environment.ENV_PROD

        val connectionCallback = CyberSourceEncryptionRequest(callback)

        val client = InAppSDKApiClient.Builder(Controller.getInstance(), environment, merchantId)
            .sdkConnectionCallback(connectionCallback).build()

        val newRequest = SDKTransactionObject.createTransactionObject(SDKTransactionType.SDK_TRANSACTION_ENCRYPTION)
        newRequest.merchantReferenceCode(merchantReferenceCode)

        val includeCvv = !isMPos

        var expiryMonth: String?

        // the expiry month is sent with two digits
        expiryMonth = creditCard.issuer
        // Pads only a single character, so "7" becomes "07"; null or longer values pass through
        // unchanged.
        if ((expiryMonth != null) && (expiryMonth.length == 1)) expiryMonth = "0" + expiryMonth

        // CVV is optional, so it is left out for mPOS checkout
        val cardData = SDKCardData.Builder(creditCard.holderName, expiryMonth, creditCard.securityCode)
            .cvNumber(if (includeCvv) creditCard.cardNumber else null)
            .build()


        newRequest.cardData(cardData)

        val billToBuilder = SDKBillTo.Builder()

        // mPOS takes the names from the card holder name
        if (isMPos) {
            // The two indexed reads require splitName to return at least two entries.
            val name = FormattingUtils.splitName(creditCard.expiryDate)
            billToBuilder.firstName(name[0])
            billToBuilder.lastName(name[1])
        } else {
            billToBuilder.firstName(creditCard.firstName)
            billToBuilder.lastName(creditCard.lastName)
        }
        val billToObject = billToBuilder.build()


        newRequest.billTo(billToObject)

        val txObject = newRequest.build()
        // performApi reports whether the request was accepted. False produces an
        // api_returned_failure error at once. True returns with no callback from this method, so
        // the reply depends on connectionCallback.
        val isAccepted = client.performApi(InAppSDKApiClient.Api.API_ENCRYPTION, txObject, passwordDigest)
        if (!isAccepted) {
            callback?.invoke(null, AppError(
                "Request was not accepted by the gateway, probably due to invalid/missing data",
                "error.app.cybersource",
                "api_returned_failure"
            ))
        }
    }
}
