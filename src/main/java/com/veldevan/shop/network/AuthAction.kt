package com.veldevan.shop.network

import android.os.Handler
import android.os.Looper
import com.veldevan.kernel.AppError
import com.veldevan.kernel.Logger
import com.veldevan.shop.model.AuthActionStatus
import com.veldevan.shop.model.DataObject
import com.veldevan.shop.model.Region
import com.veldevan.shop.profiler.AuthActionEvent
import com.veldevan.shop.profiler.AuthActionProfiler
import com.veldevan.shop.service.AnalyticsService
import com.veldevan.shop.service.DebugService
import com.veldevan.shop.service.ProfilerService
import com.veldevan.shop.util.CallingContext
import java.lang.ref.WeakReference
import java.util.Date

/**
 * Log tag.
 */
private val TAG: String = AuthAction::class.java.simpleName

/**
 * A network action that is handed to an [Authority] and concluded with a
 * success or a failure, notifying its listener or, if it has none, its parent action.
 */
open class AuthAction : Runnable {

    /**
     * Fixed at construction; the child-action constructors copy it, so every child of this action
     * shares its type.
     */
    val type: AuthActionType
    private var parent: AuthAction? = null
    val listener: Callback?
    val created: Date
    /**
     * Captured once here so that failWithError can show where the action was created, not where it
     * failed.
     */
    private val creationStack: Array<StackTraceElement>
    private var profilerEvent: AuthActionEvent? = null
    var isRetried = false
    val canBeThrottled: Boolean
    val dataObject: DataObject
    val callingContext: CallingContext
    /**
     * Null until an authority is passed in or first looked up. Because it is weak, the authority
     * may be collected, and the getter then looks it up again.
     */
    private var authorityReference: WeakReference<Authority?>? = null
    /**
     * Guards conclude(). Once set, later conclude() calls only log and never notify anyone again.
     */
    private var concluded = false

    /**
     * Gets the call stack when conclude was invoked
     */
    var concludeStack: Array<StackTraceElement>? = null
        private set
    private var cancelled = false
    /**
     * Fixed at construction. It decides whether the listener is called through the handler or
     * directly on the concluding thread.
     */
    private val onMainThread: Boolean
    /**
     * Non-null only when onMainThread is true.
     */
    private val handler: Handler?

    /**
     * Represents a network action that will be queued up.
     *
     * @param type           The type of the action.
     * @param dataObject     The data object this action is working with.
     * @param callingContext The calling context around the object.
     * @param authority      The authority this should be queued up with. If null, the
     * authority will be looked up from the network when first needed.
     * @param parent         The parent authAction, if this is being run in direct response
     * to another action.
     * @param canBeThrottled If only one action of this type should be in flight at a time.
     * @param emitProfilerEvent Whether the profiler should be requested for this action.
     * @param listener       A callback to notify on completion.
     */
    constructor(
            type: AuthActionType,
            dataObject: DataObject?,
            callingContext: CallingContext?,
            authority: Authority?,
            parent: AuthAction?,
            canBeThrottled: Boolean,
            emitProfilerEvent: Boolean,
            listener: Callback?
    ) {
        this.type = type
        this.canBeThrottled = canBeThrottled
        // A null data object is replaced by Region(null), so dataObject is never null for
        // getDataObject and isCached.
        this.dataObject = if (dataObject != null) dataObject else Region(null)
        // A null calling context is likewise replaced by an empty CallingContext, so
        // getCallingContext never returns null.
        this.callingContext = if (callingContext != null) callingContext else CallingContext()
        // A null authority leaves the reference null, and the authority getter resolves it through
        // Network on first use.
        if (authority != null) {
            this.authorityReference = WeakReference(authority)
        }
        this.parent = parent
        this.listener = listener
        created = Date()
        // Includes this constructor's own frames. It is later attached to errors by failWithError.
        creationStack = Thread.currentThread().stackTrace
        if (emitProfilerEvent) {
            ProfilerService.instance.findProfiler(AuthActionProfiler::class.java)
        }

        // determine whether or not we're on the main thread, but if a debug callback
        // is set override that decision because that implies we're in unit test mode
        onMainThread = Thread.currentThread() == Looper.getMainLooper().thread && !DebugService.isUnitTest

        // The no-argument Handler binds to the current thread's looper. This only runs on the main
        // thread, so posted conclusions run on the main looper.
        handler = if (onMainThread) Handler() else null
    }

