/*
 * Connects the app's queued AuthActions to the ATG commerce API and to the NGC, Klarna,
 * CyberSource, Braintree, Okta and payment services. It builds their URLs and locale queries and
 * applies the header set and HMAC signature each service needs. It also keeps one ATG session
 * token alive. handleInteractiveAction fetches that token and stamps a ten-minute expiry, and
 * applyHeaders sends it on each ATG call. needsLogin drops the token when the region cookie, the
 * expiry or the login cookie no longer match; a dropped token leads to onStartup, which wipes the
 * shared cookie store. performAction dispatches each action type by its ordinal to the matching
 * API object or to inline request code. Every failure concludes the action through fail or
 * failWithError, so callers check isConcluded rather than a return value. The class also listens
 * for DataObjectStatus changes and copies edits to profile addresses, profile info, cards and gift
 * cards into the current shopping bag.
 */
package com.veldevan.shop.network.atgapi

import com.veldevan.shop.R

import android.os.Looper
import android.text.TextUtils
import android.util.Base64

import com.veldevan.kernel.AppError
import com.veldevan.kernel.HttpRequest
import com.veldevan.kernel.HttpUtil
import com.veldevan.kernel.JsonUtil
import com.veldevan.kernel.Logger
import com.veldevan.kernel.StringUtil
import com.veldevan.shop.Controller
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.DataObjectStatus
import com.veldevan.shop.model.DataObjectStatus.DataObjectStatusListener
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.ProfileAddress
import com.veldevan.shop.model.ProfileCreditCard
import com.veldevan.shop.model.ProfileGiftCard
import com.veldevan.shop.model.ProfileInfo
import com.veldevan.shop.model.Region
import com.veldevan.shop.model.SkuOnlineInventory
import com.veldevan.shop.model.Store
import com.veldevan.shop.model.findByUid
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.Authority
import com.veldevan.shop.network.NetworkStatus
import com.veldevan.shop.network.URLComponents
import com.veldevan.shop.network.URLQueryItem
import com.veldevan.shop.network.atgapi.action.AndroidPayFinalizeAction
import com.veldevan.shop.network.atgapi.action.ChangePasswordAction
import com.veldevan.shop.network.atgapi.action.CreateAccountAction
import com.veldevan.shop.network.atgapi.action.ForgotPasswordAction
import com.veldevan.shop.network.atgapi.action.MockLongRunningTestAction
import com.veldevan.shop.network.atgapi.action.MockShortRunningTestAction
import com.veldevan.shop.network.atgapi.action.PayPalInitiateAction
import com.veldevan.shop.network.atgapi.action.ProductReviewsAction
import com.veldevan.shop.network.atgapi.action.ShipInventoryAction
import com.veldevan.shop.network.atgapi.action.ShoppingBagPaymentTokenAction
import com.veldevan.shop.network.atgapi.action.ShoppingBagSyncAction
import com.veldevan.shop.network.atgapi.action.WalletOrderSubmitAction
import com.veldevan.shop.network.atgapi.action.WalletOrderUpdateAction
import com.veldevan.shop.network.atgapi.api.ATGAPI
import com.veldevan.shop.network.atgapi.api.ATGAndroidPayCheckoutFinalizeSync
import com.veldevan.shop.network.atgapi.api.ATGBopisPendingOrdersAPI
import com.veldevan.shop.network.atgapi.api.tag
import com.veldevan.shop.network.atgapi.api.ATGBraintreeAPI
import com.veldevan.shop.network.atgapi.api.ATGCheckoutFinalizeAPI
import com.veldevan.shop.network.atgapi.api.ATGCheckoutPaymentMethodSyncAPI
import com.veldevan.shop.network.atgapi.api.ATGCheckoutShippingAddressSyncAPI
import com.veldevan.shop.network.atgapi.api.ATGCheckoutShippingMethodSyncAPI
import com.veldevan.shop.network.atgapi.api.ATGCreateAccountAPI
import com.veldevan.shop.network.atgapi.api.ATGForgotPasswordAPI
import com.veldevan.shop.network.atgapi.api.ATGLoginAPI
import com.veldevan.shop.network.atgapi.api.ATGLogoutAPI
import com.veldevan.shop.network.atgapi.api.ATGOrderHistorySyncAPI
import com.veldevan.shop.network.atgapi.api.ATGPayPalInitiateAPI
import com.veldevan.shop.network.atgapi.api.ATGProductReviewsAPI
import com.veldevan.shop.network.atgapi.api.ATGProductSkuOnlineInventoryAPI
import com.veldevan.shop.network.atgapi.api.ATGProfileAddressSyncAPI
import com.veldevan.shop.network.atgapi.api.ATGProfileGiftCardSyncAPI
import com.veldevan.shop.network.atgapi.api.ATGProfileInfoSyncAPI
import com.veldevan.shop.network.atgapi.api.ATGProfilePaymentMethodSyncAPI
import com.veldevan.shop.network.atgapi.api.ATGShoppingBagSyncAPI
import com.veldevan.shop.network.atgapi.api.ATGWalletCheckoutAPI
import com.veldevan.shop.network.atgapi.api.ATGWalletOrderUpdateAPI
import com.veldevan.shop.network.atgapi.api.CyberSourcePaymentTokenAPI
import com.veldevan.shop.network.jsonapi.JsonApiResourceObject
import com.veldevan.shop.network.klarna.KlarnaPaymentAPI
import com.veldevan.shop.network.klarna.KlarnaTokenAPI
import com.veldevan.shop.network.ngcapi.NGCGetCartAPI
import com.veldevan.shop.network.ngcapi.NGCSynchableObject
import com.veldevan.shop.network.ngcapi.actions.GetCartAction
import com.veldevan.shop.network.productAssortmentAPI.ProductAssortmentAPI
import com.veldevan.shop.network.productAssortmentAPI.ProductAssortmentAction
import com.veldevan.shop.service.DebugService
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.HmacSigner

import java.io.IOException
import java.net.CookieHandler
import java.net.CookieManager
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.MalformedURLException
import java.net.Socket
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import org.json.JSONArray

/**
 * Holds session state that is shared by every action routed here: the token and its expiry, plus
 * the process-wide cookie store used by onStartup, applyHeaders and needsLogin.
 */
class ATGAuthority : Authority("ATGAuthority"), DataObjectStatusListener {
    /**
     * Sent as the "token" header by applyHeaders; null makes needsLogin report that a new token
     * must be fetched before ATG calls can run.
     */
    private var token: String? = null
    /**
     * Set to ten minutes after a successful token fetch and compared to the current time in
     * needsLogin; setToken leaves it unchanged.
     */
    private var tokenExpiry: Date? = null
    /**
     * Created on the first parseDate call and reused for every later call.
     */
    private var dateFormat: SimpleDateFormat? = null

    /**
     * Returns the proxy path when one is configured, otherwise atgApiPath, so every ATG URL and
     * the cutover cookie URI follow the proxy when it is set.
     */
    override fun getBaseUrl(): String {
            val bypass = Config.instance.atgApiProxyPath
            return bypass ?: Config.instance.atgApiPath
        }

    /**
     * Parses timestamps of the form year-month-day hour:minute:second.millis, read as UTC. A null,
     * empty or whitespace-only input, or any parse error, yields null, and the parse error is
     * logged.
     */
    fun parseDate(dateString: String?): Date? {
        // TextUtils.isEmpty covers null and "", so the !! is reached only with a non-null string;
        // the trim check then rejects input made only of whitespace.
        if (TextUtils.isEmpty(dateString) || dateString!!.trim().equals("")) {
            return null
        }
        try {
            if (dateFormat == null) {
                dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
                dateFormat!!.timeZone = TimeZone.getTimeZone("UTC")
            }
            return dateFormat!!.parse(dateString)
        } catch (e: Throwable) {
            Logger.e(this, "", e)
            return null
        }

    }

    /**
     * Registering here means each instance receives DataObjectStatus changes through
     * onStatusChanged from the moment it is constructed.
     */
    init {
        DataObjectStatus.addListener(this)
    }

