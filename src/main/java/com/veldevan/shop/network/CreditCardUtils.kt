package com.veldevan.shop.network

import com.selviren.mobile.sdk.a.d.h.b_2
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

/**
 * Reads payment groups from an order response and stores the credit card details on the order's
 * card record.
 */
class CreditCardUtils {
    companion object {
        @JvmStatic
        fun applyCreditCardPayments(jsonObject: JSONObject?, order: Order, startTime: Date, action: AuthAction):Boolean {
            // Returns true when the response has no order or no payment groups; otherwise the
            // result says whether any credit card entry carried card data.
            val payload = b_2.n0(jsonObject, "order")?.let { orderDict ->
                b_2.n0(jsonObject, "order")?.let { orderInfo -> b_2.A(orderInfo, "paymentGroups") }?.let { paymentGroups ->
                    Pair(orderDict, paymentGroups)
                }
            } ?: return true
            var creditCardChanged = false
            // Each element must be a JSON object, or the cast throws. Entries without a known
            // payment method type or an id are skipped.
            for (i in 0 until payload.second.length()) {
                val paymentMethod = payload.second[i] as JSONObject
                PaymentMethodType.fromKey(b_2.o0(paymentMethod, "paymentMethod"))?.let { type ->
                    b_2.o0(paymentMethod, "id")?.let { id ->
                        Pair(type, id)
                    }
                }?.let { paymentData ->
                    when (paymentData.first) {
                        PaymentMethodType.CREDIT_CARD -> {
                            b_2.n0(paymentMethod, "creditCard")?.let { creditCardData ->
                                creditCardChanged = true
                                val address = b_2.n0(paymentMethod, "billingAddress")
                                val phone = ATGAPI.resolvePhoneNumber(address?.let { ad -> b_2.o0(ad, "areaCode")}, address?.let {ad -> b_2.o0(ad, "phone")})
                                val filter = DataObjectFilter()
                                filter.yearCode = order.uid
                                // Every credit card entry updates the same record (the first
                                // match, or a new one for this order), so the last entry wins.
                                val creditCard = OrderCreditCard.create(order).findAll<OrderCreditCard>(filter).firstOrNull() ?: OrderCreditCard.create(order).createForOrder(order.uid)
                                creditCard.updateDetails(paymentData.second, null, null, null, null, null, b_2.o0(creditCardData, "cardNumber"), CreditCardType.fromText(b_2.o0(creditCardData, "cardType")), b_2.o0(creditCardData, "walletType"), null, address?.let { ad -> b_2.o0(ad, "firstName") }, address?.let { ad -> b_2.o0(ad, "lastName") }, address?.let { ad -> b_2.o0(ad, "address1") }, address?.let { ad -> b_2.o0(ad, "address2") }, address?.let { ad -> b_2.o0(ad, "city") }, address?.let { ad -> b_2.o0(ad, "state") }, address?.let { ad -> b_2.o0(ad, "country") }, address?.let { ad -> b_2.o0(ad, "postalCode") }, phone, "network", emptyList(), startTime, true, action.callingContext)
                            } ?: Logger.w(LoggerKt.callerTag,"Payment Type is Credit Card but no Credit Card Data is available")
                        }
                        else -> {
                            // We don't save any other data
                        }
                    }
                }
            }
            return creditCardChanged
        }
    }
}