    /**
     * Represents a network action that will be queued up.
     *
     * @param type           The type of the action.
     * @param dataObject     The data object this action is working with.
     * @param callingContext The calling context around the object.
     * @param authority      The authority this should be queued up with.
     * @param parent         The parent authAction
     * @param listener       A callback to notify on completion.
     */
    constructor(type: AuthActionType, dataObject: DataObject?, callingContext: CallingContext?, authority: Authority?, parent: AuthAction?, listener: Callback?) : this(
            type,
            dataObject,
            callingContext,
            authority,
            parent,
            false,
            true,
            listener
    )

    /**
     * Represents a network action that will be queued up in response to a parent action,
     * sharing its data object, calling context, authority and throttling.
     *
     * @param type     The type of the action.
     * @param parent   The parent authAction
     * @param listener A callback to notify on completion.
     */
    constructor(type: AuthActionType, parent: AuthAction, listener: Callback?) : this(
            type,
            parent.dataObject,
            parent.callingContext,
            parent.authority,
            parent,
            parent.canBeThrottled,
            true,
            listener
    )

    /**
     * Represents a network action of the same type as its parent action,
     * sharing its data object, calling context, authority and throttling.
     *
     * @param parent   The parent authAction
     * @param listener A callback to notify on completion.
     */
    constructor(parent: AuthAction, listener: Callback?) : this(
            parent.type,
            parent.dataObject,
            parent.callingContext,
            parent.authority,
            parent,
            parent.canBeThrottled,
            true,
            listener
    )

    /**
     * Represents a network action that will be queued up.
     *
     * @param type           The type of the action.
     * @param dataObject     The data object this action is working with.
     * @param callingContext The calling context around the object
     * @param listener       A callback to notify on completion.
     */
    constructor(type: AuthActionType, dataObject: DataObject?, callingContext: CallingContext?, listener: Callback?) : this(
            type,
            dataObject,
            callingContext,
            null,
            null,
            false,
            true,
            listener
    )

    /**
     * Represents a network action that will be queued up.
     *
     * @param type           The type of the action.
     * @param dataObject     The data object this action is working with.
     * @param callingContext The calling context around the object
     * @param canBeThrottled If only one action of this type should be in flight at a time.
     * @param listener       A callback to notify on completion.
     */
    constructor(type: AuthActionType, dataObject: DataObject?, callingContext: CallingContext?, canBeThrottled: Boolean, listener: Callback?) : this(
            type,
            dataObject,
            callingContext,
            null,
            null,
            canBeThrottled,
            true,
            listener
    )

    /**
     * Represents a silent network action that will be queued up.
     *
     * @param type The type of the action.
     */
    constructor(type: AuthActionType?) : this(type!!, null, null, null, null, false, false, null)

    /**
     * Represents a silent network action that will be queued up.
     *
     * @param type           The type of the action.
     * @param callingContext The calling context around the action.
     */
    constructor(type: AuthActionType, callingContext: CallingContext?) : this(type, null, callingContext, null, null, false, false, null)

    /**
     * @return true if the authority reports this action as running.
     */
    val isQueued: Boolean
        get() = authority.isActionRunning(this)

    /**
     * Marks this action as cancelled.
     */
    fun cancel() {
        // This only sets the flag. It neither concludes the action nor notifies the listener, so
        // processing code has to check isCancelled itself.
        cancelled = true
    }

    var isRetriedOnce: Boolean
        get() = isRetried
        set(value) { isRetried = value }

    /**
     * Nothing in the app asks for 401/403 answers to be left alone, so they always reset the session.
     */
    open val isAuthFailureIgnored: Boolean
        get() = false

    /**
     * Allow this action to mark itself as having succeeded and notify
     * any listeners.
     */
    fun succeed() {
        conclude(true, null, null)
    }

    /**
     * Mark this action as successful
     *
     * @param message This is additional information to include in the logging
     */
    fun succeedWithMessage(message: String?) {
        // The message goes to recordResult, analytics and the profiler, but not to the listener.
        conclude(true, null, message)
    }

    /**
     * Allow this action to mark itself as having failed and notify
     * any listeners.
     */
    fun fail() {
        conclude(false, null, null)
    }

    fun fail(error: AppError) = failWithError(error)

