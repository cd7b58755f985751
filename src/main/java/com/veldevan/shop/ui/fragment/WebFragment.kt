/*
 * Hosts a WebView screen that loads the route's target URL, opening ordinary links in place and
 * handing mailto, tel and sms links to the router as email, call and sms routes. Before loading,
 * loadPageUrl may add a contentOnly flag and switch http to https for configured hosts. If a load
 * fails while offline, reloadPending is set and the page reloads on the next connected status,
 * which arrives only between onStart and onStop. The binding exists only from onCreateView to
 * onDestroyView.
 */
package com.veldevan.shop.ui.fragment

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.DownloadListener
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.veldevan.kernel.Logger
import com.veldevan.kernel.StringUtil
import com.veldevan.shop.Route
import com.veldevan.shop.RouterService
import com.veldevan.shop.databinding.WebViewBinding
import com.veldevan.shop.model.Config
import com.veldevan.shop.network.NetworkStatus
import com.veldevan.shop.util.CallingContext

import java.io.UnsupportedEncodingException
import java.net.URLDecoder

import org.jetbrains.annotations.NotNull

open class WebFragment : BaseFragment(), NetworkStatus.Listener, DownloadListener {
    private var binding: WebViewBinding? = null
    /**
     * Set when a page load fails with no network; onNetworkStatusChanged clears it and acts on it.
     */
    private var reloadPending: Boolean = false
    /**
     * Holds the route's page title, which is shown as a message in onViewCreated; it is not the
     * address that gets loaded.
     */
    private var url: String? = null

    override fun getPageName(): String {
        return logTag
    }

    override fun shouldCheckLegalConsent() = false

    /**
     * When the WebView has history, this takes one back step and returns true; with no history or
     * no view it returns false.
     */
    override fun requiresLogin(): Boolean {
        binding?.webview?.apply {
            if (canGoBack()) {
                goBack()
                return true
            }
        }
        return false
    }

    @NotNull
    fun getBinding(): WebViewBinding {
        // Throws if called before onCreateView or after onDestroyView, because binding is null
        // outside that span.
        return binding!!
    }

    @NotNull
    open fun createWebViewClient(): WebViewClient {
        return LuluWebViewClient()
    }

    fun loadPageUrl(url: String?) {
        url?.let {
            if (!it.isNullOrEmpty()) {
                var url2 = it
                if (!url2.contains("contentOnly") && StringUtil.containsAny(url2, Config.instance.contentOnlyUrls)) {
                    url2 += (if (url2.contains("?")) "&" else "?") + "contentOnly=true"
                }
                if (url2.startsWith("http://")) {
                    val fixHttpToHttpsDomains = Config.instance.fixHttpToHttpsDomainsAsSet
                    val uri = Uri.parse(url2)
                    if (uri.isHierarchical && fixHttpToHttpsDomains.contains(uri.host)) {
                        url2 = url2.replace("http://", "https://")
                    }
                }
                binding?.webview?.loadUrl(url2)
                Logger.d(logTag, "Load url $url2")
            }
        }
    }

    fun setReloadPending(pending: Boolean) {
        this.reloadPending = pending
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        route?.let {
            url = it.pageTitle
        }
    }

