package com.selviren.mobile.sdk.lifecycle

import com.selviren.mobile.sdk.core.analytics.access.ComponentAccessor

/**
 * Steps of a payment flow.
 */
internal enum class PaymentStep {
    /**
     * Matching is on normalized names on both sides, in declaration order, and the first match
     * wins.
     */
    Initialize,
    Load,
    LoadPaymentReview,
    Authorize,
    Reauthorize,
    Finalize;

    companion object {
        /**
         * Maps the [name] to the [PaymentStep] whose normalized name equals the normalized [name].
         *
         * @return PaymentStep if mapping was successful, Null otherwise.
         */
        fun fromName(name: String): PaymentStep? =
            values().firstOrNull { paymentStep ->
                ComponentAccessor.normalizeName(paymentStep.name) == ComponentAccessor.normalizeName(name)
            }
    }

}