    /**
     * Allow this action to mark itself as concluded.
     */
    fun conclude(success: Boolean, error: AppError?, message: String?) {
        // A repeat conclusion is logged together with the first concluding stack and otherwise
        // ignored, so listeners hear about an action at most once.
        if (concluded) {
            Logger.e(TAG, "Tried to conclude an action more than once: $this " +
                    "Concluding stack: ${concludeStack?.let { Logger.formatCallStack(it).trim() }}")
        } else {
            // This is set before anyone is notified, so a listener or parent that concludes this
            // action again re-entrantly only hits the log.
            concluded = true
            // Kept so a later duplicate conclude() can report where the first one came from.
            concludeStack = Thread.currentThread().stackTrace

            // Notify any services of success.
            authority.recordResult(this, success, error, message)
            // A plain fail() with no error is not tracked. Successes, and failures that carry an
            // error, are.
            if (success || error != null) {
                AnalyticsService.getInstance().trackNetworkAction(this, success, error, message)
            }

            // Notify the listener of the result of this call.
            if (listener != null) {
                // On the main thread the listener runs on a later looper pass, after conclude()
                // returns and after notifyStatus below. Off the main thread it runs inline on the
                // concluding thread.
                if (onMainThread) {
                    handler?.post { deliverConclusion(this, success, error, message) }
                } else {
                    profilerEvent?.conclude(success, error, message)
                    listener!!.onConcluded(this, success, error)
                }
            } else {
                // With no listener, the result is handed up to the parent. The parent's own
                // concluded flag stops it being notified twice.
                profilerEvent?.conclude(success, error, message)
                parent?.conclude(success, error, message)
            }
            // Sent after the listener and the parent on the inline path, but before a posted
            // listener runs.
            AuthActionStatus.notifyStatus(AuthActionStatus(this, success, error))
        }
    }

    /**
     * Queues this action with its authority.
     */
    fun execute() = authority.enqueueAction(this, false)

    /**
     * requeue the item upon request
     */
    fun requeue() {
        // In unit tests requeueing does nothing, so the action stays where it is.
        if (!DebugService.isUnitTest) authority.enqueueAction(this, true)
    }

    /**
     * Mark the action as contextually failed.
     *
     * @param error The error that caused the issue.
     */
    fun failWithError(error: AppError) {
        // The error carries the stack from where this action was constructed, not from where it
        // failed.
        error.invokingCallStack = creationStack
        conclude(false, error, null)
    }

    /**
     * Gets the authority for this action, looking it up again if the reference was lost.
     */
    val authority: Authority
        get() {
            // Either no authority was given, or the weak reference was cleared; both cases fall
            // through to a fresh lookup.
            var value = authorityReference?.get()
            if (value == null) {
                // This replaces the reference, so later calls reuse the looked-up authority while
                // it is still reachable.
                authorityReference = WeakReference(Network.getInstance().getAuthorityFor(this))
                value = authorityReference?.get()
            }
            // Throws NullPointerException if the lookup yields no authority. Every getter that
            // reads authority inherits this.
            return value!!
        }

    val credentials: AuthCredentials
        get() = authority.getCredentials(this)

    val sessionKey: String
        get() = authority.getErrorMessage(this)
    val errorKey: String get() = sessionKey
    val errorMessage: String get() = sessionKey
    val tag: String get() = sessionKey

    val payload: String
        get() = authority.getActionKey(this)

    /**
     * Checks if the local database holds a cached entry for this authAction.
     *
     * @return True if a cached entry exists. False otherwise.
     */
    val isCached: Boolean
        get() {
            // Evaluated only for its lookup, so a missing authority throws here before the cache
            // is read.
            authority
            val context = dataObject.context
            // With no context on the data object, the action is reported as not cached.
            return if (context != null) {
                val cache = context.localDB?.prefs?.getLastSuccessDate(this)
                cache != null
            } else {
                false
            }
        }

    /**
     * If this action has failed, retrieve the error.
     *
     * @return Null if no error, else the error.
     */
    val error: AppError?
        get() {
            // With no recorded call result, the error is null, the same as for a successful call.
            val result = authority.getCallResult(this)
            return if (null != result) result.error else null
        }

    val isSuccessful: Boolean
        get() = authority.requiresLogin(this)

    val isExpired: Boolean
        get() = authority.isLoginComplete(this)

