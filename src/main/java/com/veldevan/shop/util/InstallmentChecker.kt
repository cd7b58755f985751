/*
 * Decides, per pay-later vendor, whether installments can be offered for a single product or a
 * checkout bag, and builds the arguments for the matching message. Construction fixes the amount
 * from the context. It then builds, in declaration order, the installment count, the per-vendor
 * installment lists and the formatted first installments; later calls only read these.
 * getEnabledState checks the vendor's feature switch, then gift-card eligibility, then the amount
 * limits. isEnabled and getDisabledMessage build on that result.
 */
package com.veldevan.shop.util

import com.veldevan.kernel.Currency
import com.veldevan.shop.R
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.ProductSku
import com.veldevan.shop.model.ProductType

/**
 * Works out whether the pay-later vendors are available for a product or checkout amount,
 * and the installments each vendor would charge.
 */
class InstallmentChecker(private val context: Context) {

    sealed class Context {
        data class Product(val productSku: ProductSku) : Context()
        data class Checkout(val shoppingBag: Order) : Context()

        // The bag is never set, so any amount lookup on this context fails with a NullPointerException.
        class Bag : Context() {
            private val shoppingBag: Order? = null

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is Bag) return false
                return shoppingBag == other.shoppingBag
            }

            override fun hashCode(): Int = shoppingBag!!.hashCode()

            override fun toString(): String = "Bag(shoppingBag=$shoppingBag)"
        }
    }

    /**
     * Fixed once, at construction. A product uses its SKU's effective price and falls back to zero
     * when the SKU or the price is null; a checkout uses the bag's amount due.
     */
    private val totalAmount: Currency = when (context) {
        is Context.Product -> context.productSku.getSku()?.getEffectivePrice() ?: Currency(0.0)
        is Context.Bag -> throw NullPointerException()
        is Context.Checkout -> context.shoppingBag.amountDue
    }

    enum class DisabledReason {
        FEATURE_DISABLED,
        GIFT_CARD_NOT_ELIGIBLE,
        AMOUNT_UNDER_MINIMUM_THRESHOLD,
        AMOUNT_OVER_MAXIMUM_THRESHOLD
    }

    enum class Vendor {
        AFTERPAY, KLARNA
    }

    /**
     * Returns null when neither vendor is enabled. Otherwise it returns the message resource, its
     * arguments (installment count and the first installment's text, or an empty string when
     * missing) and the enabled vendor's label resource. When both vendors are enabled it returns
     * R.string.both with the Afterpay amount.
     */
    fun getDisabledMessage(): Triple<Int, List<Any>, Int>? {
        val afterpayEnabled: Boolean = isEnabled(Vendor.AFTERPAY)
        val klarnaEnabled: Boolean = isEnabled(Vendor.KLARNA)
        return when (afterpayEnabled to klarnaEnabled) {
            true to false -> Triple(messageResource, listOf(installmentCount, formattedAmounts[Vendor.AFTERPAY] ?: ""), R.string.afterpay)
            false to true -> Triple(messageResource, listOf(installmentCount, formattedAmounts[Vendor.KLARNA] ?: ""), R.string.klarna)
            true to true -> Triple(messageResource, listOf(installmentCount, formattedAmounts[Vendor.AFTERPAY] ?: ""), R.string.both)
            else -> return null
        }
    }

    fun getDisabledReason(state: EnabledState): DisabledReason? {
        return if (state is EnabledState.Disabled) state.reason else null
    }

    /**
     * The first failing check wins, so a disabled feature is reported ahead of a gift card, and a
     * gift card ahead of any amount limit.
     */
    fun getEnabledState(vendor: Vendor): EnabledState {
        if (!vendor.isInstallmentEnabled()) {
            return EnabledState.Disabled(DisabledReason.FEATURE_DISABLED)
        }

        when (context) {
            is Context.Product -> {
                if (context.productSku.getProduct()?.getProductType() == ProductType.GIFT_CARD) {
                    return EnabledState.Disabled(DisabledReason.GIFT_CARD_NOT_ELIGIBLE)
                }
            }
            is Context.Bag -> throw NullPointerException()
            is Context.Checkout -> {
                if (context.shoppingBag.hasGiftCardItems()) {
                    return EnabledState.Disabled(DisabledReason.GIFT_CARD_NOT_ELIGIBLE)
                }
            }
        }

        // Both bounds are inclusive: with a minimum of 35 and a maximum of 1000, amounts of 35 and
        // 1000 are WITHIN, while 34.99 is UNDER_MINIMUM.
        val thresholdState = when {
            totalAmount < vendor.getMinimumAmount() -> ThresholdState.UNDER_MINIMUM
            totalAmount > vendor.getMaximumAmount() -> ThresholdState.OVER_MAXIMUM
            else -> ThresholdState.WITHIN
        }

        return when (thresholdState) {
            ThresholdState.UNDER_MINIMUM -> EnabledState.Disabled(DisabledReason.AMOUNT_UNDER_MINIMUM_THRESHOLD)
            ThresholdState.WITHIN -> EnabledState.Enabled
            ThresholdState.OVER_MAXIMUM -> EnabledState.Disabled(DisabledReason.AMOUNT_OVER_MAXIMUM_THRESHOLD)
        }
    }

    fun isEnabled(vendor: Vendor): Boolean {
        // Enabled is a singleton object, so this equality test matches only the enabled state.
        return vendor.isInstallmentEnabled() && getEnabledState(vendor) == EnabledState.Enabled
    }

    /**
     * Must stay declared above installmentsByVendor, because property initializers run from top to
     * bottom and the split reads this count.
     */
    private val installmentCount: Int = Config.instance.payLaterNumberOfInstallments

    private val installmentsByVendor: Map<Vendor, List<Currency>> = Vendor.values().map { vendor ->
        val roundedDownAmount = Currency((totalAmount.minorUnits / 100.toDouble() / installmentCount * 100).toLong())
        val remainingAmount = Currency(totalAmount.minorUnits).apply {
            subtract(roundedDownAmount)
            multiply(Currency(installmentCount - 1))
        }

        vendor to mutableListOf<Currency>().apply {
            for (i in 0 until installmentCount - 1) {
                add(roundedDownAmount)
            }

            add(remainingAmount)
        }
    }.toMap()

    /**
     * Keeps only the first entry of each vendor's list as display text; getDisabledMessage shows
     * it as the per-installment amount.
     */
    private val formattedAmounts: Map<Vendor, String?> = installmentsByVendor.map {
        val installmentPrice: Currency? = it.value.firstOrNull()
        val priceStr = if (installmentPrice != null) FormattingUtils.formatCurrencyWithOptions(installmentPrice, "", null, false) else null
        it.key to priceStr
    }.toMap()

    private val messageResource = R.string.payment_outside_calif_soon

    /**
     * Disabled carries the reason that getDisabledReason hands back.
     */
    sealed class EnabledState {
        object Enabled : EnabledState()
        class Disabled(val reason: DisabledReason) : EnabledState()
    }

    private enum class ThresholdState {
        UNDER_MINIMUM,
        WITHIN,
        OVER_MAXIMUM
    }

    companion object
}
