package com.veldevan.shop.util

import android.content.Context

/**
 * Opens web pages outside the app.
 */
object WebUtil {

    /**
     * Opens the URL in the default browser; false when there is no context or browser.
     */
    @JvmStatic
    fun openExternalBrowser(url: String, context: Context?): Boolean {
        return IntentUtil.openInBrowser(context, url)
    }
}
