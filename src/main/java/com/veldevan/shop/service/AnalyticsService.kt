/*
 * Collects screen views, user actions, commerce events and errors and sends them to up to three
 * sinks: Firebase Analytics and Crashlytics, Adobe MobileCore, and the local
 * AppLogAnalyticsSystem. init() creates the shared service; start() registers the login and
 * data-object listeners and configures Adobe, and most tracking methods do nothing until started
 * is set and Config enables analytics. A route becomes a parameter map in buildAnalyticsParams,
 * and each sink reshapes that map: truncated Bundles for Firebase, the raw map locally, and
 * buildAdobeParams output plus product, order and event keys for Adobe. Shared state is the route
 * history, the latest DataObject and the logged UI error keys.
 */
package com.veldevan.shop.service

import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import com.adobe.marketing.mobile.AdobeCallback
import com.adobe.marketing.mobile.Analytics
import com.adobe.marketing.mobile.Griffon
import com.adobe.marketing.mobile.Identity
import com.adobe.marketing.mobile.InvalidInitException
import com.adobe.marketing.mobile.Lifecycle
import com.adobe.marketing.mobile.LoggingMode
import com.adobe.marketing.mobile.MobileCore
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.CustomKeysAndValues
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.veldevan.kernel.AppError
import com.veldevan.kernel.CollectionUtil
import com.veldevan.kernel.Currency
import com.veldevan.kernel.HttpRequest
import com.veldevan.kernel.IKernelAnalyticsService
import com.veldevan.kernel.KernelSingletons
import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.StringUtil
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DataObject
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.DataObjectStatus
import com.veldevan.shop.model.DynamicPage
import com.veldevan.shop.model.ErrorState
import com.veldevan.shop.model.HomeTile
import com.veldevan.shop.model.ImpressionCandidate
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.OrderItem
import com.veldevan.shop.model.OrderPaymentFlow
import com.veldevan.shop.model.OrderType
import com.veldevan.shop.model.PaymentMethodType
import com.veldevan.shop.model.Prefs
import com.veldevan.shop.model.Product
import com.veldevan.shop.model.ProductCategory
import com.veldevan.shop.model.ProductColor
import com.veldevan.shop.model.ProductSize
import com.veldevan.shop.model.ProductType
import com.veldevan.shop.model.ProfileAddress
import com.veldevan.shop.model.ProfileInfo
import com.veldevan.shop.model.Region
import com.veldevan.shop.model.Sku
import com.veldevan.shop.model.StaticDB
import com.veldevan.shop.model.Store
import com.veldevan.shop.model.findByUid
import com.veldevan.shop.model.get
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.LoginStatus
import com.veldevan.shop.network.atgapi.action.AndroidPayFinalizeAction
import com.veldevan.shop.network.atgapi.action.ShoppingBagCheckoutFinalizeAction
import com.veldevan.shop.service.analytics.AnalyticsEvent
import com.veldevan.shop.service.analytics.AnalyticsEventType
import com.veldevan.shop.service.analytics.AppLogAnalyticsSystem
import com.veldevan.shop.util.CallingContext
import java.util.Arrays
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

class AnalyticsService : IService, IKernelAnalyticsService, DataObjectStatus.DataObjectStatusListener, LoginStatus.Listener {

    /**
     * Latest data object handed over by onDataChanged. Region, Product, Sku and Order lookups in
     * this class build on it, and it stays null until the first changed notification arrives.
     */
    private var dataObject: DataObject? = null
    @Volatile
    private var started = false
    /**
     * Dedup keys of UI-namespace error states already reported by logErrorStates. setAppRegion
     * empties it, and nothing else removes entries.
     */
    private val loggedUiErrorKeys = HashSet<String>()
    /**
     * Looked up by route.impressionCandidate in buildAnalyticsParams. The key type is nullable
     * because the route's candidate uid may be null.
     */
    private val impressionCandidates = HashMap<String?, ImpressionCandidate>()
    /**
     * Recent routes, oldest first. recordRoute caps it at 100 entries, and buildAdobeParams reads
     * it backwards to find the referring route.
     */
    private val routeHistory = ArrayList<Route>()

    private inner class Bag

    private class UserAttribute {
        private inner class Address
    }

    private class IdentityType

    companion object {

        private var sInstance: AnalyticsService? = null
        /**
         * Set by init() unless DebugService disables Firebase. While it is null, every
         * firebaseAnalytics?.logEvent and setUserId call in this class is skipped, even when
         * Config enables Firebase.
         */
        private var firebaseAnalytics: FirebaseAnalytics? = null
        /**
         * Companion-level flag for logDatabaseError, shared by every AnalyticsService instance in
         * the process. compareAndSet lets exactly one of several concurrent callers win the single
         * report.
         */
        private val exceptionReported = AtomicBoolean(false)

        /**
         * Returns the service created by init(). Called too early, it logs an error and builds a
         * bare AnalyticsService that is not registered with KernelSingletons, and
         * firebaseAnalytics may still be null then. The fallback is created inside the class lock
         * after a second null check.
         */
        @JvmStatic
        fun getInstance(): AnalyticsService {
            if (sInstance == null) {
                synchronized(AnalyticsService::class.java) {
                    if (sInstance == null) {
                        Logger.e("AnalyticsService", "Tried to getInstance() prior to initiate")
                        sInstance = AnalyticsService()
                    }
                }
            }

            return sInstance!!
        }

        /** The shared service, as Kotlin callers name it. */
        @get:JvmName("instance")
        val instance: AnalyticsService
            get() = getInstance()

        /**
         * Delegates straight to getInstance(), so it has the same too-early fallback.
         */
        @JvmStatic
        fun getInstance6(): AnalyticsService = getInstance()

        /**
         * Creates a new service on every call and overwrites both sInstance and
         * KernelSingletons.analyticsService with it; earlier references keep pointing at the old
         * instance. Nothing is started here, so the caller must still call start() before the
         * started checks let events through.
         */
        @JvmStatic
        fun init(context: Context): IService {
            // The debug switch is read only here, while the Config Firebase flag is read again on
            // every event.
            if (!DebugService.instance.isFirebaseDisabled())
                firebaseAnalytics = FirebaseAnalytics.getInstance(context)

            val service = AnalyticsService()
            sInstance = service
            KernelSingletons.analyticsService = service

            return service
        }
    }

    override fun initialize(context: Context) {
    }

    override fun detach() {
    }

    override fun release() {
    }

    /**
     * Stores the version row of the app or region SQLite database as the Crashlytics key
     * db_version_<type value>, so crash reports show which data the app held. Does nothing unless
     * started is set and analytics is enabled.
     */
    private fun syncDbVersion(dbType: StaticDB.StaticDBType) {
        if (started && isAnalyticsEnabled2) {
            val keyName = "db_version_" + dbType.value
            val modelContext = dataObject?.context

            // Maps the enum by ordinal: 0 reads appDB, 1 reads regionDB, and any other type or a
            // missing data object gives null.
            val sqliteDB: SqliteDB? = when (dbType.ordinal) {
                0 -> modelContext?.appDB
                1 -> modelContext?.regionDB
                else -> null
            }

            // A null database or query result is stored as an empty string by setCustomKey2, so
            // the key is still written.
            setCustomKey2(keyName, sqliteDB?.queryString("SELECT version FROM meta LIMIT 1"))
        }
    }

    /**
     * Keeps the last changed DataObject. Notifications with isChanged false leave the stored one
     * in place, and no path sets it back to null.
     */
    override fun onDataChanged(isChanged: Boolean, dataObject: DataObject) {
        if (isChanged) {
            this.dataObject = dataObject
        }
    }

    private fun isAdobeEnabled(): Boolean {
        return Config.getInstance().isAdobeExperiencePlatformEnabled()
    }

    private fun isFirebaseEnabled(): Boolean {
        return Config.getInstance().isFabricFirebaseEnabled()
    }

    /**
     * Read from Config on every access, so switching analytics on or off in Config takes effect at
     * the next call without restarting the service.
     */
    val isAnalyticsEnabled2: Boolean
        get() = Config.getInstance().isAnalyticsEnabled()

