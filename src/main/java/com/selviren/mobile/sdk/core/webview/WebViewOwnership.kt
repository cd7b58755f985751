/*
 * Declares a single ownership value, so every wrapper carries PRIMARYOWNED.
 */
package com.selviren.mobile.sdk.core.webview

/**
 * Who owns a web view the SDK talks through: PRIMARYOWNED is a web view the SDK made itself.
 */
internal enum class WebViewOwnership {
    PRIMARYOWNED
}
