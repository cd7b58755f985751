package com.veldevan.shop.util

import com.veldevan.kernel.Currency
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.OrderItem
import com.veldevan.shop.model.ProductType

/**
 * A set of functions used to determine the eligibility of Afterpay payment method
 */
class AfterpayUtil {

    companion object {
        /**
         * Returns the error state - if any - detected in the provided input value.
         * Returns null when Afterpay is not enabled or no error was detected.
         * @param price The currency amount for which to detect Afterpay error states.
         * @param orderItems Optional list of order items. Will be used to detect the presence of gift cards that may invalidate the payment option.
         */
        fun getErrorState(price: Currency, orderItems: List<OrderItem>?): AfterpayErrorState? {
            // When Afterpay is off, no state is reported at all, not even DISABLED.
            if (!Config.instance.afterPayEnabled) {
                return null
            }

            // A gift card wins over any price check. A null item list skips this step.
            orderItems?.forEach {
                if (it.product?.getProductType() == ProductType.GIFT_CARD) {
                    return AfterpayErrorState.GIFT_CARD_INCLUDED
                }
            }

            val maxAmount: Currency = Config.instance.afterPayMaximumAmount
            val minAmount: Currency = Config.instance.afterPayMinimumAmount

            // Limits are compared in minor units. The maximum is checked first, so a price that is
            // over the maximum is never reported as under the minimum. A price equal to either
            // limit gives null.
            return when {
                price.minorUnits > maxAmount.minorUnits -> {
                    AfterpayErrorState.OVER_MAXIMUM
                }

                price.minorUnits < minAmount.minorUnits -> {
                    // A zero or negative price below the minimum reports DISABLED rather than
                    // UNDER_MINIMUM.
                    if (price.minorUnits > 0)
                        AfterpayErrorState.UNDER_MINIMUM
                    else
                        AfterpayErrorState.DISABLED
                }

                else -> null
            }
        }
    }
}