    /**
     * Apart from setting started, which always happens, everything here runs only when Config
     * enables analytics at call time. The order is listener registration, Crashlytics identity
     * keys, database and region keys, then Adobe SDK setup.
     */
    override fun start() {
        if (this.isAnalyticsEnabled2) {
            // From here on, onLoginStatusChanged, onStatusChanged and onDataChanged receive
            // updates.
            LoginStatus.addListener(this)
            DataObjectStatus.addListener(this)

            if (started && isAnalyticsEnabled2) {
                val deviceId = Prefs.getInstance().deviceId
                // The same device id becomes a Crashlytics custom key, the Crashlytics user id
                // (empty string when null) and the Firebase Analytics user id.
                setCustomKey2("device_id", deviceId)

                if (isFirebaseEnabled())
                    FirebaseCrashlytics.getInstance().setUserId(deviceId ?: "")

                if (isFirebaseEnabled())
                    firebaseAnalytics?.setUserId(deviceId)
            }

            syncDbVersion(StaticDB.StaticDBType.APP)
            syncDbVersion(StaticDB.StaticDBType.REGION)

            // The saved region uid goes through setAppRegion, which also empties the UI error
            // dedup set.
            val region = Prefs.getInstance().selectedRegionUid
            if (region != null) {
                setAppRegion(region)
            }

            if (isAdobeEnabled()) {

                // Without an environment id the Adobe SDK is not configured and only an error is
                // logged.
                val environmentId = Config.getInstance().getAdobeExperiencePlatformEnvironmentId()

                if (environmentId != null) {

                    // The application is set before configureWithAppID, and every extension is
                    // registered before MobileCore.start, the order the Adobe SDK expects.
                    MobileCore.setApplication(Controller.getInstance())
                    MobileCore.setLogLevel(LoggingMode.WARNING)
                    MobileCore.configureWithAppID(environmentId)

                    // A failed registration is logged and setup goes on, so MobileCore.start still
                    // runs with the extensions registered before the failure.
                    try {
                        Analytics.registerExtension()
                        Identity.registerExtension()
                        Lifecycle.registerExtension()
                        if (!DebugService.instance.isGriffonDisabled())
                            Griffon.registerExtension()
                    } catch (e: InvalidInitException) {
                        Logger.e("AnalyticsService", "Failed to register Adobe extensions.", e)
                    }

                    // The callback runs once the SDK has started and opens the first lifecycle
                    // session with default Adobe params. They are built with no route, so
                    // referringRoute is the newest history entry.
                    MobileCore.start(object : AdobeCallback<Any?> {
                        override fun call(o: Any?) {
                            MobileCore.lifecycleStart(this@AnalyticsService.buildAdobeParams(null, HashMap<String, String?>()))
                        }
                    })

                } else {
                    Logger.e("AnalyticsService", "Adobe Experience Platform is enabled, but no adobe_experience_platform_environment_id is set")
                }
            }
        }
        // Set even when analytics is disabled, so a later Config change lets tracking run without
        // another start call, though the listener and Adobe setup above were skipped in that case.
        started = true
    }

    /**
     * Reopens the Adobe lifecycle session on every resume. Unlike start(), it checks only
     * isAdobeEnabled(), not started or isAnalyticsEnabled2.
     */
    override fun resume() {
        if (isAdobeEnabled()) {
            MobileCore.setApplication(Controller.getInstance())
            MobileCore.lifecycleStart(buildAdobeParams(null, HashMap<String, String?>()))
        }
    }

    /**
     * Pairs with resume(): it pauses the Adobe lifecycle session opened by start() or resume().
     */
    override fun pause() {
        if (isAdobeEnabled()) {
            MobileCore.lifecyclePause()
        }
    }

    /**
     * Records the selected store as a Crashlytics key and a Firebase user property, then tracks a
     * synthetic /switch_store route that carries the store number. With global true the route
     * takes the default branch of trackRoute, so its event name is switch_store,
     * buildAnalyticsParams adds the store_* keys when the store is found, and the route enters the
     * history.
     */
    fun setStoreNumber(storeNumber: String) {
        if (started && isAnalyticsEnabled2) {
            setCustomKey2("app_store_number", storeNumber)

            if (Config.getInstance().isFabricFirebaseEnabled())
                firebaseAnalytics?.setUserProperty("app_store_number", storeNumber)

            val routeSwitchStore = Route("/switch_store", null)
            routeSwitchStore.store = storeNumber
            trackRoute(routeSwitchStore, true)
        }
    }

    /**
     * Records the region uid as a Crashlytics key and as a notification attribute.
     */
    fun setAppRegion(selectedRegionUid: String) {
        if (started && isAnalyticsEnabled2) {
            setCustomKey2("app_region", selectedRegionUid)
            // The dedup key built in logErrorStates holds no region, so emptying the set here is
            // what makes the once-per-region rule work.
            loggedUiErrorKeys.clear()

            // When the shared UserNotificationService is missing, a throwaway instance is built
            // only to receive the attribute, after logging the same too-early error that
            // getInstance() logs.
            val notificationService: UserNotificationService
            if (userNotificationService == null) {
                Logger.e(userNotificationServiceTag, "Tried to getInstance() prior to initiate")
                notificationService = UserNotificationService()
            } else {
                notificationService = userNotificationService!!
            }
            notificationService.setAttribute("app_region", selectedRegionUid)
        }
    }

    /**
     * Reports a screen view: a Firebase view_item with share-style item fields, a local screen
     * entry, and an Adobe state for allowed event names, with product or cart data added for
     * product, bag and checkout screens. Ends by adding the route to the history.
     */
    fun trackScreen(route: Route?) {
        if (started && isAnalyticsEnabled2 && route != null) {
            // The name and params are computed once and reused by every sink below.
            val eventName = getEventName(route)
            val params = buildAnalyticsParams(route)

            if (isFirebaseEnabled()) {
                val analytics = firebaseAnalytics

                // getShareItemInfo reads product_name, store_name or home_tile_style from params,
                // so it must run after buildAnalyticsParams. Null entries become empty strings
                // here; e.g. a route with only a store gives item_name as the store name,
                // content_type store and item_id the store uid.
                val shareItemInfo = getShareItemInfo(route, params)

                val bundle = Bundle()
                bundle.putString("item_name", shareItemInfo[0] ?: "")
                bundle.putString("content_type", shareItemInfo[1] ?: "")
                bundle.putString("item_id", shareItemInfo[2] ?: "")

                analytics?.logEvent("view_item", bundle)
            }

            // The local log receives the untruncated params and the route itself.
            AppLogAnalyticsSystem.getInstance().logScreen(AnalyticsEvent(AnalyticsEventType.Screen, eventName, params), route)

            val eventAllowList = Config.getInstance().getAdobeEventAllowList()

            // Only accept whitelisted states, if a whitelist was specified.
            if (isAdobeEnabled() && (eventAllowList == null || eventAllowList.contains(eventName))) {

                // The ignore-list filter runs inside buildAdobeParams, before &&events and
                // &&products are added, so those two keys are never removed by it.
                var adobeParams = addEventsParam(route, buildAdobeParams(route, params))

                when (route.path) {
                    "/product" -> {
                        // &&products is added only when the product is found. A missing sku is
                        // replaced inside buildProductItem by the first sku its filter returns.
                        val productUid = route.product
                        val product = Product(dataObject).findByUid(productUid)
                        if (productUid != null && product != null) {
                            val skuUid = route.sku
                            val sku = Sku(dataObject).findByUid(skuUid)
                            val productString = buildProductString(product, sku, route.quantity, sku?.getEffectivePrice(), null, route)
                            adobeParams["&&products"] = productString
                        }
                    }
                    "/shopping_bag", "/checkout", "/checkout_confirmation" -> {
                        val orderUid = route.order
                        // An explicit order uid wins; otherwise the current bag is described.
                        val order = if (orderUid != null) Order(dataObject).get(orderUid) else
                            Order(dataObject).currentBag

                        adobeParams = addOrderParams(order, adobeParams, route)
                    }
                }

                // The allow list above is matched against the event name, e.g. shopping_bag for
                // the /shopping_bag route.
                MobileCore.trackState(eventName, adobeParams)
            }

            // Recorded after the Adobe params are built, so the referring route is the previous
            // screen and not this one.
            recordRoute(route)
        }
    }

    /**
     * Returns a copy of params with the Adobe cart keys for order; a null order gives an unchanged
     * copy. Items lacking a product or sku are left out of &&products but still count in
     * cartProductCount, which uses all items.
     */
    private fun addOrderParams(order: Order?, params: Map<String, String?>, route: Route): MutableMap<String, String?> {
        val newParams = HashMap(params)
        if (order != null) {
            val products = ArrayList<String>()

            for (item in order.findAllItems()) {
                val product = item.product
                val sku = item.sku

                if (product != null && sku != null) {
                    products.add(buildProductItem(product, sku, item.quantity, item.effectivePrice, item.orderType, item.isOutOfStock, route))
                }
            }

            val shippingAddress = order.shippingAddress
            val discountTotal = order.discountedPrice

            // Each entry is one semicolon-separated string from buildProductItem, and entries are
            // joined with commas; e.g. two items give two product strings with a comma between
            // them.
            newParams["&&products"] = StringUtil.join(products, ",")
            newParams["cartTotalQuantity"] = order.totalQuantity.toString()
            newParams["cartProductCount"] = order.findAllItems().size.toString()
            newParams["productDeliveryType"] = getDeliveryType(order.orderType)
            newParams["cartID"] = order.serverUid
            newParams["orderPaymentMethod"] = order.paymentFlow.value
            newParams["orderPromoCode"] = order.findCouponCode().getCode()
            newParams["orderShippingCountry"] = shippingAddress?.countryCode
            newParams["orderShippingStateProvince"] = shippingAddress?.state
            newParams["orderShippingZipPostalCode"] = shippingAddress?.postalCode
            newParams["orderPromoCodeDiscountAmount"] = discountTotal?.copyString
            // "1" when the order holds any gift card, "0" otherwise.
            newParams["orderGiftCardUsed"] = if (order.findGiftCards().size > 0) "1" else "0"
            newParams["orderGift"] = toYesNo(false)
        }
        return newParams
    }

    /**
     * Copies params and sets &&events from the route path: cart adds, removes, product views,
     * checkout, confirmation and bag each map to fixed codes, joined with commas when there are
     * several, e.g. /shopping_bag gives event132,event121,event136. Other paths and a null route
     * leave the key unset.
     */
    private fun addEventsParam(route: Route?, params: Map<String, String?>): MutableMap<String, String?> {
        val newParams = HashMap(params)
        if (route == null) return newParams

        when (route.path) {
            "/add_to_bag", "/add_to_bopis_bag" -> newParams["&&events"] = StringUtil.joinArray(arrayOf<String>("scAdd", "event105"), ",")
            "/remove_from_bag", "/remove_from_bopis_bag" -> newParams["&&events"] = "scRemove"
            "/product" -> newParams["&&events"] = "prodView"
            "/checkout" -> newParams["&&events"] = "scCheckout"
            "/checkout_confirmation" -> newParams["&&events"] = StringUtil.joinArray(arrayOf<String>("purchase", "event116", "event134"), ",")
            "/shopping_bag" -> newParams["&&events"] = StringUtil.joinArray(arrayOf<String>("event132", "event121", "event136"), ",")
        }

        return newParams
    }