    /**
     * Process this authAction. This will call the authority to start
     * handling the action.
     */
    override fun run() {
        // The Runnable entry point. It resolves the authority at run time, not at queue time.
        authority.processAction(this)
    }

    /**
     * This is activity this call was initiated in response to.
     *
     * @return The AuthAction or null if none.
     */
    fun getParent(): AuthAction? {
        return parent
    }

    val isCancelled: Boolean
        get() = cancelled

    /**
     * Resolves the authority, so logging an action can trigger the authority lookup. The
     * duplicate-conclude log relies on this.
     */
    override fun toString(): String {
        return type.toString() + ": " + authority.toString()
    }

    val isConcluded: Boolean
        get() = concluded
    val isFinished: Boolean get() = concluded

    fun isDispatched(): Boolean {
        return authority.isThrottled(this)
    }

    val isSilent: Boolean
        get() = callingContext.hasContext()

    /**
     * Called at most once per action, because conclude() ignores repeats. When the action was
     * created on the main thread, the call arrives on the main looper.
     */
    fun interface Callback {
        /**
         * Signal that the authAction has been concluded.
         *
         * @param action     The action that has been concluded,
         * useful when listening for multiple calls.
         * @param successful True if the call was successful, otherwise false.
         * @param error      If this call failed, an description of the error
         * will be returned.
         */
        fun onConcluded(action: AuthAction, successful: Boolean, error: AppError?)
    }

    /**
     * The different types of actions.
     */
    enum class AuthActionType(val actionName: String) {
        /**
         * Android Pay Sync
         */
        AndroidPayCheckoutSync("android_pay_checkout_sync"),
        ApplePayCheckoutSync("apple_pay_checkout_sync"),

        /**
         * Apple wallet generate gift card pass
         */
        AppleWalletGiftCardPass("apple_wallet_gift_card_pass"),
        /**
         * Log Awin Conversion
         */
        AwinConversion("awin_conversion"),
        /**
         * Sync back in stock subscription
         */
        BackInStockSubscriptionSync("back_in_stock_subscription_sync"),
        Bookings("bookings"),
        BookingGuests("booking_guests"),

        /**
         * Fetches bopis inventory.
         */
        BopisInventory("bopis_inventory"),

        /**
         * Fetches bopis pending orders.
         */
        BopisPendingOrders("bopis_pending_orders"),

        /**
         * Braintree add nonce
         */
        BraintreeAddNonce("braintree_add_nonce"),
        BraintreeClientId("braintree_client_id"),

        /**
         * Bra Quiz Recommendations
         */
        BraQuizRecommendations("bra_quiz_recommendations"),

        /**
         * Lookup addresses using Canada Post
         */
        CanadaPostAddressLookup("canada_post_address_lookup"),

        /**
         * Retrieve address using Canada Post
         */
        CanadaPostAddressRetrieve("canada_post_address_retrieve"),
        CancelRetailTransaction("cancel_retail_transaction"),
        CancelBooking("cancel_booking"),
        ChangeEmail("change_email"),
        ChangePassword("change_password"),
        CloseRegister("close_register"),

        /**
         * My Closet Items
         */
        ClosetItems("closet_items"),
        CmsContentUpdate("cms_content_update"),
        CognitoLogout("cognito_logout"),
        CreateAccount("create_account"),
        CreateGuest("create_guest"),
        SyncGuestAddress("sync_guest_address"),
        CreateRetailTransaction("create_retail_transaction"),

        /**
         * Checks if the db is up to date.
         */
        DbUpdate("db_update"),

        /**
         * Sync Discount codes
         */
        DiscountSync("discount_sync"),
        EducatorProfileLookup("educator_profile_lookup"),

        /**
         * Email Signup Sync
         */
        EmailSignupSync("email_signup_sync"),
        EReceiptSync("e_receipt_sync"),
        EstimatedDeliveryDate("estimated_delivery_date"),
        ForgotPassword("forgot_password"),

        /**
         * For You Recommendation
         */
        ForYouRecommendation("for_you_recommendation"),
        GetAvailablePrinters("get_available_printers"),
        GetCart("get_cart"),
        GetMPosDiscounts("get_mpos_discounts"),
        GetPosConfig("get_pos_config"),
        GetRegisterAndStoreStatus("get_register_and_store_status"),
        GiftCardBalance("gift_card_balance"),
        GetGuestById("get_guest_by_id"),
        GuestLookup("guest_lookup"),
        GuestbookGenderPreferences("guestbook_gender_preferences"),

