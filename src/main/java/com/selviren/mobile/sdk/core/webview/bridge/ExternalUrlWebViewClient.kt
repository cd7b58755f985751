/*
 * Decides how a WebView navigation is handled, with both shouldOverrideUrlLoading overloads
 * funnelling into handleExternalUrl. A mailto url is parsed into an ACTION_SEND email intent and
 * started outside the app. If that succeeds, the method reports the url as handled. http and https
 * urls, and file urls, return false. Any other url, including a mailto whose intent could not be
 * started, is passed to the inherited handleUrl.
 */
package com.selviren.mobile.sdk.core.webview.bridge

import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.MailTo
import android.net.ParseException
import android.util.Patterns
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsIntent
import com.selviren.mobile.sdk.a.CommonSDKController
import com.selviren.mobile.sdk.core.analytics.access.ComponentAccessor
import com.selviren.mobile.sdk.logging.KlarnaLogger

internal class ExternalUrlWebViewClient protected constructor(
    commonSDKController: CommonSDKController,
    context: Context
) : FullscreenWebViewClient(commonSDKController, context) {

    @TargetApi(21)
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // With a null request, the safe call gives null and toString() turns it into the text
        // "null". That text matches no scheme below, so it reaches handleUrl.
        return handleExternalUrl(view, request?.url.toString())
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return handleExternalUrl(view, url)
    }

    /**
     * Helper function to handle mailto and web urls.
     *
     * @param view The current WebView that initiated the external URL navigation
     * @param urlString The url that we should handle
     * @return True if we have handled the external URL
     */
    private fun handleExternalUrl(view: WebView?, urlString: String?): Boolean {
        if (urlString != null && urlString.startsWith("mailto:")) {
            // isHandled takes the boolean from startExternalActivity, or false when any exception
            // is caught.
            val isHandled = try {
                val mailToParsed = MailTo.parse(urlString)
                val intent = Intent(Intent.ACTION_SEND)
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(mailToParsed.to))
                intent.putExtra(Intent.EXTRA_CC, arrayOf(mailToParsed.cc))
                intent.putExtra(Intent.EXTRA_SUBJECT, mailToParsed.subject)
                intent.putExtra(Intent.EXTRA_TEXT, mailToParsed.body)
                // The message/rfc822 type restricts resolution to apps that accept email messages.
                intent.type = "message/rfc822"
                // NEW_TASK is required when the context used to start the activity is not itself
                // an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ComponentAccessor.startExternalActivity(context, this, intent, false)
            } catch (error: ActivityNotFoundException) {
                val errorMessage = "ActivityNotFoundException was thrown when trying to open external email app. error: ${error.message}"
                KlarnaLogger.log(this, errorMessage)
                ComponentAccessor.logEvent(this, ComponentAccessor.createEvent(this, "externalActivityNotFound", errorMessage))
                false
            } catch (error: ParseException) {
                val errorMessage = "ParseException was thrown when trying to open external email app. error: ${error.message}"
                KlarnaLogger.log(this, errorMessage)
                false
            } catch (error: Throwable) {
                val errorMessage = "Failed to open external activity when trying to open email app for ($urlString). error: ${error.message}"
                KlarnaLogger.log(this, errorMessage)
                false
            }
            // A failed mailto falls through instead of returning. Its scheme matches neither http
            // nor file, so it ends at handleUrl.
            if (isHandled) {
                return true
            }
        }
        val urlStringMatchPattern = urlString
        if (urlStringMatchPattern != null && (urlStringMatchPattern.startsWith("http://") || urlStringMatchPattern.startsWith("https://"))) {
            val verifyUrlPatternMatch = Patterns.WEB_URL.matcher(urlStringMatchPattern).matches()
            if (verifyUrlPatternMatch) {
                try {
                    val customTabsIntent = CustomTabsIntent.Builder()
                        .setShowTitle(true)
                        .build()
                    // No checkout view is ever set here, so there is nothing to launch the url from
                    throw NullPointerException()
                } catch (error: Throwable) {
                    val errorMessage = "Failed to load custom tabs intent for url $urlStringMatchPattern, exception: ${error.message}"
                    KlarnaLogger.log(this, errorMessage)
                    return false
                }
            }
            // An http or https url that fails the pattern match also returns false, which lets the
            // WebView load it itself.
            return false
        }
        if (urlStringMatchPattern != null && urlStringMatchPattern.startsWith("file://")) {
            // file:// urls should be handled by the WebView
            return false
        }
        val errorMessage = "Failed to verify the provided url that was loaded in PaymentsWebView with Patterns.WEB_URL.matcher()"
        ComponentAccessor.createEvent(this, "failedToVerifyUrlForInternalBrowser", errorMessage)
        // Schemes other than mailto, http, https and file, e.g. "tel:" links, are decided by the
        // parent class's handleUrl.
        return handleUrl(view, urlString)
    }
}