    /**
     * Copies params and adds the Adobe context keys: route URL, region country and language,
     * viewport, search term, platform, opt-ins and referring route. It then drops every
     * ignore-listed key. A null route still gives the region and device keys.
     */
    private fun buildAdobeParams(route: Route?, params: Map<String, String?>): MutableMap<String, String?> {
        val newParams = HashMap(params)

        // route and internalSearchTerm are stored as null when there is no route; null values stay
        // in the map.
        newParams["route"] = if (route != null) route.analyticsSafeUrl else null
        val region = Region(dataObject).getSelectedRegion()
        newParams["eCommerceProperty"] = if (region != null) region.getCountryCode() else null
        newParams["pageCountry"] = if (region != null) region.getCountryCode() else null
        newParams["pageLanguage"] = if (region != null) region.getDashedUid() else null

        // Width and height are joined with an x, e.g. 1080 and 2340 give 1080x2340.
        val dimension = Resources.getSystem().displayMetrics
        newParams["viewportSize"] = "" + dimension.widthPixels + "x" + dimension.heightPixels
        newParams["internalSearchTerm"] = if (route != null) route.searchTerm else null
        newParams["platform"] = "android:app"
        // The location opt-in is always set; the mobile pay opt-in is set only when a region is
        // selected, because the GooglePayService check takes the region.
        newParams["opt_in_location"] = toYesNo(LocationService.getInstance().hasLocationPermission())
        if (region != null)
            newParams["opt_in_mobile_pay"] = toYesNo(GooglePayService.getInstance().isAndroidPayAvailable(region))

        // Walks the history newest first and takes the first entry with a different path: e.g.
        // history /home, /product, /product and route /product gives /home. If every entry shares
        // the path, referringRoute is null.
        if (route != null) {
            var referringRoute: Route? = null
            // The current route may already be in the history; skip entries with the same path.
            for (i in routeHistory.indices.reversed()) {
                val historyRoute = routeHistory[i]
                if (historyRoute.path == route.path) {
                    continue
                }
                referringRoute = historyRoute
                break
            }
            newParams["referringRoute"] = if (referringRoute != null) referringRoute.analyticsSafeUrl else null
        } else {
            // Without a route the newest history entry is the referrer, whatever its path.
            newParams["referringRoute"] = if (routeHistory.size > 0) routeHistory[routeHistory.size - 1].analyticsSafeUrl else null
        }

        // Keys on Config's ignore list are dropped from everything built so far, including the
        // route's own params. Keys that callers add after this call are not filtered.
        val adobeParams = HashMap<String, String?>()
        val ignoreList = Config.getInstance().getAnalyticsBlacklistedRouteParameters()
        for (key in newParams.keys) {
            if (!ignoreList.contains(key)) {
                adobeParams[key] = newParams[key]
            }
        }

        return adobeParams
    }

    /**
     * The route takes the place of the latest one in the route history; no screen is reported.
     */
    fun replaceRoute(route: Route) {
        // With an empty history this only records the route.
        if (routeHistory.isNotEmpty()) {
            routeHistory.removeAt(routeHistory.size - 1)
        }
        recordRoute(route)
    }

    /**
     * Going back to an earlier route reports it as a screen again and makes it the latest route.
     */
    fun trackPopRoute(route: Route) {
        // trackScreen records the route only when tracking is active, so the second recordRoute
        // keeps the history current even when it is not. When both run, the route is stored twice
        // in a row, and the same-path skip in buildAdobeParams passes over the duplicate.
        trackScreen(route)
        recordRoute(route)
    }

    /**
     * Drops the oldest entry when the list holds exactly 100, so the size stays at 100; e.g.
     * adding a route at size 100 removes index 0 first.
     */
    private fun recordRoute(route: Route) {
        if (routeHistory.size == 100) {
            // Remove first route.
            routeHistory.removeAt(0)
        }
        routeHistory.add(route)
    }

    /**
     * The OrderType with ordinal 2 reports ship; every other type reports its rawValue.
     */
    private fun getDeliveryType(orderType: OrderType): String {
        if (orderType.ordinal != 2) {
            return orderType.rawValue
        }
        return "ship"
    }

    /**
     * Product string for a single product outside an order, never marked out of stock.
     */
    private fun buildProductString(product: Product, sku: Sku?, qty: Int?, price: Currency?, type: OrderType?, route: Route): String {
        return buildProductItem(product, sku, qty, price, type, false, route)
    }

    /**
     * Builds one Adobe product entry, separated by semicolons: an empty category, an id of
     * <country>_<sku uid>, quantity, price, optional path events, then an optional eVar93 delivery
     * type. E.g. /add_to_bag, region US, sku S1, qty 2, price 19.99 and no type give
     * ";us_S1;2;19.99;event105=2".
     */
    private fun buildProductItem(product: Product, skuParam: Sku?, qty: Int?, price: Currency?, type: OrderType?, oos: Boolean, route: Route): String {
        var sku = skuParam
        // With no sku, the first sku from a filter whose regionCode is the product uid is used. If
        // none is found, the id ends in null.
        if (sku == null) {
            val filter = DataObjectFilter()
            filter.regionCode = product.uid
            sku = CollectionUtil.first(Sku(dataObject).findAll(filter))
        }

        val region = Region(dataObject).getSelectedRegion()
        val countryCode = if (region != null) region.getCountryCode() else null
        val skuUid = if (sku != null) sku.uid else null
        // String templates print null as null, so a missing region gives an id like null_S1.
        val productId = "${countryCode?.lowercase()}_$skuUid"
        val isGiftCard = product.getProductType() == ProductType.GIFT_CARD
        val quantity = if (qty != null) qty.toString() else "1"
        // Gift cards always send 0.00 as the price field, and their real amount goes out as
        // event116 on confirmation. A missing price is written as the text null.
        val priceValue = if (isGiftCard) "0.00" else if (price != null) price.copyString else "null"
        val item = ArrayList<String?>(Arrays.asList("", productId, quantity, priceValue))

        when (route.path) {

            "/checkout_confirmation" -> {
                val events = ArrayList<String?>()
                events.add("event134=$priceValue")

                if (isGiftCard) {
                    val giftCardPriceValue = if (price != null) price.copyString else "null"
                    events.add("event116=$giftCardPriceValue")
                }

                // Confirmation events share one field joined by a pipe, e.g. a gift card priced
                // 50.00 gives event134=0.00|event116=50.00.
                item.add(StringUtil.join(events, "|"))
            }

            "/shopping_bag" -> {
                item.add("event121=1")
                item.add("event132=$qty")
                // event136 carries the quantity only for an out-of-stock item: qty 3 out of stock
                // gives event121=1;event132=3;event136=3, and in stock it gives event136=0.
                item.add("event136=" + (if (!oos) "0" else qty))
            }

            "/add_to_bag", "/add_to_bopis_bag" -> {
                item.add("event105=$qty")
            }
        }

        // Only order items and bag commerce actions pass a type; screen views pass null and get no
        // eVar93.
        if (type != null) {
            item.add("eVar93=" + getDeliveryType(type))
        }

        return StringUtil.join(item, ";")
    }

    /**
     * Reports the outcome of an AuthAction as a Firebase network_action event and a local event
     * named after the action type and result. It adds error details, duration, payment flow and
     * the data object's errors, and makes no Adobe call.
     */
    fun trackNetworkAction(action: AuthAction, success: Boolean, error: AppError?, responseBody: String?) {
        if (started && isAnalyticsEnabled2) {
            val params = HashMap<String, String?>()

            val eventAction: String

            // The result picks the action suffix: e.g. actionName login gives net_login on
            // success, net_login_can when cancelled without error, and net_login_err or
            // net_login_con on errors. An error wins over success.
            if (error != null) {
                params["error_message"] = error.localizedMessage

                val domain = error.domain
                if (domain != null)
                    params["error_domain"] = domain

                params["error_code"] = error.errorCode
                params["error_request_url_path"] = error.httpRequestUrlPath
                val code = error.httpResponseCode
                if (code != null)
                    params["error_response_code"] = code.toString()

                if (error.shouldLogDebugInfo())
                    params["error_debug_info"] = error.debugInfo

                // Set the network result type
                if (error.errorCode === "no_internet") {
                    eventAction = "net_" + action.type.actionName + "_con"
                    params["network_action_result"] = "connection_error"
                } else {
                    eventAction = "net_" + action.type.actionName + "_err"
                    params["network_action_result"] = "error"
                }
            } else if (success) {
                eventAction = "net_" + action.type.actionName
                params["network_action_result"] = "success"
            } else {
                eventAction = "net_" + action.type.actionName + "_can"
                params["network_action_result"] = "cancelled"
            }

            // Runs after the block above, so error_code ends up as error.code turned into text in
            // place of errorCode, and error_message is set again.
            if (error != null) {
                params["error_code"] = "" + error.code
                params["error_message"] = error.localizedMessage
            }

            if (responseBody != null)
                params["network_action_detail"] = responseBody

            // Wall-clock time since the action was created, e.g. created at 1000 ms and now 1750
            // ms gives 750.
            val now = System.currentTimeMillis()
            val duration = now - action.created.time

            params["network_action_duration_ms"] = duration.toString()
            params["network_action_type"] = action.type.actionName

            // Only checkout finalize and Android Pay finalize actions carry a payment_flow.
            if (action is ShoppingBagCheckoutFinalizeAction) {
                params["payment_flow"] = action.paymentFlow
            } else if (action is AndroidPayFinalizeAction) {
                params["payment_flow"] = OrderPaymentFlow.ANDROID_PAY.value
            }

            // The data object keys are set for every result, not only for errors.
            params["error_data_object_type"] = action.dataObject.tableName
            params["error_data_object_uid"] = action.dataObject.uid

            // Each error state gets an indexed key, data_object_error_code_0,
            // data_object_error_code_1 and so on, in list order.
            if (action.dataObject.hasErrors()) {
                val errors = action.dataObject.getErrors()

                for (i in errors.indices) {
                    val state = errors[i]

                    params["data_object_error_code_$i"] = state.code
                }
            }

            // Firebase gets truncated values with null entries left out, while the local log below
            // gets the full params, including any response body.
            if (isFirebaseEnabled()) {
                val bundle = Bundle()
                val truncateParams = truncateValues(params)
                for (key in truncateParams.keys) {
                    if (key != null && truncateParams[key] != null)
                        bundle.putString(key, truncateParams[key])
                }

                firebaseAnalytics?.logEvent("network_action", bundle)
            }

            AppLogAnalyticsSystem.getInstance().logEvent(AnalyticsEvent(AnalyticsEventType.Event, eventAction, params), null)
        }
    }