        /**
         * Guestbook Guest Closet
         */
        GuestbookGuestCloset("guestbook_guest_closet"),
        GuestbookGuestList("guestbook_guest_list"),
        GuestbookGuestTypes("guestbook_guest_types"),
        GuestbookGuestSync("guestbook_guest_sync"),
        GuestbookInterestCategories("guestbook_interest_categories"),
        GuestbookInterests("guestbook_interests"),
        GuestProfileDetails("guest_profile_details"),

        /**
         * Request new hemming sticker id
         */
        HemmingStickerId("hemming_sticker_id"),
        HemmingCreateTransition("hemming_create_transition"),
        HemmingCreateWorkOrder("hemming_create_work_order"),
        HemmingFetchWorkOrder("hemming_fetch_work_order"),
        HemmingUpdateWorkOrder("hemming_update_work_order"),
        HubFeed("hub_feed"),
        IdvsLoyaltyVerification("idvs_loyalty_verification"),
        InspiredByYouRecommendations("inspired_by_you_recommendations"),
        ItemToItemsRecommendation("item_to_items_recommendation"),
        ItemToItemsRecommendationV2("item_to_items_recommendation_v2"),
        KlarnaPayment("klarna_payment"),
        KlarnaToken("klarna_token"),
        LogEvent("log_event"),
        Login("login"),
        Logout("logout"),
        LookupTransaction("lookup_transaction"),
        MPosCheckoutFinalize("m_pos_checkout_finalize"),
        MPosCreateGuestProfile("m_pos_create_guest_profile"),
        MPosCredentialCheck("m_pos_credential_check"),
        MPosDiscountTransaction("m_pos_discount_transaction"),
        MPosGetReasonCodes("m_pos_get_reason_codes"),
        MPosGiftCardActivate("m_pos_gift_card_activate"),
        MPosGiftCardBalance("m_pos_gift_card_balance"),
        MPosGiftCardIncrement("m_pos_gift_card_increment"),
        MPosGiftCardRedeem("m_pos_gift_card_redeem"),
        MPosGuestLookup("m_pos_guest_lookup"),
        MPosGuestProfileDetails("m_pos_guest_profile_details"),
        MPosItemDescriptionFromSkuId("m_pos_item_description_from_sku_id"),
        MPosLookupTransactionDetails("m_pos_lookup_transaction_details"),
        MPosReturnBagSync("m_pos_return_bag_sync"),
        MPosReturnFinalize("m_pos_return_finalize"),
        MPosShoppingBagSync("m_pos_ShoppingBagSync"),
        MPosTransactionLookup("m_pos_transaction_lookup"),
        MPosUpdateGuestProfile("m_pos_update_guest_profile"),
        MPosVoidGiftCard("m_pos_void_gift_card"),
        NearbyStoresInventory("nearby_stores_inventory"),

        /**
         * New For You Recommendation
         */
        NewForYouRecommendation("new_for_you_recommendation"),
        NotificationRelationshipUpdate("notification_relationship_update"),
        NotificationTargetRegister("notification_target_register"),
        NotificationTargetUpdate("notification_target_update"),
        OpenRegister("open_register"),
        OrderDetails("order_details"),
        OrderHistorySync("order_history_sync"),
        OrderShipmentTracking("order_shipment_tracking"),
        PayPalInitiate("paypal_initiate"),

        /**
         * PCDP Recommendation
         */
        PcdpRecommendation("pcdp_recommendation"),
        PersonalizationGenerateDelivery("personalization_generate_delivery"),
        PersonalizationProfileCreateOrUpdate("personalization_profile_create_or_update"),
        PersonalizationProfileDelete("personalization_profile_delete"),
        PersonalizationProfileGet("personalization_profile_get"),
        PersonalizationSync("personalization_sync"),
        ProductAssortment("product_assortment"),
        ProductCare("product_care"),
        ProductDetail("product_detail"),
        ProductReviews("product_reviews"),
        ProductSearch("product_search"),
        ProductSkuFavoriteSync("product_sku_favorite_sync"),
        ProductSkuOnlineInventory("product_sku_online_inventory"),
        ProfileAddressSync("profile_address_sync"),
        ProfileGiftCardSync("profile_gift_card_sync"),
        ProfileInfoSync("profile_info_sync"),
        ProfilePaymentMethodSync("profile_payment_method_sync"),
        Reauth("reauth"),

