package com.selviren.mobile.sdk.core.natives

import android.webkit.WebView
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentViewCallback
import com.selviren.mobile.sdk.bridge.PaymentViewAbstraction
import java.lang.ref.WeakReference

/**
 * The payment view, its web view and the callbacks registered on it.
 */
internal class PaymentComponents(
    val paymentView: WeakReference<PaymentViewAbstraction>,
    val webView: WeakReference<WebView>,
    val callbacks: MutableList<KlarnaPaymentViewCallback>
) : IntegrationComponents
