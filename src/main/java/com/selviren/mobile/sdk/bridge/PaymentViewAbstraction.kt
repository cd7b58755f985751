/*
 * Abstract FrameLayout base of KlarnaPaymentView, exposing its id, category, availability and load
 * state, and, inside the SDK only, the PaymentView that holds the controller.
 */
package com.selviren.mobile.sdk.bridge

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.selviren.mobile.sdk.payments.PaymentView

/**
 * What the SDK's internals need to know of a payment view.
 */
abstract class PaymentViewAbstraction @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    internal abstract val paymentView: PaymentView?

    abstract fun getIdentifier(): String?

    abstract fun getCategory(): String?

    abstract fun isAvailable(): Boolean

    abstract fun isLoaded(): Boolean
}