    override fun onCreateView(@NotNull layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        WebViewBinding.inflate(layoutInflater).run {
            binding = this
            return root
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding!!.webview.apply {
            destroy()
        }
        banner = null
        binding = null
    }

    /**
     * Passes the download URL to any app that can view it; if no activity can handle it, the
     * exception is caught and nothing else happens.
     */
    override fun onDownloadStart(url: String, userAgent: String, contentDisposition: String, mimetype: String, contentLength: Long) {
        var intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with removal in onStop, so network-triggered reloads happen only while the
        // fragment is started.
        NetworkStatus.addListener(this)
    }

    override fun onStop() {
        super.onStop()
        NetworkStatus.removeListener(this)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(@NotNull view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        url?.let {
            if (!it.isNullOrEmpty()) {
                showMessage(it)
            }
        }

        binding!!.webview.run {
            settings.javaScriptEnabled = true
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.domStorageEnabled = true
            scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
            // The client and the download listener are set before loadPageUrl below, so the first
            // load already goes through them.
            webViewClient = createWebViewClient()
            setDownloadListener(this@WebFragment)
        }

        loadPageUrl(route?.getTargetUrl())
    }

    override fun onNetworkStatusChanged(networkStatus: NetworkStatus) {
        binding?.webview?.apply {
            // The flag is cleared before the reload, so one failure causes at most one reload
            // however many connected events follow.
            if (reloadPending && networkStatus.isConnected()) {
                reloadPending = false
                reload()
            }
        }
    }

    protected open inner class LuluWebViewClient : WebViewClient() {
        override fun onPageFinished(webView: WebView, url: String) {
            Logger.d(logTag, "on Page finished $url")
            dismissProgressDialog()
        }

        override fun onPageStarted(webView: WebView, url: String, bitmap: Bitmap?) {
            Logger.d(logTag, "on Page started $url")
            showProgressDialog(0, true)
        }

        override fun onReceivedError(webView: WebView, webResourceRequest : WebResourceRequest , webResourceError: WebResourceError ) {
            super.onReceivedError(webView, webResourceRequest, webResourceError);
            dismissProgressDialog()
            // Only failures that happen while offline mark a reload; other errors leave the page
            // as it is.
            if (!NetworkStatus.isNetworkAvailable()) {
                setReloadPending(true)
            }
        }

        /**
         * Always returns true, so the WebView never navigates on its own; other links are loaded
         * again through loadUrl on the same view.
         */
        override fun shouldOverrideUrlLoading(webView: WebView, request: WebResourceRequest): Boolean {
            var url = request.url.toString()
            if (url.startsWith("mailto:")) {
                // Split the mailto address and its query fields into the email route
                var route = Route("/email", CallingContext(this@WebFragment))
                if (url.contains("mailto:")) {
                    url = url.replaceFirst("mailto:", "")
                }
                if (url.contains("?")) {
                    url = url.replaceFirst("\\?".toRegex(), "&")
                }
                val aryStr = url.split("&".toRegex()).dropLastWhile { it.isEmpty() }
                if (aryStr.size >= 2) {
                    route.setEmail(aryStr[0])
                    (1 until aryStr.size).forEach { i ->
                        var parts = aryStr[i].split("=".toRegex()).dropLastWhile { it.isEmpty() }
                        if (parts.size == 2) {
                            var k = parts[0]
                            var v = parts[1]
                            try {
                                v = URLDecoder.decode(v, "UTF-8")
                            } catch (e: UnsupportedEncodingException) {
                                Logger.e("EmailUtil", "error decoding url section to UTF8")
                            }
                            if ("cc" == k) {
                                route.setCcList(v)
                            } else if ("bcc".equals(k)) {
                                route.setBccList(v)
                            } else if ("subject".equals(k)) {
                                route.setSubject(v)
                            } else if ("body".equals(k)) {
                                route.setBody(v)
                            }
                        }
                    }
                } else {
                    route.setEmail(url)
                }
                RouterService.getInstance().dispatchRoute(route)
            } else if (url.startsWith("tel:")) {
                var route = Route("/call_phone", CallingContext(this@WebFragment))
                // replace removes every "tel:" in the string, and trim strips leading and trailing
                // characters at or below space, control characters included.
                route.setPhoneNumber(url.replace("tel:", "").trim { it <= ' ' })
                RouterService.getInstance().dispatchRoute(route)
                return true
            } else if (url.startsWith("sms:")) {
                var route = Route("/sms", CallingContext(this@WebFragment))
                route.setPhoneNumber(url.replace("sms:", "").trim { it <= ' ' })
                RouterService.getInstance().dispatchRoute(route)
                return true
            } else {
                webView.loadUrl(url)
            }
            return true
        }


    }

    companion object {
        /**
         * Also serves as the page name and as the Logger tag for all messages in this fragment.
         */
        val logTag: String = WebFragment::class.java.simpleName
    }
}