    /**
     * Reports an AppError to Firebase as appError, to the local log through logError, and to Adobe
     * as the action error. It implements IKernelAnalyticsService, and init() registers the service
     * in KernelSingletons for kernel code.
     */
    override fun reportError(error: AppError) {
        if (started && isAnalyticsEnabled2) {
            val params = HashMap<String, String?>()
            params["error_message"] = error.localizedMessage

            val domain = error.domain
            if (domain != null)
                params["error_domain"] = domain

            params["error_code"] = error.errorCode
            params["error_request_url_path"] = error.httpRequestUrlPath
            // Stack frames are joined with "; ", and the invoking stack, when present, is joined
            // the same way.
            params["error_call_stack"] = CollectionUtil.join(error.stackTrace, "; ")
            val code = error.httpResponseCode
            if (code != null)
                params["error_response_code"] = code.toString()
            if (error.shouldLogDebugInfo())
                params["error_debug_info"] = error.debugInfo
            if (error.invokingCallStack != null)
                params["error_invoking_call_stack"] = CollectionUtil.join(error.invokingCallStack, "; ")

            // The keys are removed from params itself, so when Firebase is enabled the local log
            // and the Adobe action below go without the call stacks as well.
            if (isFirebaseEnabled()) {
                // Call stacks are not sent to Firebase
                params.remove("error_call_stack")
                params.remove("error_invoking_call_stack")

                val parameters = Bundle()
                val truncateParams = truncateValues(params)
                for (key in truncateParams.keys) {
                    parameters.putString(key, truncateParams[key])
                }

                firebaseAnalytics?.logEvent("appError", parameters)
            }

            AppLogAnalyticsSystem.getInstance().logError(error, AnalyticsEvent(AnalyticsEventType.Error, "appError", params))

            // Sent with no route, so referringRoute is the newest history entry, and subject to
            // the action allow list.
            trackAdobeAction(null, "error", params)
        }
    }

    /**
     * Sends an Adobe action with params passed through buildAdobeParams. A null allow list lets
     * every action through; a non-null one passes only the actions it contains.
     */
    private fun trackAdobeAction(route: Route?, action: String, params: Map<String, String?>) {
        // Only accept whitelisted actions, if a whitelist was specified.
        val actionAllowList = Config.getInstance().getAdobeActionAllowList()
        if (isAdobeEnabled() && (actionAllowList == null || actionAllowList.contains(action))) {
            MobileCore.trackAction(action, buildAdobeParams(route, params))
        }
    }

    /**
     * Entry point for route-based events other than screen views. Commerce paths go to
     * trackProductEvent or trackOrderEvent; share completions become Firebase share events; every
     * other path becomes a Firebase event named after the route, followed by a local event and an
     * Adobe action.
     */
    fun trackRoute(route: Route, global: Boolean) {
        val socialType = EventType.SOCIAL
        if (started && isAnalyticsEnabled2) {
            var eventType = EventType.UNKNOWN
            // The product, cart and checkout branches return early, so those routes skip the
            // generic events below and are not added to the history here.
            when (route.path) {
                "/add_product_sku_favorite", "/add_to_bag", "/add_to_bopis_bag", "/remove_from_bag", "/remove_from_bopis_bag", "/remove_product_sku_favorite" -> {
                    trackProductEvent(route)
                    return
                }
                "/product" -> {
                    // A product route without a sku tracks nothing.
                    if (route.sku != null)
                        trackProductEvent(route)
                    return
                }
                "/checkout" -> {
                    trackOrderEvent("checkout", route)
                    return
                }
                "/checkout_confirmation" -> {
                    trackOrderEvent("purchase", route)
                    return
                }
                "/share_completed" -> {
                    eventType = socialType
                }
                else -> {
                    // Only SOCIAL changes what is sent below; OTHER and UNKNOWN both take the
                    // generic branch.
                    if (!global) eventType = EventType.OTHER
                }
            }

            val eventName = getEventName(route)

            val params = buildAnalyticsParams(route)

            if (isFirebaseEnabled()) {

                // A share logs Firebase share with the three item fields plus the truncated
                // params; any other route logs an event named after the route, e.g. switch_store.
                if (eventType == socialType) {
                    val shareItemInfo = getShareItemInfo(route, params)

                    val parameters = Bundle()
                    parameters.putString("item_name", shareItemInfo[0])
                    parameters.putString("content_type", shareItemInfo[1])
                    parameters.putString("item_id", shareItemInfo[2])

                    val truncateParams = truncateValues(params)
                    for (key in truncateParams.keys) {
                        parameters.putString(key, truncateParams[key])
                    }

                    firebaseAnalytics?.logEvent("share", parameters)
                } else {

                    val parameters = Bundle()
                    val truncateParams = truncateValues(params)

                    for (key in truncateParams.keys) {
                        parameters.putString(key, truncateParams[key])
                    }

                    firebaseAnalytics?.logEvent(eventName, parameters)
                }
            }

            AppLogAnalyticsSystem.getInstance().logEvent(AnalyticsEvent(AnalyticsEventType.Event, eventName, params), route)

            trackAdobeAction(route, eventName, params)
        }
        // Runs even when tracking is off, so the history stays current for later referringRoute
        // values.
        recordRoute(route)
    }

    /**
     * Collects the unifiedId of each category found for the product through a filter whose
     * regionCode is the product uid. Empty ids are skipped and the rest joined with commas, e.g.
     * A, empty, B gives "A,B"; no usable id gives null.
     */
    private fun getCategoryIds(product: Product): String? {
        val filter = DataObjectFilter()
        filter.regionCode = product.uid
        val categories = ProductCategory(product).findAll<ProductCategory>(filter)

        var unifiedId: String?
        val unifiedIds = StringBuilder()

        for (category in categories) {
            unifiedId = category.unifiedId
            if (!TextUtils.isEmpty(unifiedId)) {
                if (unifiedIds.length > 0) {
                    unifiedIds.append(",")
                }
                unifiedIds.append(unifiedId)
            }
        }

        return if (unifiedIds.length == 0) null else unifiedIds.toString()
    }

    /**
     * A dynamic page with a title that resolves is named by that title as it stands; any other
     * path loses one leading slash, e.g. /shopping_bag gives shopping_bag and /a/b gives a/b.
     */
    private fun getEventName(route: Route): String {
        var eventName = route.path

        if ("/dynamic_page" == eventName) {
            val pageUid = route.page
            if (pageUid != null) {
                val title = DynamicPage.create(route.dataObject).get(pageUid).title
                if (title != null) {
                    return title
                }
            }
        }

        if (eventName.startsWith("/"))
            eventName = eventName.substring(1)

        return eventName
    }

    /**
     * Priority is sku, then product, then store, then home tile; with none set all three entries
     * stay empty strings. The name entry is null when params lacks its key.
     */
    private fun getShareItemInfo(route: Route, params: Map<String, String?>): Array<String?> {
        val shareInfo = arrayOf<String?>("", "", "")

        if (route.sku != null) {
            shareInfo[0] = params["product_name"]
            Sku(null)
            shareInfo[1] = "sku"
            shareInfo[2] = route.sku

        } else if (route.product != null) {
            shareInfo[0] = params["product_name"]
            Product(null)
            shareInfo[1] = "product"
            shareInfo[2] = route.product

        } else if (route.store != null) {
            shareInfo[0] = params["store_name"]
            Store(null)
            shareInfo[1] = "store"
            shareInfo[2] = route.store

        } else if (route.homeTile != null) {
            shareInfo[0] = params["home_tile_style"]
            HomeTile.create(null)
            shareInfo[1] = "home_tile"
            shareInfo[2] = route.homeTile
        }

        return shareInfo
    }

    /**
     * Passes every value through StringUtil.truncate with a limit of 100 and keeps only non-null
     * results, giving the non-null map that Bundle building uses. The input map is left unchanged.
     */
    private fun truncateValues(params: Map<String, String?>): HashMap<String, String> {
        val truncateParams = HashMap<String, String>()
        for (key in params.keys) {
            val truncateValue = StringUtil.truncate(params[key], 100)
            if (truncateValue != null) {
                truncateParams[key] = truncateValue
            }
        }

        return truncateParams
    }

