package com.selviren.mobile.sdk.core.webview.bridge

import com.selviren.mobile.sdk.component.SdkComponent

/**
 * Chrome client of the payment web view; grants the page the permissions the user grants.
 */
internal class PaymentChromeClient(parentComponent: SdkComponent?) : PermissionWebChromeClient(parentComponent)