    /**
     * Joins the base URL and the path with a single "/". Callers put the query string in the path.
     * A malformed result is logged and returns null, and every caller in this class turns that
     * into an "invalid_url" failure.
     */
    override fun buildApiUrl(path: String): URL? {
        val baseUrl = this.getBaseUrl()
        try {
            return URL(baseUrl + "/" + path)
        } catch (e: MalformedURLException) {
            Logger.e(this, "", e)
            return null
        }

    }

    /**
     * Builds the locale query from the selected region of the action's data object. Each missing
     * piece (region uid, region, country code, locale tag) concludes the action and returns null,
     * so callers only need to return on null. Example: locale tag "en-CA", country "ca", includeSl
     * true, no bypass, includeCountry false gives "locale=en-CA&sl=CA".
     */
    fun buildLocaleQuery(action: AuthAction, bypass: String?, includeCountry: Boolean, includeSl: Boolean): String? {
        val region = Region(action.dataObject)
        val selectedRegionUid = action.dataObject.context?.regionUid
        // A missing region uid concludes with a plain fail and no AppError; the later checks
        // attach a specific error code.
        if (selectedRegionUid == null) {
            action.fail()
            return null
        }
        val selectedRegion = region.findByUid(selectedRegionUid)
        if (selectedRegion == null) {
            action.failWithError(AppError(action.sessionKey, "missing_region"))
            return null
        }
        // The country code is upper-cased before the empty check, so the sl and country parameters
        // always carry upper-case values.
        val countryCode = selectedRegion.getCountryCode().uppercase(Locale.getDefault())
        if (countryCode.isEmpty()) {
            action.failWithError(AppError(action.sessionKey, "missing_country_code"))
            return null
        }
        Logger.d("tag", "ok")
        val localeTag = selectedRegion.getLocaleTag()
        if (localeTag == null) {
            action.failWithError(AppError(action.sessionKey, "missing_locale"))
            return null
        }
        // Parameters are appended in a fixed order: locale, then sl, then the bypass pair, then
        // country.
        val localeQuery = StringBuilder().append("locale=").append(localeTag)
        if (includeSl) {
            localeQuery.append("&sl=")
            localeQuery.append(countryCode)
        }
        // Within this class only handleInteractiveAction passes a non-null bypass (atgOrigin); it
        // adds LULUTEST with that value and repeats the locale tag as UsrLocale.
        if (bypass != null) {
            localeQuery.append("&LULUTEST=").append(bypass).append("&UsrLocale=").append(localeTag)
        }
        if (includeCountry) {
            localeQuery.append("&country=")
            localeQuery.append(countryCode)
        }
        return localeQuery.toString()
    }

    /**
     * Builds an NGC URL from ngcApiPath plus apiPath. It keeps any query items already in apiPath,
     * then appends "included" as a comma-joined list, then one item per params entry. For example,
     * included ["cart","items"] and params {page=1} add included=cart,items and page=1. A missing
     * ngcApiPath is logged and returns null.
     */
    fun buildNgcUrl(apiPath: String, includedList: List<String>, params: Map<String, String>): URL? {
        val config = Config.instance
        val ngcApiPath = config.ngcApiPath
        if (ngcApiPath == null) {
            Logger.error("Missing NGC API path")
            return null
        }
        val components = URLComponents("$ngcApiPath/$apiPath")
        var queryParams: MutableList<URLQueryItem> = components.queryItems
        if (!includedList.isEmpty()) {
            queryParams.add(URLQueryItem("included", includedList.joinToString(separator = ",")))
        }
        if (!params.isEmpty()) {
            for (key in params.keys) {
                // Lookup by a key taken from the map's own key set, so the value exists for each
                // iteration.
                val value = params[key]
                queryParams.add(URLQueryItem(key, value))
            }
        }
        // The list is assigned back so URLComponents builds the URL from the appended items.
        components.queryItems = queryParams
        return components.buildUrl()
    }

    /**
     * Replaces or clears the session token without touching tokenExpiry, so needsLogin still
     * applies the earlier expiry to a token installed here.
     */
    fun setToken(token: String?) {
        this.token = token
    }

    /**
     * Offline means no session token is held yet.
     */
    fun isOffline(action: AuthAction): Boolean {
        // needsLogin can itself drop the token, wipe cookies and start a bag sync, so this check
        // has side effects.
        return needsLogin(action)
    }

    /**
     * Fetches a session token; a failure has already concluded the action.
     */
    fun goOnline(action: AuthAction): Boolean {
        // The token request is sent and its response read inside this call, so it should run off
        // the main thread.
        return handleInteractiveAction(action)
    }

