/*
 * Reads the order's paymentGroups from an API response and writes credit card payments onto the
 * locally stored card record for the given order. If a record exists it is reused, otherwise one
 * is created. Other payment types are read only to be skipped. When the response has payment
 * groups, the result is true only if at least one credit card group carrying card data was
 * applied.
 */
package com.veldevan.shop.network

import com.veldevan.kernel.JsonUtil
import com.veldevan.kernel.Logger
import com.veldevan.shop.model.CreditCardType
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.OrderCreditCard
import com.veldevan.shop.model.PaymentMethodType
import com.veldevan.shop.network.atgapi.api.ATGAPI
import com.veldevan.shop.util.LoggerKt
import org.json.JSONObject
import java.util.Date

class CreditCardUtils {
    companion object {
        @JvmStatic
        fun applyCreditCardPayments(jsonObject: JSONObject?, order: Order, startTime: Date, action: AuthAction):Boolean {
            // Both the order object and its paymentGroups array must be present before any entry
            // is looked at.
            val payload = JsonUtil.getJSONObject(jsonObject, "order")?.let { orderDict ->
                JsonUtil.getJSONObject(jsonObject, "order")?.let { orderInfo -> JsonUtil.getJSONArray(orderInfo, "paymentGroups") }?.let { paymentGroups ->
                    Pair(orderDict, paymentGroups)
                }
            } ?: return true
            var creditCardChanged = false
            for (i in 0 until payload.second.length()) {
                val paymentMethod = payload.second[i] as JSONObject
                // An entry is handled only when its paymentMethod maps to a known
                // PaymentMethodType and it also has an id; an entry missing either is skipped
                // without a log.
                PaymentMethodType.fromKey(JsonUtil.getString(paymentMethod, "paymentMethod"))?.let { type ->
                    JsonUtil.getString(paymentMethod, "id")?.let { id ->
                        Pair(type, id)
                    }
                }?.let { paymentData ->
                    when (paymentData.first) {
                        PaymentMethodType.CREDIT_CARD -> {
                            JsonUtil.getJSONObject(paymentMethod, "creditCard")?.let { creditCardData ->
                                creditCardChanged = true
                                val address = JsonUtil.getJSONObject(paymentMethod, "billingAddress")
                                val phone = ATGAPI.resolvePhoneNumber(address?.let { ad -> JsonUtil.getString(ad, "areaCode")}, address?.let {ad -> JsonUtil.getString(ad, "phone")})
                                val filter = DataObjectFilter()
                                filter.yearCode = order.uid
                                // The lookup uses a filter carrying the order uid; the first match
                                // is reused, and if nothing matches a new record is created for
                                // that order.
                                val creditCard = OrderCreditCard.create(order).findAll<OrderCreditCard>(filter).firstOrNull() ?: OrderCreditCard.create(order).createForOrder(order.uid)
                                // The payment group id comes first. The card number, card type,
                                // wallet type, billing name, address and resolved phone are read
                                // from the response. startTime and the action's calling context
                                // are passed through, and every other detail is null.
                                creditCard.updateDetails(paymentData.second, null, null, null, null, null, JsonUtil.getString(creditCardData, "cardNumber"), CreditCardType.fromText(JsonUtil.getString(creditCardData, "cardType")), JsonUtil.getString(creditCardData, "walletType"), null, address?.let { ad -> JsonUtil.getString(ad, "firstName") }, address?.let { ad -> JsonUtil.getString(ad, "lastName") }, address?.let { ad -> JsonUtil.getString(ad, "address1") }, address?.let { ad -> JsonUtil.getString(ad, "address2") }, address?.let { ad -> JsonUtil.getString(ad, "city") }, address?.let { ad -> JsonUtil.getString(ad, "state") }, address?.let { ad -> JsonUtil.getString(ad, "country") }, address?.let { ad -> JsonUtil.getString(ad, "postalCode") }, phone, "network", emptyList(), startTime, true, action.callingContext)
                            } ?: Logger.w(LoggerKt.callerTag,"Payment Type is Credit Card but no Credit Card Data is available")
                        }
                        else -> {
                            // We don't save any other data
                        }
                    }
                }
            }
            // Example: groups with one gift card and one credit card entry that carries card data
            // give true; a gift card alone gives false, as does a credit card entry without a
            // creditCard object, which only logs a warning.
            return creditCardChanged
        }
    }
}