    /**
     * Builds the shared parameter map for a route, adding readable fields for product, sku color
     * and size, price, category, color, size, store, home tile, impression, source view and
     * invoker whenever the route names them and the lookup succeeds. A null route gives an empty
     * map, and a failed lookup adds nothing.
     */
    private fun buildAnalyticsParams(route: Route?): MutableMap<String, String?> {
        if (route == null) return HashMap()

        // Starts from a copy of the route's own params, so keys set below overwrite route params
        // with the same name.
        val params = HashMap<String, String?>(route.params)

        val category: ProductCategory?

        val productUid = route.product
        val product = Product(route.dataObject).findByUid(productUid)
        if (product != null) {
            params["product_name"] = product.getName()
            val categories = getCategoryIds(product)

            if (categories != null) {
                params["product_product_category_unified_ids"] = categories
            }

            // Color and size come from the sku's uids for this product; a later route.productColor
            // overwrites product_color_name.
            if (route.sku != null) {
                val sku = Sku(route.dataObject).findByUid(route.sku)
                if (sku != null) {
                    val productColor = ProductColor(route.dataObject).findByUid(sku.getSkuUidForProduct(product))
                    if (productColor != null) {
                        params["product_color_name"] = productColor.getDisplayName()
                    }

                    val size = ProductSize(route.dataObject).findByUid(sku.getSizeUidForProduct(product))
                    if (size != null) {
                        params["size_name"] = size.getName()
                    }

                    // Gift cards report the amount carried by the route, e.g. 25 becomes "25.0";
                    // other products report the formatted sku list price.
                    if (product.getProductType() == ProductType.GIFT_CARD) {
                        val price = route.amount
                        if (price != null) {
                            params["price"] = price.toDouble().toString()
                        }
                    } else {
                        val price = sku.getListPrice()
                        if (price != null) {
                            params["price"] = price.formattedString
                        }
                    }
                }
            }
        }

        val productCategoryUid = route.productCategory
        category = if (productCategoryUid != null) ProductCategory(route.dataObject).findByUid(productCategoryUid) else null
        if (category != null) {
            params["product_category_unified_id"] = category.unifiedId
            params["product_category_name"] = category.name
        }

        val colorUid = route.productColor
        val productColor = ProductColor(route.dataObject).findByUid(colorUid)
        if (productColor != null) {
            params["product_color_name"] = productColor.getDisplayName()
        }

        val sizeUid = route.productSize
        val productSize = ProductSize(route.dataObject).findByUid(sizeUid)
        if (productSize != null) {
            params["product_size_name"] = productSize.getName()
        }

        val storeUid = route.store
        val store = Store(route.dataObject).findByUid(storeUid)
        if (store != null) {
            params["store_city"] = store.city
            params["store_country"] = store.countryCode
            params["store_name"] = store.storeName
            params["store_state"] = store.state
        }

        val homeTileUid = route.homeTile
        val homeTile = HomeTile.create(route.dataObject).findByUid(homeTileUid)
        if (homeTile != null) {
            val tileCategory = homeTile.category
            params["home_tile_category_name"] = if (tileCategory != null) tileCategory.name else null
            params["home_tile_category_uid"] = homeTile.link
            params["home_tile_gender_uid"] = homeTile.genderUid
            val style = homeTile.type2
            params["home_tile_style"] = if (style != null) style.toString() else null
            params["home_tile_subtitle"] = homeTile.altText
            params["home_tile_title"] = homeTile.categoryId
        }

        // impression_dwell_time is the candidate's timestamp as a long, or 0 when it is absent;
        // impression_tapped is the candidate's visible flag.
        val impressionCandidateUid = route.impressionCandidate
        val impressionCandidate = impressionCandidates.get(impressionCandidateUid)
        if (impressionCandidate != null) {
            val dwellTime = impressionCandidate.timestamp
            params["impression_dwell_time"] = (if (dwellTime != null) dwellTime.toLong() else 0L).toString()
            params["impression_route"] = impressionCandidate.uid
            params["impression_tapped"] = impressionCandidate.visible.toString()
        }

        // The parent path goes through getEventName on a bare route, so /home becomes home.
        val sourceView = route.parentRoutePath

        if (sourceView != null)
            params["source_view"] = getEventName(Route(sourceView, null))

        val invokerName = route.analyticsInvokerName
        if (!TextUtils.isEmpty(invokerName)) {
            params["analytics_invoker_name"] = invokerName
        }
        return params
    }

    /**
     * Reports a search with its term and result count to Firebase search, the local log and an
     * Adobe internalSearch action. Route params are not included, only the search keys and, for
     * Adobe, the buildAdobeParams output.
     */
    fun trackSearch(searchTerm: String, route: Route, totalResults: Int, fusionSearchId: String?) {
        if (started && isAnalyticsEnabled2) {
            getEventName(route)

            val params = HashMap<String, String?>()
            params["search_term"] = searchTerm
            params["search_result_count"] = "" + totalResults

            if (isFirebaseEnabled()) {
                val parameters = Bundle()
                parameters.putString("search_term", searchTerm)

                val truncateParams = truncateValues(params)
                for (key in truncateParams.keys) {
                    parameters.putString(key, truncateParams[key])
                }

                firebaseAnalytics?.logEvent("search", parameters)
            }

            AppLogAnalyticsSystem.getInstance().logEvent(AnalyticsEvent(AnalyticsEventType.Event, "search", params), route)

            // The allow list is matched against the route's event name, but the action is always
            // sent as internalSearch.
            val eventAllowList = Config.getInstance().getAdobeEventAllowList()

            // Only accept whitelisted states, if a whitelist was specified.
            if (isAdobeEnabled() && (eventAllowList == null || eventAllowList.contains(getEventName(route)))) {
                val adobeParams = buildAdobeParams(route, params)
                // These keys are added after buildAdobeParams, so the ignore list cannot remove
                // them.
                adobeParams["internalSearchTerm"] = searchTerm
                adobeParams["internalSearchResultCount"] = totalResults.toString()
                adobeParams["internalSearchResultType"] = "product|stores"
                adobeParams["fusionID"] = fusionSearchId

                MobileCore.trackAction("internalSearch", adobeParams)
            }
        }
    }

    /**
     * Reports the delivery tab the user picked, with the store uid and product count when given.
     * Firebase and Adobe receive it under the route's event name, and the local log entry is named
     * search.
     */
    fun trackDeliveryTypeSelected(selectedDeliveryType: SelectedDeliveryType, route: Route, store: Store?, productCount: Int?) {
        if (started && isAnalyticsEnabled2) {
            val eventName = getEventName(route)
            val params = HashMap<String, String?>()
            params["select_delivery_type_tab"] = selectedDeliveryType.value
            val storeUid = if (store != null) store.uid else null
            if (storeUid != null)
                params["store"] = storeUid
            if (productCount != null)
                params["product_count"] = productCount.toString()

            if (isFirebaseEnabled()) {
                val parameters = Bundle()
                val truncateParams = truncateValues(params)

                for (key in truncateParams.keys) {
                    parameters.putString(key, truncateParams[key])
                }

                firebaseAnalytics?.logEvent(eventName, parameters)
            }

            AppLogAnalyticsSystem.getInstance().logEvent(AnalyticsEvent(AnalyticsEventType.Event, "search", params), route)

            trackAdobeAction(route, eventName, params)
        }
    }

    /**
     * ProfileInfo updates set gender and email signup keys, and a primary ProfileAddress sets
     * city, state, country and zip keys, all as Crashlytics custom keys through setCustomKey2.
     */
    override fun onStatusChanged(status: DataObjectStatus) {
        if (status.dataObject is ProfileInfo) {
            val profile = status.dataObject as ProfileInfo

            if (started && isAnalyticsEnabled2) {
                val gender = profile.gender
                if (gender != null) {
                    setCustomKey2("\$Gender", gender.name)
                }

                setCustomKey2("email_signup", toYesNo(profile.isProductEmailSubscribed()))
            }

        } else if (status.dataObject is ProfileAddress) {

            // Only the primary address sets the location keys; this branch checks
            // isAnalyticsEnabled2 but not started.
            val primaryAddress = status.dataObject as ProfileAddress
            if (primaryAddress.isPrimaryAddress && isAnalyticsEnabled2) {
                setCustomKey2("\$City", primaryAddress.city)
                setCustomKey2("\$State", primaryAddress.state)
                setCustomKey2("\$Country", primaryAddress.countryCode)
                setCustomKey2("\$Zip", primaryAddress.postalCode)
            }

        }

    }

    /**
     * Sets logged_in to Y or N on every login status change and logs Firebase login with success 1
     * only when the status is logged in; a logout sends no event.
     */
    override fun onLoginStatusChanged(status: LoginStatus) {
        val isLoggedIn = status.loginType == LoginStatus.LoginType.loggedIn

        if (started && isAnalyticsEnabled2) {
            AuthAction(AuthAction.AuthActionType.Login, null, null, null).credentials

            setCustomKey2("logged_in", toYesNo(isLoggedIn))

            if (isLoggedIn && isFirebaseEnabled()) {
                val parameters = Bundle()
                parameters.putLong("success", 1L)

                firebaseAnalytics?.logEvent("login", parameters)
            }
        }
    }