    /**
     * Classifies a failed HTTP response into an AppError. A 401 or 403 first wipes the stored
     * access token and restarts the session, then requeues the action once for login when retry is
     * allowed. Otherwise the error code is chosen from the response code, an internet probe and
     * the body. The action always ends concluded or requeued.
     */
    override fun failWithResponse(action: AuthAction, request: HttpRequest, message: String?, retry: Boolean) {
        var errorMessage = message
        val responseCode = request.responseCode
        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
            // Actions that ignore auth failures end with a plain fail and keep the stored
            // credentials and session intact.
            if (action.isAuthFailureIgnored) {
                action.fail()
                return
            }
            val userCredentials = this.getCredentials(action)
            userCredentials.accessToken = null
            userCredentials.saveToKeyStore()
            onStartup()
            // isRetried limits this to one requeue; a second 401 or 403 falls through and fails
            // with "unexpected_response_code" or "atg_down".
            if (retry && !action.isRetried) {
                action.isRetried = true
                requeueForLogin(action)
                return
            }
        }
        val responseBody = request.responseString
        var errorCode: String
        // A response code of 0 means no HTTP status was read, so the code checks whether the
        // device can reach the network at all.
        if (responseCode == 0) {
            var hasInternet = true
            if (NetworkStatus.isNetworkAvailable()) {
                // The socket probe blocks for up to a second, so on the main thread it is skipped
                // and hasInternet stays true. The error then becomes "unexpected_response_code"
                // rather than "no_internet".
                if (Looper.getMainLooper().thread === Thread.currentThread()) {
                    Logger.e("NetworkStatus", "Internet socket check must not be made on the main thread.")
                } else {
                    // Probe a public DNS server to tell a dead connection from a server problem
                    // (8.8.8.8:53 as shipped; runs and tests point the setting at this machine)
                    try {
                        val socket = Socket()
                        // One-second connect timeout; any IOException, including a timeout, counts
                        // as no internet.
                        socket.connect(InetSocketAddress(Config.instance.internetProbeHost, Config.instance.internetProbePort), 1000)
                        socket.close()
                    } catch (e: IOException) {
                        hasInternet = false
                    }
                }
            } else {
                hasInternet = false
            }
            if (hasInternet) {
                errorCode = "unexpected_response_code"
            } else {
                // The localized no-internet text replaces any message passed in by the caller.
                errorMessage = Controller.getInstance().getString(R.string.error_no_internet)
                this.clearThrottles()
                errorCode = "no_internet"
            }
        } else {
            errorCode = "unexpected_response_code"
        }
        // && binds tighter than ||, so the test is 503, or a non-null body starting with "<html".
        // Either case overrides the earlier code, even "no_internet", with "atg_down".
        if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE || responseBody != null && responseBody.startsWith("<html")) {
            errorMessage = Controller.getInstance().getString(R.string.error_atg_down)
            errorCode = "atg_down"
        }
        // When no message survived, getErrorMessage supplies a default for the action.
        action.failWithError(AppError(errorMessage ?: getErrorMessage(action), errorCode, request))
    }

    /**
     * Gives a session-mismatch action one requeue for login, then fails it with
     * "out_of_sync_session". It shares the isRetried flag with failWithResponse, so a retry used
     * by either path uses up the retry for both.
     */
    fun onSessionOutOfSync(action: AuthAction, request: HttpRequest, message: String?) {
        if (action.isRetried) {
            action.failWithError(AppError(action.sessionKey, "out_of_sync_session", request))
        } else {
            action.isRetried = true
            requeueForLogin(action)
        }
    }

    /**
     * Applies the standard ATG header set: base headers, JSON Accept, Android origin, the optional
     * bypass flag, Accept-Language from the region, the session token, and user auth when
     * userScoped is true. It also adds the cutover cookie for some configurations.
     * handleInteractiveAction passes false because no user auth is sent when fetching the token.
     */
    fun applyHeaders(request: HttpRequest, action: AuthAction, userScoped: Boolean) {
        super.addHeaders(request, action)
        request.setHeader("Accept", "application/json")
        request.setHeader("x-Origin", "Android")
        val config = Config.instance
        if (config.shapeStageBypassEnabled) {
            request.setHeader("x-ShapeBypass", "1")
        }
        val context = action.dataObject.context
        val selectedRegionUid = context?.regionUid
        if (selectedRegionUid != null) {
            val region = Region(action.dataObject)
            val selectedRegion = region.findByUid(selectedRegionUid)
            if (selectedRegion != null) {
                val languageCodeLowercase = selectedRegion.getLanguageCode().lowercase(Locale.getDefault())
                if (languageCodeLowercase.isNotEmpty()) {
                    // For a region language code of "FR" this sends "fr;q=1"; a region with an
                    // empty code sends no Accept-Language.
                    request.setHeader("Accept-Language", "$languageCodeLowercase;q=1")
                }
            }
        }
        val currentToken = this.token
        // The token header is left out while no session token is held, which is the case during
        // the token fetch itself.
        if (currentToken != null) {
            request.setHeader("token", currentToken)
        }
        if (userScoped) {
            applyAuthenticationHeaders(request, action)
        }
        var cookieName: String? = null
        // Only these three configuration keys add a cookie; any other key skips the whole cookie
        // block.
        when (Config.instance.defaultedConfigurationKey) {
            "pivotree_cutover" -> cookieName = "pivotbp"
            "stage_cutover" -> cookieName = "stagebp"
            "prod_cutover" -> cookieName = "prodbp"
        }
        if (cookieName != null) {
            val baseUrl = this.getBaseUrl()
            var host: String? = null
            try {
                // The cookie domain is the host of atgApiPath, while the store entry below is
                // keyed by the URI of getBaseUrl, which is the proxy path when one is configured.
                val url = URL(config.atgApiPath)
                host = url.host
            } catch (e: MalformedURLException) {
                Logger.e(this, "Malformed host.", e)
            }

            if (host != null) {
                val cookie = HttpCookie(cookieName, "1")
                cookie.setDomain(host)
                cookie.setPath("/")
                try {
                    val uri = URI(baseUrl)
                    // The default CookieHandler is cast to CookieManager, so the manager has to be
                    // installed before the cast.
                    HttpUtil.ensureCookieManager()
                    (CookieHandler.getDefault() as CookieManager).cookieStore.add(uri, cookie)
                } catch (e: URISyntaxException) {
                    Logger.e(this, "Failed to create uri from ATGAuthority", e)
                }

            }
        }
    }

    /**
     * Header set for ATG calls that use an API key: JSON in and out, x-api-key and user auth. It
     * sends no origin, token, region or cookie headers.
     */
    fun applyHeadersWithApiKey(request: HttpRequest, action: AuthAction, apiKey: String?) {
        super.addHeaders(request, action)
        request.setHeader("Accept", "application/json")
        request.setHeader("Content-Type", "application/json")
        request.setHeader("x-api-key", apiKey)
        applyAuthenticationHeaders(request, action)
    }

    override fun addHeaders(request: HttpRequest, action: AuthAction) {
        // Default ATG requests are always user-scoped, so user authentication headers are
        // included.
        applyHeaders(request, action, true)
    }

    /**
     * Checks both keys before touching the request, so a missing key concludes the action with no
     * headers set. Signing runs last, after every header is set. The method returns nothing, so
     * callers learn of a failure only from the action's concluded state.
     */
    fun applyBraintreeHeaders(request: HttpRequest, action: AuthAction) {
        val config = Config.instance
        val apiKey = config.atgBraintreeApiKey
        if (apiKey == null) {
            action.failWithError(AppError(action.sessionKey, "missing_api_key", request))
            return
        }

        val hmacKey = config.atgBraintreeHmacKey
        if (hmacKey == null) {
            action.failWithError(AppError(action.sessionKey, "error.app.braintree", "missing_hmac_key", request))
            return
        }

        super.addHeaders(request, action)
        request.setHeader("Accept", "application/json")
        request.setHeader("Content-Type", "application/json")
        request.setHeader("x-api-key", apiKey)
        applyAuthenticationHeaders(request, action)
        HmacSigner.signRequest(action, request, hmacKey, false)
    }

    /**
     * JSON content headers plus user auth, with no API key, token or signature.
     */
    fun applyJsonHeaders(request: HttpRequest, action: AuthAction) {
        super.addHeaders(request, action)
        request.setHeader("Accept", "application/json")
        request.setHeader("Content-Type", "application/json")
        applyAuthenticationHeaders(request, action)
    }

    /**
     * Extends the base action key for two cases. Assortment actions add their deselect flag and
     * their fusion, campaign and unfiltered-assortment ids; product-detail actions add the data
     * object uid. Example: base key "K" with false, "f1", "c1", "u1" becomes "K:false:f1:c1:u1",
     * so requests that differ in these fields get distinct keys.
     */
    override fun getActionKey(action: AuthAction): String {
        var actionKey: String = super.getActionKey(action)
        if (action is ProductAssortmentAction) {
            actionKey = StringBuilder().append(actionKey).append(":").append(action.isDeselectAllOptions).append(":").append(action.fusionId).append(":").append(action.campaignId).append(":").append(action.unfilteredAssortmentUid).toString()
        } else if (action.type === AuthAction.AuthActionType.ProductDetail) {
            actionKey = StringBuilder().append(actionKey).append(":").append(action.dataObject.uid).toString()
        }
        return actionKey
    }

    /**
     * Klarna proxy headers: API key and HMAC signature only, with no user authentication headers;
     * a missing key concludes the action before any header is set.
     */
    fun applyKlarnaHeaders(request: HttpRequest, action: AuthAction) {
        val config = Config.instance
        val apiKeyClient = config.klarnaProxyApiKey
        if (apiKeyClient == null) {
            action.failWithError(AppError(action.sessionKey, "missing_api_key", request))
            return
        }

        val hmacKey = config.klarnaProxyApiHmacKey
        if (hmacKey == null) {
            action.failWithError(AppError(action.sessionKey, "error.app.klarna", "missing_hmac_key", request))
            return
        }

        super.addHeaders(request, action)
        request.setHeader("Accept", "application/json")
        request.setHeader("Content-Type", "application/json")
        request.setHeader("x-api-key", apiKeyClient)
        HmacSigner.signRequest(action, request, hmacKey, false)
    }

    /**
     * Okta service headers. Unlike the Braintree and Klarna variants, the headers are set before
     * the HMAC key is checked, so a missing key leaves a partly built request and a concluded
     * action. The Okta JWT is attached as a bearer token only when one is stored.
     */
    fun applyOktaHeaders(request: HttpRequest, action: AuthAction) {
        super.addHeaders(request, action)
        request.setHeader("Accept", "application/json")
        request.setHeader("Content-Type", "application/json")
        request.setHeader("x-Origin", "Android")
        val config = Config.instance
        if (config.shapeStageBypassEnabled) {
            request.setHeader("x-ShapeBypass", "1")
        }
        val mobileOktaServiceHmacKey = config.mobileOktaServiceHmacKey
        if (mobileOktaServiceHmacKey == null) {
            action.failWithError(AppError(action.sessionKey, "error.app.okta", "missing_hmac_key", request))
            return
        }

        HmacSigner.signRequest(action, request, mobileOktaServiceHmacKey, true)

        // if an auth token exists append the auth token header
        val userCredentials = action.credentials
        val oktaJwt = userCredentials.oktaJwt
        if (oktaJwt != null) {
            request.setAuthorization(HttpRequest.AuthenticationScheme.BEARER, oktaJwt)
        }
    }

    /**
     * Removes every cookie in the default CookieManager, not only ATG ones, and drops the session
     * token. failWithResponse and needsLogin both reach this when the session has to start over.
     */
    override fun onStartup() {
        // Restart with clean session
        HttpUtil.ensureCookieManager()
        (CookieHandler.getDefault() as CookieManager).cookieStore.removeAll()
        token = null
    }

    /**
     * Drops the session token but, unlike onStartup, leaves the cookie store untouched.
     */
    override fun detach() {
        super.detach()
        token = null
    }

    /**
     * Runs the reset call on a new thread when invoked from the main thread, and directly
     * otherwise; the result reaches the caller only through the callback.
     */
    override fun requestPasswordReset(email: String, callingContext: CallingContext?, callback: AuthAction.Callback?) {
        val action = ForgotPasswordAction(email, callingContext, callback)
        if (Thread.currentThread() === Looper.getMainLooper().thread) {
            Thread(Runnable {
                // Perform the API call on a background thread to prevent a network on the UI thread exception
                ATGForgotPasswordAPI.requestPasswordReset(action)
            }).start()
        } else {
            ATGForgotPasswordAPI.requestPasswordReset(action)
        }
    }

    /**
     * Builds a CyberSource URL as path/subPath/id after forcing the version segment. Example: a
     * configured ".../v1" with requiredApiVersion 2, subPath "instruments" and id "abc" gives
     * ".../v2/instruments/abc". A missing path or a malformed URL returns null.
     */
    fun buildCyberSourceUrl(subPath: String, id: String, requiredApiVersion: Int): URL? {
        var cybersourcePath = Config.instance.cyberSourceMerchantServiceAPIPath
        if (cybersourcePath == null) {
            Logger.e(this, "Missing CyberSource API path")
            return null
        }
        try {
            // The regex replaces every "/v" followed by digits, not only the last one; if the
            // rewrite throws, the unmodified path is used.
            cybersourcePath = cybersourcePath.replace("/v\\d+".toRegex(), "/v$requiredApiVersion")
        } catch (error: Throwable) {
            Logger.w(this, "Couldn't modify api path version: ${error.localizedMessage}")
        }
        try {
            return URL("$cybersourcePath/$subPath/$id")
        } catch (e: MalformedURLException) {
            Logger.e(this, "", e)
            return null
        }
    }

    /**
     * Checks the HMAC key, then the API key, then sets the JSON and API-key headers and user auth,
     * and signs last. A signing exception concludes the action with "api_signing_failed" and the
     * exception message.
     */
    fun applyAtgPaymentHeaders(request: HttpRequest, action: AuthAction) {
        val hmacKey = Config.instance.atgPaymentServiceApiHmacKey
        if (hmacKey == null) {
            action.failWithError(AppError(action.sessionKey, "error.app.atg", "missing_hmac_key", request))
            return
        }

        val apiKey = Config.instance.atgPaymentServiceApiKey
        if (apiKey == null) {
            action.failWithError(AppError(action.sessionKey, "error.app.atg", "missing_api_key", request))
            return
        }

        // prep default headers and auth values
        super.addHeaders(request, action)
        request.setHeader("Accept", "application/json")
        request.setHeader("Content-Type", "application/json")
        request.setHeader("x-api-key", apiKey)

        // apply user tokens if they exist
        applyAuthenticationHeaders(request, action)

        // hmac signature header
        try {
            HmacSigner.signRequest(action, request, hmacKey, false)
        } catch (t: Throwable) {
            action.failWithError(AppError(action.sessionKey, "error.app.atg", "api_signing_failed", t.localizedMessage, request))
            return
        }

    }

    /**
     * NGC header set. The signature is computed first, over the request body only, so the body
     * must be final before this call. Then applyHeaders adds the ATG headers, token and cookie,
     * and the NGC-specific headers are written after it.
     */
    fun applyNgcHeaders(request: HttpRequest, action: AuthAction) {
        val ngcHmacKey = Config.instance.ngcApiHmacKey
        if (ngcHmacKey == null) {
            action.failWithError(AppError(action.sessionKey, "error.app.ngc", "missing_hmac_key", request))
            return
        }

        // hmac signature header
        val signature = HmacSigner.hmacSha256(request.body, ngcHmacKey)
        if (signature == null) {
            action.failWithError(AppError(action.sessionKey, "error.app.ngc", "api_signing_failed", null, request))
            return
        }
        // Lower-case hex encoding, two characters per byte. Byte -1 masks to 0xFF and gives "ff";
        // byte 10 gives "a", which is padded to "0a".
        val sb = StringBuilder(signature.size * 2)
        for (b in signature) {
            val hex = Integer.toHexString(b.toInt() and 0xFF)
            if (hex.length == 1) {
                sb.append('0')
            }
            sb.append(hex)
        }
        request.setHeader("x-Authorization", "HMAC " + sb.toString())
        // This also sets Accept to "application/json"; the NGC Accept and Content-Type below are
        // written after it, so theirs are the last values set.
        applyHeaders(request, action, true)

        // A cancelled action still open at this point is failed here, so the caller's send can be
        // skipped by checking isConcluded.
        if (action.isCancelled && !action.isConcluded) {
            action.fail()
            return
        }

        val apiKey = Config.instance.ngcApiKey
        if (apiKey == null) {
            action.failWithError(AppError(action.sessionKey, "error.app.ngc", "missing_api_key", request))
            return
        }

        request.setHeader("x-apikey", apiKey)
        request.setHeader("Accept", "application/vnd.api+json")
        request.setHeader("Content-Type", "application/vnd.api+json")
        request.setHeader("x-Origin", "Android")
        // Same Accept-Language rule as applyHeaders, for example "de;q=1" for a region language
        // code of "DE".
        val selectedRegionUid = action.dataObject.context?.regionUid
        if (selectedRegionUid != null) {
            val region = Region(action.dataObject)
            val selectedRegion = region.findByUid(selectedRegionUid)
            if (selectedRegion != null) {
                val languageCodeLowercase = selectedRegion.getLanguageCode().lowercase(Locale.getDefault())
                if (languageCodeLowercase.isNotEmpty()) {
                    request.setHeader("Accept-Language", "$languageCodeLowercase;q=1")
                }
            }
        }
        if (Config.instance.shapeStageBypassEnabled) {
            request.setHeader("x-ShapeBypass", "1")
        }

        // if an auth token exists append the auth token header
        val userCredentials = action.credentials
        val oktaJwt = userCredentials.oktaJwt
        if (oktaJwt != null) {
            request.setAuthorization(HttpRequest.AuthenticationScheme.BEARER, oktaJwt)
        }
    }

    /**
     * Once a user name is stored and a region is selected, queues a fresh sync action for each of
     * eight profile, bag, favorite, gift card and order-history types on the same data object. It
     * skips the type of the incoming action, and the new actions have no calling context or
     * callback.
     */
    override fun queueAction(action: AuthAction) {
        val context = action.dataObject.context

        if (this.isLoginComplete(action) && context != null && context.regionUid != null) {
            if (action.type !== AuthAction.AuthActionType.ProfileInfoSync) {
                val piggy = AuthAction(AuthAction.AuthActionType.ProfileInfoSync, action.dataObject, null, null)
                piggy.requeue()
            }
            if (action.type !== AuthAction.AuthActionType.ShoppingBagSync) {
                val shoppingBagSyncAction = AuthAction(AuthAction.AuthActionType.ShoppingBagSync, action.dataObject, null, null)
                shoppingBagSyncAction.requeue()
            }
            if (action.type !== AuthAction.AuthActionType.ShoppingBagShippingAddressSync) {
                val shippingAddressSyncAction = AuthAction(AuthAction.AuthActionType.ShoppingBagShippingAddressSync, action.dataObject, null, null)
                shippingAddressSyncAction.requeue()
            }
            if (action.type !== AuthAction.AuthActionType.ShoppingBagShippingMethodSync) {
                val shippingMethodSyncAction = AuthAction(AuthAction.AuthActionType.ShoppingBagShippingMethodSync, action.dataObject, null, null)
                shippingMethodSyncAction.requeue()
            }
            if (action.type !== AuthAction.AuthActionType.ShoppingBagPaymentMethodSync) {
                val paymentMethodSyncAction = AuthAction(AuthAction.AuthActionType.ShoppingBagPaymentMethodSync, action.dataObject, null, null)
                paymentMethodSyncAction.requeue()
            }
            if (action.type !== AuthAction.AuthActionType.ProductSkuFavoriteSync) {
                val favoriteSkuAction = AuthAction(AuthAction.AuthActionType.ProductSkuFavoriteSync, action.dataObject, null, null)
                favoriteSkuAction.requeue()
            }
            if (action.type !== AuthAction.AuthActionType.ProfileGiftCardSync) {
                val profileGiftCardSyncAction = AuthAction(AuthAction.AuthActionType.ProfileGiftCardSync, action.dataObject, null, null)
                profileGiftCardSyncAction.requeue()
            }
            if (action.type !== AuthAction.AuthActionType.OrderHistorySync) {
                val orderHistorySync = AuthAction(AuthAction.AuthActionType.OrderHistorySync, action.dataObject, null, null)
                orderHistorySync.requeue()
            }
        }
    }

    override fun isLoginComplete(action: AuthAction): Boolean {
        // Only a stored user name is checked; the session token and access token play no part
        // here.
        return action.credentials.userName != null
    }

    // Action types are matched by their position in AuthActionType
    override fun getThrottleMillis(action: AuthAction): Long {
        // Ordinals 124, 126, 127 and 128 are the ones performAction routes to payment-method,
        // BOPIS shipping-address, shipping-method and shopping-bag sync; they get the configured
        // checkout throttle, and every other type gets 0.
        when (action.type.ordinal) {
            124, 126, 127, 128 -> return Config.instance.checkoutResyncThrottleMilliseconds
            else -> return 0
        }
    }

    /**
     * Returns true for every ordinal except 7, 26, 55 and 141, which are never ignored. Ordinal
     * 101 is ignored only while Lucidworks assortments are enabled.
     */
    override fun shouldIgnore(action: AuthAction): Boolean {
        val `is`: Boolean

        when (action.type.ordinal) {
            7, 26, 55, 141 -> `is` = false
            101 -> `is` = Config.instance.isLucidworksAssortmentsEnabled
            else -> `is` = true
        }

        return `is`
    }

    override fun isUserScoped(): Boolean {
        return true
    }

    /**
     * Decides whether a new session token is needed. With no token it returns true and does
     * nothing else. With a token held it runs up to three checks in turn: the region uid against
     * the UsrLocale cookie, the expiry, and the action's isExpired against the isLoggedIn cookie.
     * A dropped token triggers onStartup. A dropped token or a kept token with a wiped access
     * token clears throttles and forces a bag sync, after which the result is whether the token is
     * gone.
     */
    override fun needsLogin(action: AuthAction): Boolean {
        val currentToken = this.token
        if (currentToken != null) {
            var resetToken = false
            val region = Region(action.dataObject)
            val selectedRegionUid = region.getSelectedRegion()?.uid
            val isLoggedIn = HttpUtil.getCookie("isLoggedIn")
            val usrLocale = HttpUtil.getCookie("UsrLocale")

            // The region check is skipped when either value is missing; a region uid that differs
            // from the cookie drops the token and skips the later checks.
            if (selectedRegionUid != null && usrLocale != null && selectedRegionUid != usrLocale) {
                Logger.d(this, "Reset session due to region difference")
                this.token = null
            } else {
                val expires = this.tokenExpiry
                if (expires != null && expires.time < System.currentTimeMillis()) {
                    Logger.d(this, "Reset session due to timeout")
                    this.token = null
                } else if (action.isExpired != ("true" == isLoggedIn)) {
                    // With retention enabled and an expired action, the session token is kept and
                    // only the stored access token is wiped, which makes needsReauth ask for a new
                    // login.
                    if (action.isExpired && Config.instance.isAtgSessionRetentionEnabled) {
                        Logger.d(this, "Reset token due to login difference")
                        val userCredentials = this.getCredentials(action)
                        userCredentials.accessToken = null
                        userCredentials.saveToKeyStore()
                        resetToken = true
                    } else {
                        Logger.d(this, "Reset session due to login difference: $isLoggedIn")
                        this.token = null
                    }
                }
            }
            if (this.token == null) {
                onStartup()
            }
            if (this.token == null || resetToken) {
                this.clearThrottles()
                val bag = Order(action.dataObject).currentBag
                // Forces the current bag to sync so the server-side bag matches the new or reset
                // session.
                bag.syncToServer(true, action.callingContext, null, false, null)
            }
        }
        return this.token == null
    }

    /**
     * Only stored user name and password can trigger reauth. With Okta login, a missing access
     * token or expiry, or an expiry less than five minutes away, returns true; an expiry four
     * minutes out gives 240000 < 300000. Without Okta, only a missing access token returns true.
     */
    override fun needsReauth(action: AuthAction): Boolean {
        val userCredentials = this.getCredentials(action)

        // if credentials are present check for an accessToken and its expires property
        val userName = userCredentials.userName
        val userPassword = userCredentials.password
        if (userName != null && userPassword != null) {
            if (Config.instance.isOktaLoginEnabled) {
                val accessTokenExpires = userCredentials.accessTokenExpiry
                val accessToken = userCredentials.accessToken

                if (accessToken == null || accessTokenExpires == null) {
                    return true
                }

                // Reauthenticate when the token expires within five minutes
                val diff = accessTokenExpires.time - System.currentTimeMillis()
                return diff < (1000 * 60 * 5)
            } else {
                val accessToken = userCredentials.accessToken
                if (accessToken == null) {
                    return true
                }
            }

        }
        return false
    }

    /**
     * Calls the logout API through a child action. When that child concludes, successfully or not,
     * the base finishLogout runs for the parent if it is still open, so the local logout completes
     * even when the server call fails.
     */
    override fun finishLogout(action: AuthAction) {
        ATGLogoutAPI.logout(AuthAction(action, object : AuthAction.Callback {
            override fun onConcluded(action: AuthAction, success: Boolean, error: AppError?) {
                val parentAction = action.getParent()
                if (parentAction != null && !parentAction.isConcluded) {
                    super@ATGAuthority.finishLogout(parentAction)
                }
            }
        }))
    }

    /**
     * Fetches a new session token with a signed POST to secure/getauthtoken. On HTTP 200 it checks
     * the WLS_ROUTE cookie against the required origin when one is configured, then reads the
     * token from "result". It stores the token with its expiry and wipes the stored access token.
     * Any failure concludes the action and then cancels dependent queued actions.
     */
    override fun handleInteractiveAction(action: AuthAction): Boolean {
        var success = false
        if (!(action.authority is ATGAuthority)) {
            action.failWithError(AppError(action.sessionKey, "wrong_authority"))
        } else {
            val authority = action.authority as ATGAuthority
            // Passes atgOrigin as the bypass and requests sl without country, so the query carries
            // locale, sl, and the bypass pair when an origin is set.
            val query = authority.buildLocaleQuery(action, Config.instance.atgOrigin, false, true)
            if (query != null) {
                val path = "secure/getauthtoken?$query"
                val url = authority.buildApiUrl(path)
                if (url == null) {
                    action.failWithError(AppError(action.sessionKey, "invalid_url", path, true))
                } else {
                    val request = HttpRequest(url)
                    // Not user-scoped: no user auth headers on the token request, and no session
                    // token header since none is held yet.
                    authority.applyHeaders(request, action, false)
                    request.setMethod("POST")
                    request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                    // Generate the client signature from the client key and reference
                    val clientReference = Config.instance.atgApiKey
                    val clientKey = Config.instance.atgApiSecret
                    try {
                        // HMAC-SHA1 over the key reference, keyed by the secret, then Base64
                        // without line breaks so the value fits in one header. A failure is only
                        // logged, and the request is then sent without both signature headers.
                        val mac = Mac.getInstance("HmacSHA1")
                        val secretKey = SecretKeySpec(clientKey.toByteArray(StandardCharsets.UTF_8), "HmacSHA1")
                        mac.init(secretKey)
                        val signature = mac.doFinal(clientReference!!.toByteArray(StandardCharsets.UTF_8))
                        val signatureBase64 = Base64.encodeToString(signature, Base64.NO_WRAP)
                        request.setHeader("client_signature", signatureBase64)
                        request.setHeader("client_keyReference", clientReference)
                    } catch (ex: Exception) {
                        Logger.e("ATGGetAuthTokenAPI", "Could not generate HMAC", ex)
                    }

                    if (DebugService.debug) {
                        request.enableStreaming()
                    }
                    request.send()
                    val responseCode = request.responseCode
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        // A 403 outside a studio session gets an explanatory access message; both
                        // branches pass retry false, so a token request is never requeued for
                        // login.
                        if (responseCode == HttpURLConnection.HTTP_FORBIDDEN && !DebugService.studioSession) {
                            authority.failWithResponse(action, request, "Server access denied: please ensure device is connected via secure WiFi or VPN", false)
                        } else {
                            authority.failWithResponse(action, request, action.sessionKey, false)
                        }
                    } else {
                        var gotSolrAffinity = true
                        val requiredHalfResponse = Config.instance.atgOriginResponse
                        if (requiredHalfResponse != null) {
                            // Example: a required value "n1" accepts a cookie "n1.host" and
                            // rejects "n2.host"; a missing cookie also fails with
                            // "atg_wrong_origin".
                            val responseHalf = HttpUtil.getCookie("WLS_ROUTE")
                            if (responseHalf == null) {
                                gotSolrAffinity = false
                                action.failWithError(AppError("Response cookies do not contain WLS_ROUTE cookie.", "atg_wrong_origin", request))
                            } else if (!responseHalf.startsWith(requiredHalfResponse)) {
                                gotSolrAffinity = false
                                action.failWithError(AppError("Response cookies contained WLS_ROUTE cookie with incorrect value: $responseHalf.", "atg_wrong_origin", request))
                            }
                        }
                        if (gotSolrAffinity) {
                            val jsonObject = ATGAPI.parseJsonObject(request, action)
                            if (jsonObject != null) {
                                val token = JsonUtil.getString(jsonObject, "result")
                                if (token == null) {
                                    action.failWithError(AppError(action.sessionKey, "missing_token_in_response", request))
                                } else if ("failure" == token) {
                                    action.failWithError(AppError(action.sessionKey, "api_returned_failure", request))
                                } else {

                                    // Expire in 10 minutes
                                    authority.token = token
                                    authority.tokenExpiry = Date(System.currentTimeMillis() + (1000 * 60 * 10).toLong())
                                    val userCredentials = authority.getCredentials(action)
                                    // Wiping the stored access token makes needsReauth return true
                                    // for stored credentials, so the user logs in again on the new
                                    // session.
                                    userCredentials.accessToken = null
                                    userCredentials.saveToKeyStore()
                                    success = true
                                }
                            }
                        }
                    }
                }
            }
        }

        // If we didn't successfully fetch an auth token, cancel any queued/dependent session actions
        if (!success) {
            // Cancels queued actions that still need a session and have no calling context.
            // needsLogin runs for each queued action and can reset the session again.
            cancelActions { queued -> needsLogin(queued) && !queued.callingContext.hasContext() }
        }
        return success
    }

    /**
     * Logs in again with the stored user name and password; a failed login concludes the original
     * action with the login error. Returns true only when, right after the login call returns, the
     * original action is still open and an access token is stored; without stored credentials it
     * returns false.
     */
    override fun handleReauthRequired(action: AuthAction): Boolean {
        val userCredentials = this.getCredentials(action)
        val userName = userCredentials.userName
        val password = userCredentials.password
        if (userName != null && password != null) {
            ATGLoginAPI.login(AuthAction(AuthAction.AuthActionType.Login, action.dataObject, action.callingContext, object : AuthAction.Callback {
                override fun onConcluded(loginAction: AuthAction, success: Boolean, error: AppError?) {
                    if (!success) {
                        action.conclude(false, error, null)
                    }
                }
            }), userName, password)
            if (!action.isConcluded && userCredentials.accessToken != null) {
                return true
            }
        }
        return false
    }

    override fun requiresLogin(action: AuthAction): Boolean {
        // Ordinal 0 needs a login only for an Android Pay finalize action that is synced or final.
        // Ordinals 27, 35 and 128 defer to the ShoppingBagSyncAction flag when the action is one.
        // The other listed ordinals always need a login, and all unlisted ones never do.
        when (action.type.ordinal) {
            0 -> {
                if (action is AndroidPayFinalizeAction) {
                    return action.isSynced || action.isFinal
                }
                return false
            }
            17 -> return true
            27, 35, 128 -> {
                if (action is ShoppingBagSyncAction) {
                    return action.requiresLogin
                }
                return true
            }
            9, 10, 56, 63, 91, 92, 94, 106,
            108, 109, 110, 111, 112,
            123, 124, 125, 126, 127 -> return true
            else -> return false
        }
    }

    override fun requiresReauth(action: AuthAction): Boolean {
        // Only ordinals 112 and 123 require reauthentication; performAction sends 123 to checkout
        // finalize.
        when (action.type.ordinal) {
            112, 123 -> return true
            else -> return false
        }
    }

    override fun performLogin(action: AuthAction, userName: String, password: String) {
        ATGLoginAPI.login(action, userName, password)
    }

    /**
     * Dispatches by action type ordinal, either to an API object or to inline request code.
     * Mismatched action subclasses fail with "wrong_type". Unlisted ordinals return without
     * concluding the action, and so do some early exits, such as 27 with NGC enabled or 118 with
     * no SKUs.
     */
    override fun performAction(action: AuthAction) {
        when (action.type.ordinal) {
            0 -> if (action is AndroidPayFinalizeAction) {
                ATGAndroidPayCheckoutFinalizeSync.finalizeOrder(action)
            } else {
                action.failWithError(AppError(action.sessionKey, "wrong_type", "AndroidPayFinalizeAction type required $action", true))
            }
            7 -> action.failWithError(AppError(action.sessionKey, "error.app.atg", "wrong_type", "Action is not supported: $action", true))
            8 -> {
                val bopisPendingOrdersCount = ATGBopisPendingOrdersAPI.Companion
                // Each inline branch re-checks that the action's authority is an ATGAuthority
                // before using its URL and header builders.
                val atgAuthority = action.authority as? ATGAuthority ?: run {
                    action.failWithError(AppError(action.sessionKey, "error.app.atg", "wrong_authority"))
                    return
                }

                // Three plain-fail guards run in order: the BOPIS switch, a selected store, and
                // BOPIS support on that store; the request is sent only after all three pass.
                val isBopisEnabled = Config.instance.isBopisEnabled
                if (!isBopisEnabled) {
                    Logger.w(tag, "Trying to make a pending orders call when bopis_enabled kill-switch is turned off");
                    action.fail()
                    return
                }

                val selectedStoreId = Store(action.dataObject).selectedStore?.uid ?: run {
                    Logger.w(bopisPendingOrdersCount, "Store ID not set for pending orders call")
                    action.fail()
                    return
                }

                val isStorePisVisibilityEnabled = Store(action.dataObject).selectedStore?.hasBopisEnabled() ?: false;
                if (!isStorePisVisibilityEnabled) {
                    Logger.w(bopisPendingOrdersCount, "Trying to make a pending orders call with a store that is not PISOrderVisibility enabled")
                    action.fail()
                    return
                }

                // A null query means buildLocaleQuery has already concluded the action, so
                // returning is enough.
                val localeQuery = atgAuthority.buildLocaleQuery(action, null, false, true) ?: return
                val path = "order/pendingpisorders/$selectedStoreId?$localeQuery"
                val url = atgAuthority.buildApiUrl(path) ?: run {
                    action.failWithError(AppError(action.sessionKey, "error.app.atg", "invalid_url", path, true))
                    return
                }

                val request = HttpRequest(url)
                atgAuthority.applyHeaders(request, action, true)
                request.send()
                val responseCode = request.responseCode
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // Non-200 responses go to handleUnexpectedResponse here, rather than to
                    // failWithResponse as in the other inline branches.
                    atgAuthority.handleUnexpectedResponse(action, request)
                    return
                }

                val pendingBopisOrderResponseObject = ATGAPI.parseJsonObject(request, action) ?: return
                // The "pendingOrders" count from the response is passed to the selected store's
                // updateRank, and the action succeeds whether or not a store was still selected.
                Store(action.dataObject).selectedStore?.updateRank(JsonUtil.getInteger(pendingBopisOrderResponseObject, "pendingOrders"), action.callingContext)
                action.succeed()
            }
            9, 10 -> ATGBraintreeAPI.submitBraintreeRequest(action)
            // Posts the login name, the old password, and the new password twice (as new and
            // confirm). Only a "success" result updates the stored password in the keystore; any
            // other result fails with "api_returned_failure".
            17 -> if (action is ChangePasswordAction) {
                val currentAction = action
                if (currentAction.authority !is ATGAuthority) {
                    currentAction.failWithError(AppError(currentAction.sessionKey, "wrong_authority"))
                    return
                }

                val atgAuthority = currentAction.authority as ATGAuthority
                val query = atgAuthority.buildLocaleQuery(currentAction, null, false, true) ?: return
                val ATGAction = "profile/changepassword?$query"
                val url = atgAuthority.buildApiUrl(ATGAction)
                if (url == null) {
                    currentAction.failWithError(AppError(currentAction.sessionKey, "invalid_url", ATGAction, true))
                    return
                }
                val request = HttpRequest(url)
                atgAuthority.applyHeaders(request, currentAction, true)
                // setPostParam takes the value first and the parameter name second.
                request.setPostParam(currentAction.credentials.userName, "login")
                request.setPostParam(currentAction.oldPassword, "existingPassword")
                request.setPostParam(currentAction.newPassword, "newPassword")
                request.setPostParam(currentAction.newPassword, "newConfirmPassword")
                request.send()
                val responseCode = request.responseCode
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    atgAuthority.failWithResponse(currentAction, request, null, false)
                } else {
                    val jsonObject = ATGAPI.parseJsonObject(request, currentAction) ?: return

                    val result = JsonUtil.getString(jsonObject, "result")
                    if ("success" != result) {
                        currentAction.failWithError(AppError(currentAction.sessionKey, "api_returned_failure", request))
                        return
                    }
                    val userCredentials = currentAction.credentials
                    userCredentials.password = currentAction.newPassword
                    userCredentials.saveToKeyStore()
                    currentAction.succeed()
                }
            } else {
                action.failWithError(AppError(action.sessionKey, "wrong_type", "ChangePasswordAction type required: $action", true))
            }
            22 -> if (action is CreateAccountAction) {
                ATGCreateAccountAPI.createAccount(action)
            } else {
                action.failWithError(AppError(action.sessionKey, "wrong_type", "CreateAccountAction type required: $action", true))
            }
            26 -> action.failWithError(AppError(action.sessionKey, "wrong_type", "Action is not supported: $action", true))
            27 -> {
                // Nothing to do when NGC is enabled
                if (Config.instance.isNgcEnabled) {
                    return
                }
                action.failWithError(AppError(action.sessionKey, "error.app.atg", "wrong_type", "Action is not supported: $action", true))
            }
            32 -> if (action is ForgotPasswordAction) {
                ATGForgotPasswordAPI.requestPasswordReset(action)
            } else {
                action.failWithError(AppError(action.sessionKey, "wrong_type", "ForgotPasswordAction type required: $action", true))
            }
            35 -> if (action is GetCartAction) {
                NGCGetCartAPI.fetchCarts(action, null)
            } else {
                action.failWithError(AppError(action.sessionKey, "error.app.ngc", "wrong_type", "Action is not supported: $action", true))
            }
            55 -> action.failWithError(AppError(action.sessionKey, "wrong_type", "Action is not supported: $action", true))
            60 -> KlarnaPaymentAPI.addKlarnaBillingInfo(action)
            61 -> KlarnaTokenAPI.fetchClientToken(action)
            // Ordinal 63 has no server call and succeeds immediately.
            63 -> action.succeed()
            64 -> finishLogout(action)
            91, 92 -> ATGOrderHistorySyncAPI.dispatchSync(action)
            94 -> if (action is PayPalInitiateAction) {
                ATGPayPalInitiateAPI.initiatePayPal(action)
            } else {
                action.failWithError(AppError(action.sessionKey, "wrong_type", "PayPalInitiateAction type required: $action", true))
            }
            101 ->
                if (action is ProductAssortmentAction) {
                    ProductAssortmentAPI.clearAllFilters(action)
                } else {
                    action.failWithError(
                        AppError(
                            action.sessionKey,
                            "error.app.atg",
                            "wrong_type",
                            "ProductAssortmentAction type required for: $action",
                            true
                        )
                    )
                }
            104 -> if (action is ProductReviewsAction) {
                ATGProductReviewsAPI.fetchProductReviews(action)
            } else {
                action.failWithError(AppError(action.sessionKey, "wrong_type", "ProductReviewsAction type required: $action", true))
            }
            107 -> ATGProductSkuOnlineInventoryAPI.syncSkuOnlineInventory(action)
            108 -> ATGProfileAddressSyncAPI.syncAddresses(action)
            109 -> ATGProfileGiftCardSyncAPI.syncGiftCards(action)
            110 -> ATGProfileInfoSyncAPI.syncProfileInfo(action)
            111 -> ATGProfilePaymentMethodSyncAPI.sync(action)
            // Posts a JSON array of SKU uids, such as ["s1","s2"], to inventory/shipinventory,
            // then writes each returned quantity into the local online inventory. An empty SKU
            // list returns without concluding the action.
            118 -> {

                if (action !is ShipInventoryAction) {
                    action.failWithError(AppError(action.sessionKey, "error.app.atg", "wrong_type", "ShipInventoryAction type required for $action", true))
                    return
                }

                val atgShipItemSyncAction = action
                val atgAuthority = (atgShipItemSyncAction.authority as? ATGAuthority) ?: run {
                    atgShipItemSyncAction.failWithError(AppError(atgShipItemSyncAction.sessionKey, "error.app.atg", "wrong_authority"))
                    return
                }
                val skus = atgShipItemSyncAction.skus
                if (skus.isEmpty()) {
                    return
                }

                val query = atgAuthority.buildLocaleQuery(atgShipItemSyncAction, null, false, true) ?: return
                val path = "inventory/shipinventory?$query"
                val url = atgAuthority.buildApiUrl(path)
                if (url == null) {
                    atgShipItemSyncAction.failWithError(AppError(atgShipItemSyncAction.sessionKey, "error.app.atg", "invalid_url", path, true))
                    return
                }

                val request = HttpRequest(url)
                request.setMethod("POST")
                val skuIds = mutableListOf<String>()
                for (sku in skus) {
                    skuIds.add(sku.uid)
                }
                val skuJson = JSONArray(skuIds).toString()
                // The POST parameter is set before applyHeaders, and applyHeaders sets no
                // Content-Type of its own.
                request.setPostParam(skuJson, "skus")
                atgAuthority.applyHeaders(request, atgShipItemSyncAction, true)
                request.send()
                val responseCode = request.responseCode
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    atgAuthority.failWithResponse(atgShipItemSyncAction, request, null, false)
                } else {
                    val responseObject = ATGAPI.parseJsonObject(request, atgShipItemSyncAction) ?: return
                    if ("success" != JsonUtil.getString(responseObject, "result")) {
                        // Error text precedence: the session key, replaced by a non-empty
                        // "message", replaced in turn by a non-empty "errorMessages" array joined
                        // with ", ".
                        var error = atgShipItemSyncAction.sessionKey
                        val message = JsonUtil.getString(responseObject, "message")
                        if (message != null && message.length > 0) {
                            error = message
                        }
                        val errorMessages = JsonUtil.getJSONArray(responseObject, "errorMessages")
                        if (errorMessages != null && errorMessages.length() > 0) {
                            error = StringUtil.joinJsonArray(errorMessages, ", ")
                        }
                        atgShipItemSyncAction.failWithError(AppError(error, "error.app.atg", "api_returned_failure", request))
                        return
                    }
                    val inventoryItems = JsonUtil.getJSONArray(responseObject, "inventory")
                    if (inventoryItems != null && inventoryItems.length() > 0) {
                        val itemCount = inventoryItems.length()
                        for (i in 0 until itemCount) {
                            val itemObject = JsonUtil.getJSONObjectAt(inventoryItems, i)
                            val skuId = JsonUtil.getString(itemObject, "sku")
                            var quantity = JsonUtil.getInteger(itemObject, "quantity")
                            // Inventory entries without a SKU or a quantity are skipped without
                            // failing the action.
                            if (skuId != null && quantity != null) {
                                val localInventory = SkuOnlineInventory(atgShipItemSyncAction.dataObject)
                                val skuInventory = localInventory.getRelated(skuId)
                                // Each quantity is stamped with the current time and the action's
                                // calling context.
                                skuInventory.setQuantity(quantity, Date(), null, atgShipItemSyncAction.callingContext)
                            }
                        }
                    }
                    atgShipItemSyncAction.succeed()
                }
            }
            123 -> ATGCheckoutFinalizeAPI.finalizeCheckout(action)
            124 -> ATGCheckoutPaymentMethodSyncAPI.sync(action)
            125 -> if (action is ShoppingBagPaymentTokenAction) {
                CyberSourcePaymentTokenAPI.execute(action)
            } else {
                action.failWithError(AppError(action.sessionKey, "error.app.atg", "wrong_type", "ShoppingBagPaymentTokenAction type required for $action", true))
            }
            126 -> ATGCheckoutShippingAddressSyncAPI.syncForBopis(action)
            127 -> ATGCheckoutShippingMethodSyncAPI.syncShippingMethods(action, false)
            // With NGC enabled, the bag is synced through NGC. The first sync fetches the server
            // cart; when the local cart id differs from the server id the local cart is reset.
            // Then the sync result is applied, the cart is reset, and a second sync runs. Any step
            // that concludes the action ends the branch, and a response without a cart or cart id
            // fails with "missing_data_in_response". Without NGC, ATG bag sync runs.
            128 -> if (Config.instance.isNgcEnabled) {
                val syncObject = NGCSynchableObject()
                val atgAuthority = action.authority as? ATGAuthority ?: run {
                    action.failWithError(AppError(action.sessionKey, "error.app.ngc", "wrong_authority"))
                    return
                }
                // Run only to validate the region; the query is discarded, and on null the action
                // is already concluded.
                if (atgAuthority.buildLocaleQuery(action, null, false, false) == null) {
                    return
                }
                Date()
                val order = Order(action.dataObject).currentBag
                NGCGetCartAPI.syncCart(order, action, syncObject)
                if (action.isConcluded) {
                    return
                }
                val resourceObject: JsonApiResourceObject<*>? = syncObject.cart
                val cartId = resourceObject?.id
                if (resourceObject != null && cartId != null) {
                    if (order.findCreditCard() == null) {
                        order.findGiftCards().isEmpty()
                    }
                    if (order.cartId == resourceObject.id) {
                        LinkedHashMap<String, Any>()
                    } else {
                        order.resetCart()
                    }
                    if (action.isConcluded) {
                        return
                    }
                    order.applyCartSync()
                    order.resetCart()
                    // The second sync runs after the local cart is reset, so it fetches the cart
                    // again after the local state has been applied.
                    NGCGetCartAPI.syncCart(order, action, syncObject)
                    if (action.isConcluded) {
                        return
                    }
                    action.succeed()
                    return
                }
                action.failWithError(AppError(action.sessionKey, "error.app.ngc", "missing_data_in_response"))
            } else {
                ATGShoppingBagSyncAPI.sync(action, false)
            }
            141 -> action.failWithError(AppError(action.sessionKey, "wrong_type", "Action is not supported: $action", true))

            // Simulates a long running action without any network call
            150 -> {
                // Unchecked cast: ordinal 150 has to carry a MockLongRunningTestAction, and the
                // sleep blocks the worker thread for five seconds.
                val currentAction = action as MockLongRunningTestAction
                try {
                    println("starting long Test" + Date().time)
                    Thread.sleep(5000)
                    currentAction.succeed()
                }
                catch (exception: InterruptedException){
                    exception.printStackTrace()
                    currentAction.failWithError(AppError("Mock Long Running Test Action Interrupt Failure","unknown"))
                }
            }

            // Simulates a short running action without any network call
            151 -> {
                // Unchecked cast: ordinal 151 has to carry a MockShortRunningTestAction; it blocks
                // for 1.5 seconds, and an interrupt fails the action.
                val currentAction = action as MockShortRunningTestAction
                try {
                    println("starting short Test" + Date().time)
                    Thread.sleep(1500)
                    currentAction.succeed()
                }
                catch (exception: InterruptedException){
                    exception.printStackTrace()
                    currentAction.failWithError(AppError("Mock Short Running Test Action Interrupt Failure","unknown"))
                }

            }

            157 -> {
                // Wallet submit and wallet update, ordinals 157 and 158, each hand off to their
                // API object only for the matching action subclass.
                if (action is WalletOrderSubmitAction) {
                    ATGWalletCheckoutAPI.submit(action)
                    return
                }
                action.failWithError(
                        AppError(
                                action.sessionKey, "wrong_type", "WalletOrderSubmitAction type required: $action", true))
            }

            158 -> {
                if (action is WalletOrderUpdateAction) {
                    ATGWalletOrderUpdateAPI.updateWalletOrder(action)
                    return
                }
                action.failWithError(
                        AppError(
                                action.sessionKey, "wrong_type", "WalletOrderUpdateAction type required: $action", true))
            }

            else -> return
        }
    }

    /**
     * Copies profile changes into the current bag. An address refreshes the bag's shipping address
     * linked to it and rewrites the cards matched to it. Profile info updates the shipping email.
     * A profile card removes or re-applies the bag card linked to it. A profile gift card does the
     * same for every bag gift card linked to it. Each update carries the status context.
     */
    override fun onStatusChanged(status: DataObjectStatus) {
        if (status == null) {
            Logger.e(this, "Unrecognized notification object")
        } else {
            val model = status.dataObject
            if (model is ProfileAddress) {
                val address = model
                val bag = Order(address).currentBag
                val billing = bag.shippingAddress
                // Only a shipping address linked to this profile address, and only while the
                // address is not removed, is refreshed; its existing email is passed back so the
                // refresh keeps it.
                if (billing != null && address.uid == billing.profileAddressUid && !address.isRemoved) {
                    billing.updateFromProfileAddress(address, billing.email, status.context, true, true)
                }
                val paymentFilter = DataObjectFilter()
                // Matching cards are the ones findAll returns for a filter whose unitOfMeasure is
                // set to the address uid.
                paymentFilter.unitOfMeasure = address.uid
                for (paymentMethod in ProfileCreditCard(address).findAll<ProfileCreditCard>(paymentFilter)) {
                    // Every card field is passed back unchanged and only the address fields come
                    // from the changed address, so only the card's address part changes.
                    paymentMethod.updateDetails(
                            paymentMethod.isPrimary(),
                            paymentMethod.getCardDescription(),
                            paymentMethod.issuer,
                            paymentMethod.securityCode,
                            paymentMethod.expiryDate,
                            paymentMethod.holderName,
                            paymentMethod.cardType,
                            paymentMethod.cardNumber,
                            address,
                            address.nickName,
                            address.firstName,
                            address.lastName,
                            address.addressLine1,
                            address.addressLine2,
                            address.city,
                            address.state,
                            address.countryCode,
                            address.postalCode,
                            address.addressLine3,
                            status.context)
                }
            }

            if (model is ProfileInfo) {
                val order = Order(model)
                val bag = order.currentBag
                val shippingAddress = bag.shippingAddress
                // The email is copied only when the shipping address already has one, so a bag
                // address without an email does not gain one here.
                if (shippingAddress != null && shippingAddress.email != null) {
                    val email = model.emailAddress
                    shippingAddress.setEmail(email, status.context)
                }
            }

            if (model is ProfileCreditCard) {
                val card = model
                val order = Order(card)
                val orderCard = order.currentBag.findCreditCard()
                // The bag card follows its linked profile card: it is marked removed when the
                // profile card is removed, and otherwise rebuilt from it with the profile card's
                // number.
                if (orderCard != null && card.uid == orderCard.getProfileCreditCardUid()) {
                    if (card.isRemoved()) {
                        orderCard.setRemoved(true, status.context, true)
                    } else {
                        orderCard.applyProfileCreditCard(card, card.cardNumber, status.context, true)
                    }
                }
            }

            if (model is ProfileGiftCard) {
                val giftCard = model
                val giftCards = Order(giftCard).currentBag.findGiftCards()
                for (orderGiftCard in giftCards) {
                    // Every bag gift card linked to the changed profile gift card follows it,
                    // since the loop does not stop at the first match.
                    if (giftCard.uid == orderGiftCard.profileGiftCardUid) {
                        if (giftCard.isRemoved) {
                            orderGiftCard.setRemoved(true, status.context)
                        } else {
                            orderGiftCard.syncFromProfile(giftCard, status.context)
                        }
                    }
                }
            }
        }
    }
}