        /**
         * Regional Best Seller
         */
        RegionalBestSeller("regional_best_seller"),
        ResetRetailTransaction("reset_retail_transaction"),
        SaveForLaterSync("save_for_later_sync"),
        Search("search"),
        EnhancedSearch("enhanced_search"),
        ShipInventory("ship_inventory"),
        ShipInventoryShadow("ship_inventory_shadow"),
        ShipToStorePackageSync("ship_to_store_package_sync"),
        ShipToStorePickupSync("ship_to_store_pickup_sync"),
        ShoppingBagCancel("shopping_bag_cancel"),
        ShoppingBagCheckoutFinalize("shopping_bag_checkout_finalize"),
        ShoppingBagPaymentMethodSync("shopping_bag_payment_method_sync"),
        ShoppingBagPaymentToken("shopping_bag_payment_token"),
        ShoppingBagShippingAddressSync("shopping_bag_shipping_address_sync"),
        ShoppingBagShippingMethodSync("shopping_bag_shipping_method_sync"),
        ShoppingBagSync("shopping_bag_sync"),

        /**
         * Sign Waiver Guests
         */
        SignWaiverGuests("sign_waiver_guests"),
        SkuAvailability("sku_availability"),
        SoftphoneCallHistory("softphone_call_history"),
        SoftphoneClients("softphone_clients"),
        SoftphoneDeregister("softphone_deregister"),
        SoftphoneSpeedDials("softphone_speed_dials"),
        SoftphoneStorePhoneNumber("softphone_store_phone_number"),
        SoftphoneToken("softphone_token"),
        SoftphoneVoicemail("softphone_voicemail"),
        SoftphoneVoicemailDelete("softphone_voicemail_delete"),
        SoftphoneVoicemailPlayback("softphone_voicemail_playback"),
        SoftphoneVoicemailUpdateRead("softphone_voicemail_update_read"),

        /**
         * Fetches store inventory.
         */
        StoreInventory("store_inventory"),
        SubscriberKey("subscriber_key"),
        SwitchUser("switch_user"),
        TestPrinter("test_printer"),
        TopProductsRecommendation("top_products_recommendation"),

        /**
         * Triggers a work flow event.
         */
        TriggerWorkFlow("trigger_work_flow"),

        /**
         * Triggers authorization of a work flow event.
         */
        TriggerWorkFlowAuthorization("trigger_work_flow_authorization"),

        /**
         * Perform a type ahead search.
         */
        SearchTypeAhead("type_ahead"),

        /**
         * Trending Search
         */
        TrendingSearch("trending_search"),
        UnitTestMockLongProcess("unit_tet_mock_long_process"),
        UnitTestMockShortProcess("unit_test_mock_short_process"),
        UpdateGuest("update_guest"),
        VoidPayments("void_payments"),
        XstoreAddCustomer("xstore_add_customer"),
        XstoreGetCustomer("xstore_get_customer"),
        WaiverGuests("waiver_guests"),
        WalletOrderSubmit("wallet_order_submit"),
        WalletOrderUpdate("wallet_order_update"),

        /**
         * Fetches shared wishlist data.
         */
        WishlistShared("wishlist_shared"),

        /**
         * Synchronize favorite item IDs
         */
        WishlistSync("wishlist_sync"),
        WorkstationId("workstation_id");

        /**
         * No constructor here reads this set. Throttling for a given action comes only from the
         * canBeThrottled argument.
         */
        companion object {

            /**
             * Set of action types that are to be throttled - limited to 1 per type at any one time
             */
            val throttledTypes = setOf(
                    ShoppingBagSync,
                    ShoppingBagPaymentMethodSync,
                    ShoppingBagShippingAddressSync,
                    ShoppingBagShippingMethodSync)
        }
    }

    companion object {
        /**
         * A static helper that takes the action explicitly. It keeps the same order as the inline
         * path: profiler first, then listener.
         */
        private fun deliverConclusion(action: AuthAction, success: Boolean, error: AppError?, message: String?) {
            action.profilerEvent?.conclude(success, error, message)
            // Only posted when listener is non-null. listener is assigned only in the constructor,
            // so the assertion holds.
            action.listener!!.onConcluded(action, success, error)
        }
    }
}