    /**
     * Records message as a non-fatal IllegalStateException in Crashlytics, with no Firebase flag
     * check here.
     */
    fun logError(message: String) {
        if (started && isAnalyticsEnabled2) {
            FirebaseCrashlytics.getInstance().recordException(IllegalStateException(message))
        }
    }

    /**
     * Records an HTTP 500 from the shipping info call as a Crashlytics non-fatal: the response
     * body goes into the log and request details into custom keys before the exception is
     * recorded, so both appear on that report. Any throwable is caught and only logged.
     */
    fun logAddShippingInfoError(source: String, action: AuthAction, response: HttpRequest) {
        if (started && isAnalyticsEnabled2) {
            try {
                FirebaseCrashlytics.getInstance().log("/order/addshippinginfo HTTP 500 error response: " + response.responseString)

                // Only the parameter and header names are joined into the keys, not their values.
                val customKeys = CustomKeysAndValues.Builder()
                        .putString("addshippinginfo.source", source)
                        .putString("addshippinginfo.url", response.url.toString())
                        .putString("addshippinginfo.request_params", StringUtil.join(response.postParamNames, ","))
                        .putString("addshippinginfo.request_headers", StringUtil.join(response.requestHeaderNames, ","))
                        .putBoolean("addshippinginfo.has_model_context", action.dataObject.context != null)
                        .build()

                FirebaseCrashlytics.getInstance().setCustomKeys(customKeys)

                FirebaseCrashlytics.getInstance().recordException(IllegalStateException("/order/addshippinginfo HTTP 500 error encountered"))
            } catch (t: Throwable) {
                Logger.e("AnalyticsService", "logAddShippingInfoApiHttp500Error error", t)
            }

        }
    }

    /**
     * Builds a quoted message and records it as a Crashlytics non-fatal; e.g. operation getCart,
     * errorCode E1 and no text give "HTTP 406 when calling 'getCart', errorCode = 'E1'".
     */
    fun logHttp406Error(operation: String, errorCode: String?, text: String?) {
        if (started && isAnalyticsEnabled2) {
            try {
                val sb = StringBuilder()
                sb.append("HTTP 406 when calling '")
                sb.append(operation)
                if (errorCode != null) {
                    sb.append("', errorCode = '")
                    sb.append(errorCode)
                }
                if (text != null) {
                    sb.append("', description = '")
                    sb.append(text)
                }
                sb.append("'")
                FirebaseCrashlytics.getInstance().recordException(IllegalStateException(sb.toString()))
            } catch (t: Throwable) {
                Logger.e("AnalyticsService", "logEncryptedDatabaseError error", t)
            }

        }
    }

    /**
     * Reports only when an old email hash existed and the new email is empty or null. The message
     * carries oldEmailMd5.hashCode(), an Int derived from the hash string, not the string itself.
     */
    fun logEmailSetToNull(source: String, oldEmailMd5: String?, newEmail: String?) {
        if (started && isAnalyticsEnabled2 && !TextUtils.isEmpty(oldEmailMd5) && TextUtils.isEmpty(newEmail)) {
            FirebaseCrashlytics.getInstance().recordException(IllegalStateException("logProfileInfoEmailSetToNull: source = " + source + ", old email hash = " + oldEmailMd5.hashCode()))
        }
    }

    /**
     * Records a non-fatal whose message gives both times in epoch milliseconds, e.g.
     * "...ProfileInfo.timestamp = NULL, startTime = 5000" when no profile timestamp exists.
     */
    fun logProfileInfoMissing(profileTimestamp: Date?, startTime: Date) {
        if (started && isAnalyticsEnabled2) {
            val sb = StringBuilder()
            sb.append("ProfileInfo wasn't updated in ATGLogin.API.executeLogin(): ProfileInfo.timestamp = ")
            if (profileTimestamp == null) sb.append("NULL") else sb.append(profileTimestamp.time)
            sb.append(", startTime = ")
            sb.append(startTime.time)
            FirebaseCrashlytics.getInstance().recordException(IllegalStateException(sb.toString()))
        }
    }

    /**
     * Adds a line to the Crashlytics log, which is attached to the next crash or non-fatal report.
     */
    fun logCrashlyticsLog(message: String) {
        if (started && isAnalyticsEnabled2) {
            FirebaseCrashlytics.getInstance().log(message)
        }
    }

    /**
     * Needs only isAnalyticsEnabled2, not started. The flag flips before recording, so a report
     * that throws still counts as the one report.
     */
    fun logDatabaseError(error: Throwable) {
        if (isAnalyticsEnabled2) {
            // Only the first database error is reported.
            if (!exceptionReported.compareAndSet(false, true)) return

            try {
                FirebaseCrashlytics.getInstance().recordException(error)
            } catch (t: Throwable) {
                Logger.e("AnalyticsService", "logEncryptedDatabaseError error", t)
            }

        }
    }

    /**
     * Records a non-fatal Crashlytics report; a failure inside Crashlytics is caught and only
     * logged.
     */
    fun logUnexpectedError(error: Throwable) {
        if (started && isAnalyticsEnabled2) {
            try {
                FirebaseCrashlytics.getInstance().recordException(error)
            } catch (t: Throwable) {
                Logger.e("AnalyticsService", "logUnexpectedError error", t)
            }

        }
    }

    /**
     * Runs without the started or isAnalyticsEnabled2 checks. Firebase gets only a truncated
     * error_message under exception; the local log also gets error_code, which is e.toString(),
     * e.g. "java.io.IOException: timeout".
     */
    fun trackException(e: Exception) {
        val params = HashMap<String, String?>()
        params["error_code"] = e.toString()
        params["error_message"] = e.localizedMessage

        if (isFirebaseEnabled()) {
            val parameters = Bundle()
            parameters.putString(StringUtil.truncate("error_message", 100), StringUtil.truncate(e.localizedMessage, 100))

            firebaseAnalytics?.logEvent("exception", parameters)
        }

        AppLogAnalyticsSystem.getInstance().logEvent(AnalyticsEvent(AnalyticsEventType.Error, "exception", params), null)
    }

    /**
     * Writes a boolean Crashlytics key named by the service: true only for granted, false for
     * denied, restricted and undetermined.
     */
    fun setPermissionKey(permission: Permission, service: Service) {
        if (started && isAnalyticsEnabled2 && isFirebaseEnabled()) {
            FirebaseCrashlytics.getInstance().setCustomKey(service.serviceName, permission == Permission.granted)
        }
    }

    /**
     * Sends warning_code and an optional warning_message to Firebase as warning and to the local
     * log as an error-type warning event, with no Adobe call.
     */
    fun trackWarning(code: String, message: String?) {
        if (started && isAnalyticsEnabled2) {
            val params = HashMap<String, String?>()

            params["warning_code"] = code

            if (message != null) {
                params["warning_message"] = message
            }

            if (isFirebaseEnabled()) {
                val truncatedParams = truncateValues(params)

                val parameters = Bundle()
                for (key in truncatedParams.keys) {
                    parameters.putString(key, truncatedParams[key])
                }

                firebaseAnalytics?.logEvent("warning", parameters)
            }

            AppLogAnalyticsSystem.getInstance().logEvent(AnalyticsEvent(AnalyticsEventType.Error, "warning", params), null)
        }
    }

    /**
     * Writes one Crashlytics string key, with null stored as an empty string. Only the Firebase
     * flag is checked here, so callers must do the started and analytics checks.
     */
    fun setCustomKey2(key: String, value: String?) {
        if (isFirebaseEnabled()) {
            FirebaseCrashlytics.getInstance().setCustomKey(key, value ?: "")
        }
    }

    /**
     * Reports each error state to Firebase as error_state, to the local log as error and to Adobe
     * as the action error, each enriched with the current screen's analytics params when a route
     * is known. errors is unwrapped before any other check, so it must not be null. UI-namespace
     * states are deduplicated; other namespaces are reported every time.
     */
    fun logErrorStates(errors: List<ErrorState>?, dataObject: DataObject?, context: CallingContext?) {
        val errorStates = errors!!.toTypedArray()
        if (started && isAnalyticsEnabled2) {
            var activityRoute: Route? = null

            // Get current route
            if (context != null && (context.activity != null || context.fragment != null)) {
                // The activity's route is used; the fragment's route only when the activity gives
                // none.
                activityRoute = context.activity?.route
                if (activityRoute == null && context.fragment != null) {
                    activityRoute = context.fragment?.route
                }
            }

            for (state in errorStates) {

                if (state.namespace == "ui") {
                    // Each UI error is reported only once per region.
                    val uniqueTag = "${state.code}:::${state.field}:::${state.message}:::" +
                            "${if (dataObject == null) "" else dataObject.tableName}:::" +
                            "${if (dataObject == null) "" else dataObject.uid}:::" +
                            "${if (activityRoute != null) activityRoute.analyticsSafeUrl else ""}"
                    // Example key for code required, field email, message Missing, no data object
                    // and no route: "required:::email:::Missing:::::::::".
                    if (loggedUiErrorKeys.contains(uniqueTag)) {
                        continue
                    } else {
                        loggedUiErrorKeys.add(uniqueTag)
                    }
                }

                // Starting from buildAnalyticsParams means route keys such as product_name go with
                // the error, and the error keys below overwrite any with the same name.
                var params: MutableMap<String, String?> = HashMap()
                if (activityRoute != null) {
                    // If current route is defined, start from the parameters that are set during tracking the route
                    params = buildAnalyticsParams(activityRoute)
                }

                params["error_namespace"] = state.namespace
                params["error_code"] = state.code
                params["error_field"] = state.field
                params["error_message"] = state.message

                // Without a data object the error_data_object keys are left out, unlike
                // trackNetworkAction, which always sets them.
                if (dataObject != null) {
                    params["error_data_object_type"] = dataObject.tableName
                    params["error_data_object_uid"] = dataObject.uid
                }

                if (isFirebaseEnabled()) {
                    // Convert params map into a Bundle
                    val parameters = Bundle()

                    val truncatedParams = truncateValues(params)
                    for (key in truncatedParams.keys) {
                        if (truncatedParams[key] != null)
                            parameters.putString(key, truncatedParams[key])

                    }

                    firebaseAnalytics?.logEvent("error_state", parameters)
                }

                // Local analytics
                AppLogAnalyticsSystem.getInstance().logEvent(AnalyticsEvent(AnalyticsEventType.Error, "error", params), null)

                // Adobe Experience Platform
                trackAdobeAction(activityRoute, "error", params)
            }
        }
    }

