package com.selviren.mobile.sdk.api.checkout

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The checkout view of the SDK; its signals go to a [KlarnaCheckoutSignalListener].
 */
open class KlarnaCheckoutView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs)