    /**
     * Sends one sold_out event per out-of-stock item in the order to Firebase and the local log,
     * without truncation; in-stock items send nothing.
     */
    fun trackSoldOutItems(order: Order) {
        if (started && isAnalyticsEnabled2) {
            for (item in order.findAllItems()) {
                if (item.isOutOfStock) {
                    val isBopis = item.orderType == OrderType.Bopis
                    val params = HashMap<String, String?>()
                    params["cart_id"] = order.serverUid
                    params["sku"] = item.skuUid
                    params["channel"] = if (isBopis) "bopis" else "ship"
                    // The store number is added only for pickup items.
                    if (isBopis)
                        params["store"] = order.resolvePickupStoreNumber()

                    if (isFirebaseEnabled()) {
                        val parameters = Bundle()
                        for (key in params.keys) {
                            if (key != null && params[key] != null)
                                parameters.putString(key, params[key])
                        }

                        firebaseAnalytics?.logEvent("sold_out", parameters)
                    }

                    AppLogAnalyticsSystem.getInstance().logEvent(AnalyticsEvent(AnalyticsEventType.Event, "sold_out", params), null)
                }
            }
        }
    }

    private class Event {
        private class Adobe
    }

    class Info {
        private class Adobe
    }

    class WarningCode

    private class NetworkActionResult

    /**
     * Single-item counterpart of trackSoldOutItems under the name out_of_stock_from_shopping_bag.
     * A missing order leaves cart_id and store null, and null values are skipped for Firebase.
     */
    fun logOutOfStock(item: OrderItem) {
        if (started && isAnalyticsEnabled2) {
            val order = item.order
            val isBopis = (item.orderType == OrderType.Bopis)

            val params = HashMap<String, String?>()
            params.put("cart_id", if (order != null) order.serverUid else null)
            params.put("sku", item.skuUid)
            params.put("channel", if (isBopis) "bopis" else "ship")
            if (isBopis) params.put("store", if (order != null) order.resolvePickupStoreNumber() else null)

            if (isFirebaseEnabled()) {
                val parameters = Bundle()
                for (key in params.keys) {
                    if (key != null && params[key] != null)
                        parameters.putString(key, params[key])
                }

                firebaseAnalytics?.logEvent("out_of_stock_from_shopping_bag", parameters)
            }

            AppLogAnalyticsSystem.getInstance().logEvent(AnalyticsEvent(AnalyticsEventType.Event, "out_of_stock_from_shopping_bag", params), null)
        }
    }

    /**
     * Classifies generic routes in trackRoute, where only SOCIAL is ever compared against.
     */
    private enum class EventType {
        OTHER,
        SOCIAL,
        UNKNOWN
    }

    /**
     * Reports checkout or purchase for the route's order. Firebase gets begin_checkout for
     * checkout, and purchase with one bundle per item for purchase; the local log and the Adobe
     * commerce action get the route's analytics params under the route's event name; a purchase
     * also sets the checkout flag in Prefs.
     */
    private fun trackOrderEvent(eventName: String, route: Route) {
        val order: Order

        val orderUid = route.order
        // A null or empty order uid falls back to the current bag.
        order = if (orderUid != null && !TextUtils.isEmpty(orderUid)) {
            Order(route.dataObject).get(orderUid)
        } else Order(route.dataObject).currentBag

        val paymentMethodCode: String?
        if (eventName == "purchase") {
            // Flows with ordinal 0, 1 or 3 report their own value; any other flow reports the
            // GIFT_CARD short name when the order holds a gift card, else the CREDIT_CARD one.
            val ordinal = order.paymentFlow.ordinal
            if (ordinal != 0 && ordinal != 1 && ordinal != 3) {
                val paymentMethod: PaymentMethodType
                if (order.findGiftCards().size > 0) {
                    paymentMethod = PaymentMethodType.GIFT_CARD
                } else {
                    paymentMethod = PaymentMethodType.CREDIT_CARD
                }
                paymentMethodCode = paymentMethod.shortName
            } else {
                paymentMethodCode = order.paymentFlow.value
            }
        } else {
            paymentMethodCode = null
        }

        val orderAllItemsBundle = Bundle()
        val orderAllItemsParcelArray = ArrayList<Parcelable>()
        // Currency of the selected region, shared by the item bundles and the purchase bundle;
        // item bundles leave it out when it is null.
        val orderCurrencyCode = Region.getCurrencyCode(Region(dataObject).getSelectedRegion())
        for (item in order.findAllItems()) {
            val sku = item.sku
            val product = item.product
            if (sku == null || product == null) {
                // Items whose sku or product cannot be found are skipped.
                continue
            }
            val attributes = HashMap<String, String?>()
            val skuColor = ProductColor(null).findByUid(sku.getSkuUidForProduct(product))
            val skuColorName = if (skuColor != null) skuColor.getDisplayName() else null

            if (skuColorName != null) {
                attributes.put("product_color_name", skuColorName)
            }

            val unifiedIds = getCategoryIds(product)
            if (!TextUtils.isEmpty(unifiedIds)) {
                attributes.put("product_product_category_unified_ids", unifiedIds)
            }

            val skuSize = ProductSize(null).findByUid(sku.getSizeUidForProduct(product))
            val skuSizeName = if (skuSize != null) skuSize.getName() else null
            if (!TextUtils.isEmpty(skuSizeName)) {
                attributes.put("size_name", skuSizeName)
            }

            // out_of_stock is Y when the item is flagged or carries a network out_of_stock error.
            attributes.put("out_of_stock", toYesNo(item.isOutOfStock || item.hasError("network", "out_of_stock")))
            // Item bundles are built only for purchase with Firebase enabled, and order-level
            // fields such as order_id, coupon, shipping method and payment method are copied onto
            // every item.
            if ("purchase" == eventName && isFirebaseEnabled()) {
                val orderId = order.serverUid
                if (!TextUtils.isEmpty(orderId))
                    attributes.put("order_id", orderId)

                val couponCode = order.findCouponCode().getCode()
                if (!TextUtils.isEmpty(couponCode))
                    attributes.put("coupon_code", couponCode)

                val shippingTier = order.selectedShippingMethod?.shippingMethod
                val shippingTierName = if (shippingTier == null) null else shippingTier.name
                if (!TextUtils.isEmpty(shippingTierName))
                    attributes.put("shipping_method", shippingTierName)

                if (!TextUtils.isEmpty(paymentMethodCode))
                    attributes.put("payment_method", paymentMethodCode)

                val orderItemBundle = Bundle()

                val itemPrice: Currency?
                if (product.getProductType() == ProductType.GIFT_CARD) {
                    // Gift cards use the item's own price; other items use the sku sale price when
                    // isOnSale is true, otherwise the list price.
                    itemPrice = item.price
                } else {
                    val onSale = sku.isOnSale()
                    itemPrice = if (onSale != null && onSale) sku.getSalePrice() else sku.getListPrice()
                }
                if (itemPrice != null) orderItemBundle.putDouble("value", itemPrice.amount)
                if (orderCurrencyCode != null) orderItemBundle.putString("currency", orderCurrencyCode)
                orderItemBundle.putString("item_name", product.getName())
                orderItemBundle.putString("item_category", "sku")
                orderItemBundle.putLong("quantity", item.quantity.toLong())

                val itemCustomParams = truncateValues(attributes)
                for (key in itemCustomParams.keys) {
                    orderItemBundle.putString(key, itemCustomParams[key])
                }

                orderAllItemsParcelArray.add(orderItemBundle)
            }
        }

        val orderShippingFee = order.shippingPrice
        val selectedShippingMethod = order.selectedShippingMethod?.shippingMethod
        // Shipping tier and fee go onto the purchase-level bundle only when both a method and a
        // fee exist.
        if (selectedShippingMethod != null && orderShippingFee != null && isFirebaseEnabled()) {
            orderAllItemsBundle.putString("shipping_tier", selectedShippingMethod.name)
            orderAllItemsBundle.putDouble("shipping", orderShippingFee.amount)
        }

        // Tax is reported only when the first tax line has a name and currency code. The loop then
        // sums every line with a name, a positive amount and a non-empty currency code whose
        // lowercase name lacks the text of R.string.AnalyticsService_Tax; e.g. lines of 5.0 and
        // 0.0 give 5.0.
        val orderTax = CollectionUtil.first(order.findTaxes())
        if (orderTax != null && orderTax.name != null && orderTax.currencyCode != null) {
            var orderTotalSalesTax = 0.0
            val orderTaxes = order.findTaxes()
            for (i in 0 until orderTaxes.size) {
                val tax = orderTaxes[i]
                if (tax != null) {
                    val currency = tax.amount
                    if (currency != null) {
                        val amount = currency.amount
                        val name = orderTaxes[i].name
                        val currencyCode = tax.currencyCode

                        // VAT lines are left out of the total sales tax.
                        if (name != null && !(amount <= 0.0) && !TextUtils.isEmpty(currencyCode) && (orderTaxes.size <= 0 ||
                                        !name.lowercase().contains(Controller.getInstance().resources.getText(R.string.AnalyticsService_Tax)))) {
                            orderTotalSalesTax += amount
                        }
                    }
                }
            }

            if (isFirebaseEnabled()) {
                orderAllItemsBundle.putDouble("tax", orderTotalSalesTax)
            }
        }

        // value is the subtotal, or 0.0 when it is missing, and items carries the item bundles
        // built above.
        if (isFirebaseEnabled() && "purchase" == eventName) {
            val orderTotal = order.subtotalPrice
            orderAllItemsBundle.putDouble("value", if (orderTotal != null) orderTotal.amount else 0.0)
            orderAllItemsBundle.putString("currency", orderCurrencyCode)
            orderAllItemsBundle.putString("payment_type", order.paymentFlow.value)
            orderAllItemsBundle.putParcelableArray("items", orderAllItemsParcelArray.toTypedArray())

            firebaseAnalytics?.logEvent("purchase", orderAllItemsBundle)
        }

        // The same route params feed begin_checkout, the local event and the Adobe action.
        val orderAllItemsCommonParams = buildAnalyticsParams(route)
        if (isFirebaseEnabled() && eventName == "checkout") {
            val parameters = Bundle()
            val orderPrice = order.totalPrice
            // price is added only for a positive total, and item_count counts all items, including
            // those skipped above.
            if (orderPrice != null && orderPrice.amount > 0.0) {
                parameters.putDouble("price", orderPrice.amount)
            }

            parameters.putLong("item_count", order.findAllItems().size.toLong())

            val truncateParams = truncateValues(orderAllItemsCommonParams)
            for (key in truncateParams.keys) {
                parameters.putString(key, truncateParams[key])
            }

            firebaseAnalytics?.logEvent("begin_checkout", parameters)
        }
        // Local and Adobe events use the route's name, e.g. checkout_confirmation, not the
        // purchase label passed in.
        val eventNameCode = getEventName(route)
        AppLogAnalyticsSystem.getInstance().logEvent(AnalyticsEvent(AnalyticsEventType.Event, eventNameCode, orderAllItemsCommonParams), route)

        trackAdobeCommerceAction(route, eventNameCode, order, orderAllItemsCommonParams)

        // Reached only through trackRoute after its started and analytics checks, and set whatever
        // the sink flags are.
        if (eventName == "purchase") {
            Prefs.getInstance().setCheckoutEvent(true)
        }
    }

    class Adobe {
        private class ContextData

        private class Variables

        class Event
    }

    /**
     * Deep link outcome, where failure can carry a reason.
     */
    internal enum class DeepLinkEventType {
        success,
        failure;

        private var mReason: String? = null

        companion object {
            /**
             * Stores the reason on the failure constant itself and returns that constant.
             */
            @JvmStatic
            fun failureWithReason(mReason: String): DeepLinkEventType {
                val failure = DeepLinkEventType.failure
                failure.mReason = mReason
                return failure
            }
        }
    }

    /**
     * setPermissionKey turns only granted into true.
     */
    enum class Permission {
        denied,
        granted,
        restricted,
        undetermined
    }

    /**
     * serviceName is the Crashlytics key written by setPermissionKey, e.g. mobilePay writes
     * mobile_pay.
     */
    enum class Service(private val mServiceName: String) {
        calendar("calendar"),
        camera("camera"),
        location("location"),
        mobilePay("mobile_pay"),
        pushNotifications("push_notifications");

        val serviceName: String
            get() = mServiceName
    }

    /**
     * value is sent as select_delivery_type_tab by trackDeliveryTypeSelected.
     */
    enum class SelectedDeliveryType(private val mValue: String) {
        ship("ship"),
        pickup("pickup");

        val value: String
            get() = mValue
    }

    /**
     * Sends an Adobe commerce action. Order routes describe the whole cart through addOrderParams,
     * and cart add or remove routes describe one product with its delivery type; both then get
     * &&events and the region currency code.
     */
    private fun trackAdobeCommerceAction(route: Route, action: String, order: Order?, params: Map<String, String?>) {
        val bopisType = OrderType.Bopis
        val defaultType = OrderType.Default

        // Only accept whitelisted actions, if a whitelist was specified.
        val actionAllowList = Config.getInstance().getAdobeActionAllowList()
        if (isAdobeEnabled() && (actionAllowList == null || actionAllowList.contains(action))) {
            var adobeParams = buildAdobeParams(route, params)

            val productUid = route.product
            val skuUid = route.sku
            val sku = Sku(dataObject).findByUid(skuUid)
            val product = Product(dataObject).findByUid(productUid)

            // A non-null order always takes this branch, whatever the route's product or sku.
            if (order != null) {
                adobeParams = addOrderParams(order, adobeParams, route)
            } else if (productUid != null && skuUid != null && sku != null && product != null) {
                // Without an order, &&products is set only for cart add and remove paths; product
                // views and favorites send none here.
                when (route.path) {
                    "/add_to_bag", "/remove_from_bag" -> {
                        adobeParams["productDeliveryType"] = getDeliveryType(defaultType)
                        adobeParams["&&products"] = buildProductString(product, sku, route.quantity, sku.getEffectivePrice(), defaultType, route)
                    }
                    "/add_to_bopis_bag", "/remove_from_bopis_bag" -> {
                        adobeParams["productDeliveryType"] = getDeliveryType(bopisType)
                        adobeParams["&&products"] = buildProductString(product, sku, route.quantity, sku.getEffectivePrice(), bopisType, route)
                    }
                }
            }

            // &&events and currency_code are added after the ignore-list filter, so they are
            // always sent.
            adobeParams = addEventsParam(route, adobeParams)
            val currencyCode = Region.getCurrencyCode(Region(dataObject).getSelectedRegion())
            if (currencyCode != null) {
                adobeParams["currency_code"] = currencyCode
            }

            MobileCore.trackAction(action, adobeParams)
        }
    }

    private class EventNameComponent

    /**
     * Handles product views, favorites and cart adds or removes. Firebase gets an event named
     * after the route, or add_to_cart events with price and item fields, then the local log and an
     * Adobe commerce action follow. An empty or null product uid tracks nothing.
     */
    private fun trackProductEvent(route: Route) {
        val productUid = route.product
        if (!TextUtils.isEmpty(productUid)) {
            val skuUid = route.sku
            val sku = Sku(null).findByUid(skuUid)
            val product = Product(null).findByUid(productUid)
            val productName = if (product != null && StringUtil.isNotEmpty(product.getName())) product.getName() else "null"
            // -1.0 marks an unknown price: a gift card route without an amount, or a sku without a
            // positive list price.
            var retailPrice = -1.0
            if (product != null && product.getProductType() == ProductType.GIFT_CARD) {
                val amount = route.amount
                if (amount != null) {
                    retailPrice = amount.toDouble()
                }
            } else {
                val listPrice = if (sku != null) sku.getListPrice() else null
                if (listPrice != null && listPrice.amount > 0.0) {
                    retailPrice = listPrice.amount
                }
            }

            // A route without a quantity counts as one unit.
            val quantity = route.quantity ?: 1
            val params = buildAnalyticsParams(route)
            val eventName = getEventName(route)

            if (isFirebaseEnabled()) {
                when (route.path) {
                    "/add_product_sku_favorite", "/product", "/remove_from_bag", "/remove_from_bopis_bag", "/remove_product_sku_favorite" -> {
                        if (isFirebaseEnabled()) {
                            val parameters = Bundle()
                            val truncateParams = truncateValues(params)

                            for (key in truncateParams.keys) {
                                parameters.putString(key, truncateParams[key])
                            }

                            firebaseAnalytics?.logEvent(eventName, parameters)
                        }
                    }

                    "/add_to_bag", "/add_to_bopis_bag" -> {
                        // value is the unit retailPrice, and the same bundle is sent quantity
                        // times, e.g. quantity 3 gives three identical add_to_cart events.
                        if (isFirebaseEnabled()) {
                            val parametersCartEvent = Bundle()
                            parametersCartEvent.putDouble("value", retailPrice)
                            parametersCartEvent.putString("currency", Region.getCurrencyCode(Region(dataObject).getSelectedRegion()))
                            parametersCartEvent.putString("item_name", productName)
                            parametersCartEvent.putString("item_category", "product")
                            parametersCartEvent.putString("item_id", productUid)

                            val truncateParams = truncateValues(params)
                            for (key in truncateParams.keys) {
                                parametersCartEvent.putString(key, truncateParams[key])
                            }

                            // One add_to_cart event per unit added
                            for (index in 0 until quantity) {
                                firebaseAnalytics?.logEvent("add_to_cart", parametersCartEvent)
                            }
                        }
                    }

                    else -> Logger.e(this, "Unrecognized path for commerce event: " + route.path)
                }
            }

            AppLogAnalyticsSystem.getInstance().logEvent(AnalyticsEvent(AnalyticsEventType.Event, eventName, params), route)

            // No order is passed, so the Adobe action describes the single product from the route.
            trackAdobeCommerceAction(route, eventName, null, params)
        }
    }

    /**
     * Y or N flag format used for Crashlytics keys and Adobe params.
     */
    private fun toYesNo(`val`: Boolean): String {
        return if (`val`) "Y" else "N"
    }
}
