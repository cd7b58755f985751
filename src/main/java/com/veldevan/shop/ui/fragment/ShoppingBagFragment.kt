/*
 * Shows the current shopping bag and keeps its list, subtotal, banners, installment messaging,
 * discount-code panel, checkout button and Google Pay button in step with the stored order. In
 * onStart the fragment registers on three status buses, refreshes the model and queues inventory
 * checks. runAction rebuilds the items list, and onModelUpdated pushes it to the adapter and
 * re-renders. The onStatusChanged overloads redraw or reload when the bag, its items or their
 * inventory change, until onStop unregisters. Google Pay runs in steps: click, then
 * AndroidPayFinalizeAction, then requestPaymentData, then a checkout confirmation route, with the
 * activity result handed to GooglePayService.
 */
package com.veldevan.shop.ui.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.gateway.TextUtils2.getCurrentBag
import app.gateway.TextUtils2.getSelectedRegion

import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentsClient
import com.veldevan.kernel.AppError
import com.veldevan.kernel.CollectionUtil
import com.veldevan.kernel.Currency
import com.veldevan.kernel.Logger
import com.veldevan.kernel.StringUtil
import com.veldevan.shop.AlertController
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.model.AuthActionStatus
import com.veldevan.shop.model.BopisSkuStoreInventory
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DBStatus
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.DataObjectSort
import com.veldevan.shop.model.DataObjectStatus
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.OrderCouponCode
import com.veldevan.shop.model.OrderItem
import com.veldevan.shop.model.OrderType
import com.veldevan.shop.model.Prefs
import com.veldevan.shop.model.ProductType
import com.veldevan.shop.model.ProfileInfo
import com.veldevan.shop.model.Sku
import com.veldevan.shop.model.SkuOnlineInventory
import com.veldevan.shop.model.Store
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.LoginStatus
import com.veldevan.shop.network.atgapi.action.AndroidPayFinalizeAction
import com.veldevan.shop.network.atgapi.action.ShipInventoryAction
import com.veldevan.shop.network.atgapi.api.ATGAPI
import com.veldevan.shop.network.atgapi.api.ATGCheckoutFinalizeAPI
import com.veldevan.shop.network.bopisInventoryAPI.BopisProductAvailabilityAction
import com.veldevan.shop.service.AnalyticsService
import com.veldevan.shop.service.GooglePayService
import com.veldevan.shop.ui.activity.BaseActivity
import com.veldevan.shop.ui.adapter.CardViewItemDecoration
import com.veldevan.shop.ui.adapter.ShoppingBagAdapter
import com.veldevan.shop.ui.view.Banner
import com.veldevan.shop.ui.view.DiscountCodeView
import com.veldevan.shop.ui.view.DiscountCodeView.DiscountCodeListener
import com.veldevan.shop.ui.view.DiscountCodeView.DiscountViewState
import com.veldevan.shop.ui.view.EmptyStateViewFlipper
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.FormattingUtils
import com.veldevan.shop.util.IntentUtil
import com.veldevan.shop.util.SnackbarUtil
import com.veldevan.shop.util.ViewUtil

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Date

class ShoppingBagFragment : BaseFragment(), DBStatus.DBStatusListener, DataObjectStatus.DataObjectStatusListener, AuthActionStatus.Listener, BaseActivity.ActivityResultHandler {

    /**
     * Serves as the page name and as the log tag in onGooglePayResult.
     */
    private val TAG: String = ShoppingBagFragment::class.java.simpleName
    /**
     * These views are assigned in onViewCreated, so reading them earlier throws.
     * itemCountBadgeText is assigned only when the activity has a support action bar.
     */
    private lateinit var orderTotal: TextView
    private lateinit var itemCountBadgeText: TextView
    private lateinit var installmentOptionsPayText: TextView
    private lateinit var installmentOptionsPayContainer: View
    private lateinit var afterPayBadge: ImageView
    private lateinit var klarnaBadgeImage: ImageView
    private lateinit var installmentOptionsOrText: TextView
    private lateinit var checkoutButton: Button
    private lateinit var buyWithGooglePayView: View
    private lateinit var discountCodeEntryView: DiscountCodeView
    /**
     * Created in onViewCreated. updateOrderSummary requires it to be non-null and reads its item
     * count to choose between the summary and the empty-bag state.
     */
    private var adapter: ShoppingBagAdapter? = null
    /**
     * Rebuilt by runAction with Bopis items first, then Default items. The inventory handlers
     * search it by skuUid, and the sync handler checks whether it is empty.
     */
    private var items: MutableList<OrderItem> = mutableListOf()
    /**
     * Set when a submitted code leaves the coupon unsynced. While it is set and the coupon is
     * still unsynced, updateDiscountCodeView holds the Loading state. The first synced render
     * clears it.
     */
    private var awaitingDiscountRefresh: Boolean = false
    /**
     * Code shown at the last render. It lets updateDiscountCodeView tell a code that has just
     * become empty (for example "SAVE10" then null) from one that was already empty.
     */
    private var lastDiscountCode: String? = null

    /**
     * Both callbacks show Loading at once. onRemove passes an empty string for the text and then a
     * null code, which applyDiscountCode treats as removal.
     */
    private val DISCOUNT_CODE_LISTENER = object : DiscountCodeListener {
        override fun onApply(code: String?) {
            discountCodeEntryView.setState(DiscountViewState.Loading, null, null)
            applyDiscountCode(code)
        }

        override fun onRemove() {
            discountCodeEntryView.setState(DiscountViewState.Loading, "", null)
            applyDiscountCode(null)
        }
    }

    /**
     * Created in onCreate only if an activity is attached. When it is null, onAndroidPayAuthResult
     * makes no payment-data request.
     */
    private var paymentsClient: PaymentsClient? = null
    /**
     * Pending finalize action from the Google Pay button. It is kept so onStop can fail it, and it
     * is cleared once the action succeeds.
     */
    private var androidPayAction: AndroidPayFinalizeAction? = null

    /**
     * A null code means remove. A synced coupon that isCouponInvalid reports as invalid is cleared
     * locally through applyServerState with no submission. Any other case submits the code and, if
     * the bag's coupon is still unsynced afterwards, marks the view as awaiting a refresh.
     */
    private fun applyDiscountCode(code: String?) {
        val shoppingBag = getCurrentBag(shoppingBag = null)
        val couponCode: OrderCouponCode = shoppingBag.findCouponCode()
        val errors = couponCode.getErrors()

        // The local clear applies only when all three hold. Removing a synced, valid code still
        // goes through submitCode with null.
        if (code == null && couponCode.isSynced() && ATGCheckoutFinalizeAPI.isCouponInvalid(couponCode)) {
            couponCode.applyServerState(null, null, "network", mutableListOf(), Date(), true, null)
            discountCodeEntryView.setState(DiscountViewState.Enter, null, null)
        } else {
            discountCodeEntryView.setState(DiscountViewState.Loading, code, null)
            couponCode.submitCode(code, false, false, CallingContext(this))
            // The coupon is read from the bag again here, after submitCode has run, instead of
            // reusing the earlier reference.
            if (!shoppingBag.findCouponCode().isSynced()) {
                awaitingDiscountRefresh = true
            }
        }

        // This may override the state set above. For example, while the coupon is awaiting sync
        // and unsynced, it stays Loading. An error on the coupon switches the view to Error.
        updateDiscountCodeView()
    }

    // True when none of the bag items has a resolved product.
    private fun hasNoProductItems(): Boolean = items.none { it.product != null }

    /**
     * getString needs an attached fragment, so the method returns early when the fragment is
     * detached. Logged-out users get the login prompt routed to /login. Logged-in users get
     * different text routed to /close. The banner is hidden in both cases.
     */
    private fun showLoginBanner() {
        if (!isAdded) {
            return
        }

        var emptyMessage = getString(R.string.cli_bag_empty_banner_not_logged_in_and_discount_tips)
        var emptyButton = getString(R.string.cli_bag_empty_banner_not_logged_in_and_discount_button)
        var route = Route("/login", CallingContext(this))

        if (LoginStatus.isLoggedIn()) {
            emptyMessage = getString(R.string.cli_bag_empty_banner_logged_in_msg)
            emptyButton = getString(R.string.cli_bag_empty_banner_logged_in_button)
            route = Route("/close", CallingContext(this))
        }

        showEmptyStateWithRoute(emptyMessage, emptyButton, route)
        hideBanner()
    }

    /**
     * Both buttons are enabled only when at least one item has a product and no bag item is
     * flagged. An empty items list therefore disables both.
     */
    private fun updateCheckoutButtons() {
        val enabled = !hasNoProductItems() && !Order(null).currentBag.hasFlaggedItem()

        checkoutButton.isEnabled = enabled
        buyWithGooglePayView.isEnabled = enabled
    }

    /**
     * The panel shows when a discount is enabled in both the profile and the config, or when the
     * bag already carries a code. Otherwise it is set to Gone and nothing else runs.
     */
    private fun updateDiscountCodeView() {
        val shoppingBag = Order(null).currentBag
        val couponCode = shoppingBag.findCouponCode()
        var isVeldevanDiscountEnabled = ProfileInfo(null).singleton().isEnableVeldevanDiscount && Config.instance.isEmployeeDiscountEnabled
        var isSweatCollectiveDiscountEnabled = ProfileInfo(null).singleton().isSweatCollectiveDiscountEnabled && Config.instance.isSweatCollectiveDiscountEnabled
        val shouldShow = isVeldevanDiscountEnabled || isSweatCollectiveDiscountEnabled || !TextUtils.isEmpty(couponCode.getCode())

        if (!shouldShow) {
            discountCodeEntryView.setState(DiscountViewState.Gone)
            return
        }

        val currentViewState = discountCodeEntryView.state
        // A panel that was hidden moves to Enter first, so the states below start from a visible
        // panel.
        if (currentViewState === DiscountViewState.Gone) {
            discountCodeEntryView.setState(DiscountViewState.Enter)
        }

        // While a submission awaits sync, the method returns before reading the code, which keeps
        // Loading on screen.
        if (awaitingDiscountRefresh) {
            if (!couponCode.isSynced()) {
                discountCodeEntryView.setState(DiscountViewState.Loading)
                return
            }
            awaitingDiscountRefresh = false
        }

        val code = couponCode.getCode()

        // A non-empty code is displayed. An empty code passes "" when it differs from the last
        // render and null when it was already empty.
        if (StringUtil.isNotEmpty(code)) {
            discountCodeEntryView.setState(DiscountViewState.Display, code, null)
        } else if (code != lastDiscountCode) {
            discountCodeEntryView.setState(DiscountViewState.Enter, "", null)
        } else {
            discountCodeEntryView.setState(DiscountViewState.Enter, null, null)
        }
        // The code is recorded after the state is chosen, so the next call compares against what
        // is on screen now.
        lastDiscountCode = code

        // If the coupon has any error, the Error state replaces the state set above, showing the
        // code and the first error's message.
        val error = CollectionUtil.first(couponCode.getErrors())
        error?.let {
            discountCodeEntryView.setState(DiscountViewState.Error, code, it.message)
        }
    }

    /**
     * The button is visible only when a region is selected, GooglePayService reports availability
     * for it and the config flag is on. A null region leaves it GONE. onStart calls this, and so
     * does the ready-to-pay callback from onCreate.
     */
    private fun updateBuyWithGooglePayVisibility() {
        var shouldDisplayButton = false

        val region = getSelectedRegion(region = null)

        region?.let {
            shouldDisplayButton = GooglePayService.getInstance().isAndroidPayAvailable(it) && Config.instance.isAndroidPayShoppingBagEnabled
        }

        buyWithGooglePayView.visibility = if (shouldDisplayButton) View.VISIBLE else View.GONE
    }

    /**
     * With adapter rows present, the method renders the subtotal, a single banner and the
     * installment rows. With no rows, it chooses between the login prompt and a loading message.
     */
    private fun updateOrderSummary() {
        // Throws IllegalStateException if the view, and so the adapter, has not been created.
        checkNotNull(adapter)

        if (adapter!!.itemCount > 0) {
            val shoppingBag = getCurrentBag(shoppingBag = null)

            // A bag tied to pickup, by store number or by Bopis or Mixed type, cannot be bought
            // while Bopis purchase is disabled. The method then shows an empty state with a help
            // link and returns before the totals.
            if (shoppingBag.resolvePickupStoreNumber() != null || shoppingBag.orderType == OrderType.Bopis || shoppingBag.orderType == OrderType.Mixed) {
                if (!Config.instance.isBopisPurchaseEnabled) {
                    // The message appears only while a host activity exists, but the method
                    // returns either way.
                    if (hostActivity != null) {
                        val message: String = getString(R.string.cli_bopis_shipping_not_available_msg)
                        val route = Route("/web_page", CallingContext(this))
                        route.targetUrl = "http://shop.example"
                        route.enableModal()
                        val clickListener = View.OnClickListener { view -> onBopisLinkClick(this@ShoppingBagFragment, view) }
                        showEmptyState(message, getString(R.string.cli_bopis_shipping_not_available_link), clickListener)
                        hideBanner()
                    }
                    return
                }
            }

            // Past the pickup check, any earlier empty state is cleared before the summary is
            // drawn.
            hideEmptyState()

            val total = Order(null).currentBag.computeSubtotal()
            ViewUtil.setPriceText(orderTotal, FormattingUtils.formatCurrencyWithOptions(total, null, null, false), false)

            val style: Banner.Style = Banner.Style.ERROR
            val shoppingBag2 = getCurrentBag(shoppingBag = null)

            // Only one banner appears, in priority order: flagged item, then no product items,
            // then mixed pickup stores, then none. A flagged bag uses the validation error's
            // message when there is one, and the generic out-of-stock text otherwise.
            if (shoppingBag2.hasFlaggedItem()) {
                val message: String = Controller.getInstance().getString(R.string.cli_bag_vector_item_out_of_stock_and_remove)
                val error = ATGAPI.validateOrderItems(shoppingBag2)
                var msg: String? = null
                run { msg = error?.message }
                showBanner(style, msg ?: message)
            } else if (hasNoProductItems()) {
                showBannerResource(style, R.string.cli_pli_shopping_bag_tab_empty)
            } else if (Config.instance.isBopisPurchaseEnabled) {
                val defaultOrderStoreNumber = shoppingBag2.resolvePickupStoreNumber()
                // The selection is mixed when any Bopis item's store differs from the bag's
                // resolved store. For example, with bag store "12" and items at "12" and "15", the
                // result is true.
                val isMixedSelection = shoppingBag2.findBopisItems().any { defaultOrderStoreNumber != it.pickupStoreNumber }

                if (isMixedSelection) {
                    showBannerResource(style, R.string.cli_bopis_mixed_store_selection_error)
                } else {
                    hideBanner()
                }
            } else {
                hideBanner()
            }

            // A single gift card in the bag disables both installment options below.
            var hasGiftCard = false

            for (item in items) {
                val type = item.product?.getProductType()

                if (type === ProductType.GIFT_CARD) {
                    hasGiftCard = true
                    break
                }
            }

            val afterPayInstallmentsEnabled: Boolean = Config.instance.afterPayEnabled && !hasGiftCard
            val klarnaInstallmentsEnabled: Boolean = Config.instance.isKlarnaEnabled && !hasGiftCard
            val resources = Controller.getInstance().resources
            val bagTotal: Double = Order(null).currentBag.computeSubtotal().amount
            val afterPayMax: Currency = Config.instance.afterPayMaximumAmount
            val afterPayMin: Currency = Config.instance.afterPayMinimumAmount
            val klarnaMax: Currency = Config.instance.klarnaMaximumAmount
            val klarnaMin: Currency = Config.instance.klarnaMinimumAmount
            // Klarna is unusable when the total is outside its range. With max 1000 and min 35, a
            // total of 20 sets the minimum flag and 1500 sets the limitations flag.
            val showKlarnaLimitationsMessage: Boolean = klarnaInstallmentsEnabled && bagTotal > klarnaMax.amount
            val showKlarnaMinimumMessage: Boolean = klarnaInstallmentsEnabled && bagTotal < klarnaMin.amount

            // The first option shows when it is enabled and afterPayMin ≤ total ≤ afterPayMax. The
            // total is split into 4, so 100.00 shows four payments of 25.00.
            if (afterPayInstallmentsEnabled && !(bagTotal > afterPayMax.amount) && !(afterPayInstallmentsEnabled && bagTotal < afterPayMin.amount)) {
                val installmentAmount: Double = bagTotal / 4
                installmentOptionsPayText.text = resources.getString(R.string.cli_afterpay_installments_bag_message, 4, Currency(installmentAmount).toFormattedString())
                installmentOptionsPayContainer.contentDescription = installmentOptionsPayText.text.toString() + resources.getString(R.string.cli_afterpay_installments_terms)
                afterPayBadge.visibility = View.VISIBLE
                installmentOptionsPayContainer.visibility = View.VISIBLE
            } else {
                installmentOptionsPayContainer.visibility = View.GONE
            }

            // Three outcomes follow. If Klarna is unusable, the "or" text and its badge are
            // hidden. If Klarna is usable but the first option is hidden, the container is reused
            // for Klarna alone. If both are usable, "or" and the Klarna badge appear beside the
            // first option.
            if (!klarnaInstallmentsEnabled || showKlarnaLimitationsMessage || showKlarnaMinimumMessage) {
                installmentOptionsOrText.visibility = View.GONE
                klarnaBadgeImage.visibility = View.GONE
            } else if (klarnaInstallmentsEnabled && installmentOptionsPayContainer.visibility != View.VISIBLE && !showKlarnaLimitationsMessage && !showKlarnaMinimumMessage) {
                val installmentAmount: Double = bagTotal / 4
                afterPayBadge.visibility = View.GONE
                installmentOptionsOrText.visibility = View.GONE
                klarnaBadgeImage.visibility = View.VISIBLE
                installmentOptionsPayContainer.visibility = View.VISIBLE
                // The Klarna-only row reuses the four-payment message and adds Klarna's terms to
                // the accessibility description.
                installmentOptionsPayText.text = resources.getString(R.string.cli_afterpay_installments_bag_message, 4, Currency(installmentAmount).toFormattedString())
                installmentOptionsPayContainer.contentDescription = installmentOptionsPayText.text.toString() + resources.getString(R.string.cli_klarna_installment_option_terms)
            } else if (klarnaInstallmentsEnabled && !showKlarnaLimitationsMessage && !showKlarnaMinimumMessage) {
                installmentOptionsOrText.visibility = View.VISIBLE
                klarnaBadgeImage.visibility = View.VISIBLE
            }
        } else {
            // An empty bag shows the login prompt when the sync action is cached or the user is
            // logged out. When a sync error exists, it shows the prompt plus an error dialog.
            // Otherwise it shows the loading message while the sync runs.
            val authAction = AuthAction(AuthAction.AuthActionType.ShoppingBagSync, CallingContext(this))
            if (authAction.isCached || !LoginStatus.isLoggedIn()) {
                showLoginBanner()
            } else {
                val error = AuthAction(AuthAction.AuthActionType.ShoppingBagSync).error
                if (error != null) {
                    showLoginBanner()
                    AlertController.getInstance().showErrorDialog(activity, error, null)
                } else {
                    showLoading(R.string.cli_shoppingBagLoadingMsg)
                }
            }
            hideBanner()
        }
    }

    /**
     * Runs synchronously and then calls the callback. The filter is set to the current bag's uid
     * and page 1, and it is reused with its orderType changed. Bopis items therefore precede
     * Default items, and each group is sorted by error count, highest first.
     */
    override fun runAction(callback: Runnable) {
        items.clear()

        val sort = DataObjectSort(DataObjectSort.SortName.ErrorCount, DataObjectSort.SortDirection.DESCENDING)
        val filter = DataObjectFilter()
        filter.yearCode = Order(null).currentBag.uid
        filter.pageNumber = 1

        filter.orderType = OrderType.Bopis
        items.addAll(OrderItem(null).queryList(filter, sort))

        filter.orderType = OrderType.Default
        items.addAll(OrderItem(null).queryList(filter, sort))

        callback.run()
    }

    /**
     * setItems must run before updateOrderSummary, because the summary branches on the adapter's
     * item count. The badge shows the bag's total quantity, for example "3", and is hidden at 0.
     */
    override fun onModelUpdated(updateStatus: Boolean) {
        updateCheckoutButtons()
        adapter?.setItems(items)
        updateOrderSummary()
        val res = Controller.getInstance().resources
        val quantity = Order(null).currentBag.totalQuantity

        itemCountBadgeText.text = quantity.toString()
        itemCountBadgeText.contentDescription = res.getQuantityString(R.plurals.cli_shopping_bag_results_found, quantity, quantity)
        itemCountBadgeText.visibility = if (quantity > 0) View.VISIBLE else View.GONE

        updateDiscountCodeView()
    }

    /**
     * Only forced updates that have finished trigger a reload. Other database status changes are
     * ignored.
     */
    override fun onStatusChanged(dbStatus: DBStatus) {
        if (dbStatus.statusType === DBStatus.StatusType.UPDATE_FINISHED && dbStatus.forced) {
            refreshModel()
        }
    }

    /**
     * An item change in the current bag redraws the buttons and summary without reloading. A
     * change to the current bag itself reloads the model. Inventory changes are matched to the
     * first item with the same skuUid.
     */
    override fun onStatusChanged(status: DataObjectStatus) {
        if (status.dataObject is OrderItem) {
            val orderItem = status.dataObject as OrderItem?
            val shoppingBag = orderItem!!.order
            if (shoppingBag != null && shoppingBag.isCurrentShoppingBag) {
                updateCheckoutButtons()
                updateOrderSummary()
            }
        } else if (status.dataObject is Order) {
            val shoppingBag = status.dataObject as Order?

            if (shoppingBag!!.isCurrentShoppingBag) {
                refreshModel()
            }
        } else if (status.dataObject is BopisSkuStoreInventory) {
            val inventory = status.dataObject as BopisSkuStoreInventory
            // An inventory record with no skuUid ends the handler, and the summary is not updated.
            val skuId = inventory.skuUid ?: return

            var matchingItem: OrderItem? = null

            for (item in items) {
                if (item.skuUid == skuId) {
                    matchingItem = item
                    break
                }
            }

            if (matchingItem != null) {
                // The position in items matches the adapter row, because onModelUpdated hands this
                // list to the adapter.
                val index = items.indexOf(matchingItem)

                // The row is redrawn, and out-of-stock logged, only when checkInventory returns
                // true.
                if (matchingItem.checkInventory(CallingContext(this))) {
                    adapter?.notifyItemChanged(index)

                    if (matchingItem.isOutOfStock) {
                        AnalyticsService.getInstance().logOutOfStock(matchingItem)
                    }
                }
            }

            updateOrderSummary()
        } else if (status.dataObject is SkuOnlineInventory) {
            val inventory = status.dataObject as SkuOnlineInventory
            val skuId = inventory.uid

            var matchingItem: OrderItem? = null

            for (item in items) {
                if (item.skuUid == skuId) {
                    matchingItem = item
                    break
                }
            }

            if (matchingItem != null) {
                // When checkInventory returns true, a bag sync is queued again and every row is
                // redrawn. Otherwise rows are redrawn only when low-stock badges are enabled.
                val inventoryWasUnknown = matchingItem.checkInventory(CallingContext(this))
                if (inventoryWasUnknown) {
                    AuthAction(AuthAction.AuthActionType.ShoppingBagSync, Order(inventory).currentBag, CallingContext(this), null).requeue()
                    adapter?.notifyDataSetChanged()

                    if (matchingItem.isOutOfStock) {
                        AnalyticsService.getInstance().logOutOfStock(matchingItem)
                    }
                } else if (Config.instance.isLowStockBagBadgeEnabled) {
                    adapter?.notifyDataSetChanged()
                }
            }

            updateOrderSummary()
        }
    }

    /**
     * Only request code 1004 is handled. On OK with data, the progress dialog stays up while
     * GooglePayService processes the payment data for the current bag. OK with no data does
     * nothing.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result of the Google Pay payment data request
        if (requestCode != 1004) return

        when (resultCode) {
            Activity.RESULT_OK -> {
                data?.let {
                    showProgressDialog(0, true)
                    val paymentData = PaymentData.getFromIntent(it)
                    GooglePayService.getInstance().onPaymentDataReceived(paymentData, null, Order(null).currentBag)
                }
            }
            Activity.RESULT_CANCELED -> {
                dismissProgressDialog()
            }
            // Errors and any unknown result code are handled the same way: the dialog closes and
            // the status code is passed on, or 0 when the intent carries no status.
            AutoResolveHelper.RESULT_ERROR -> {
                dismissProgressDialog()
                val status = AutoResolveHelper.getStatusFromIntent(data)
                GooglePayService.getInstance().showPaymentError(status?.statusCode ?: 0, activity)
            }
            else -> {
                dismissProgressDialog()
                val status = AutoResolveHelper.getStatusFromIntent(data)
                GooglePayService.getInstance().showPaymentError(status?.statusCode ?: 0, activity)
            }
        }
    }

    /**
     * A finished bag sync reloads only when the list is empty, such as a bag that loaded before
     * its items had synced.
     */
    override fun onStatusChanged(authActionStatus: AuthActionStatus) {
        val action = authActionStatus.action
        if (action.type === AuthAction.AuthActionType.ShoppingBagSync && items.isEmpty()) {
            refreshModel()
        }
    }

    /**
     * The payments client comes from the attached activity. The readiness check's callback
     * re-evaluates the Google Pay button's visibility.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.apply {
            paymentsClient = GooglePayService.getInstance().createPaymentsClient(this)
        }

        paymentsClient?.apply {
            GooglePayService.getInstance().checkReadyToPay(this, WeakReference(GooglePayService.IsReadyToPayListener {
                updateBuyWithGooglePayVisibility()
            }))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_shopping_bag, container, false)
    }

    /**
     * Listeners are registered before refreshModel, so status changes raised during the refresh
     * reach this fragment. Inventory is then checked for each item with a sku, and one request is
     * queued per group.
     */
    override fun onStart() {
        super.onStart()

        showMessageResource(R.string.cli_shopping_bag_message)
        AuthActionStatus.addListener(this)
        DBStatus.addListener(this)
        DataObjectStatus.addListener(this)
        updateBuyWithGooglePayVisibility()
        refreshModel()

        val defaultSkus = ArrayList<Sku>()
        val defaultItems = Order(null).currentBag.findDefaultItems()

        if (defaultItems.isNotEmpty()) {
            for (item in defaultItems) {
                val sku = item.sku

                if (sku != null) {
                    defaultSkus.add(sku)
                    item.checkInventory(CallingContext(this))
                }
            }

            // Only queued when there are default items, carrying every default item's sku.
            ShipInventoryAction(defaultSkus, getCurrentBag(shoppingBag = null), CallingContext(this), null).requeue()
        }

        if (Config.instance.isBopisPurchaseEnabled) {
            val bopisSkus = ArrayList<Sku>()
            var store: Store? = null
            val bopisItems = Order(null).currentBag.findBopisItems()

            if (bopisItems.isNotEmpty()) {
                for (item in bopisItems) {
                    val sku = item.sku

                    if (sku != null) {
                        bopisSkus.add(sku)

                        // The store comes from the first item with a sku and a non-null store. All
                        // Bopis skus are then checked against that single store.
                        if (store == null) {
                            store = item.store
                        }

                        item.checkInventory(CallingContext(this))
                    }
                }

                if (store != null) {
                    BopisProductAvailabilityAction(store, bopisSkus, null, CallingContext(this), null).requeue()
                } else {
                    Logger.e(this, "unable to update bopis inventory because store is unknown")
                }
            }
        }
    }

    /**
     * Unregistering mirrors onStart. A finalize action still pending is failed and dropped, so it
     * does not outlive the visible fragment.
     */
    override fun onStop() {
        super.onStop()

        AuthActionStatus.removeListener(this)
        DBStatus.removeListener(this)
        DataObjectStatus.removeListener(this)

        androidPayAction?.fail()
        androidPayAction = null
    }

    /**
     * The discount panel starts Gone until updateDiscountCodeView decides its state. The
     * item-count badge lives in the action bar's custom view, not in this layout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        emptyStateFlipper = view.findViewById<EmptyStateViewFlipper>(R.id.empty_state_flipper)
        banner = view.findViewById<Banner>(R.id.shopping_bag_banner)
        discountCodeEntryView = view.findViewById<DiscountCodeView>(R.id.coupon_panel)
        discountCodeEntryView.setDiscountCodeListener(DISCOUNT_CODE_LISTENER)
        discountCodeEntryView.setState(DiscountViewState.Gone)

        (activity as BaseActivity).supportActionBar?.apply {
            setCustomView(R.layout.navigation_bar_shopping_bag)
            setDisplayShowCustomEnabled(true)
            itemCountBadgeText = customView.findViewById<TextView>(R.id.item_count_badge)
        }

        orderTotal = view.findViewById<TextView>(R.id.shopping_bag_order_total)
        installmentOptionsPayContainer = view.findViewById<View>(R.id.shopping_bag_installment_options_container)
        installmentOptionsPayText = view.findViewById<TextView>(R.id.shopping_bag_after_pay)
        installmentOptionsOrText = view.findViewById<TextView>(R.id.installment_or_text)
        afterPayBadge = view.findViewById<ImageView>(R.id.afterpay_badge)
        klarnaBadgeImage = view.findViewById<ImageView>(R.id.klarna_badge_image)

        view.findViewById<Button>(R.id.shopping_bag_checkout).apply {
            checkoutButton = this
            setOnClickListener { v -> onCheckoutClick(this@ShoppingBagFragment, v) }
        }

        view.findViewById<View>(R.id.buy_with_google_pay).apply {
            buyWithGooglePayView = this
            setOnClickListener { v -> onBuyWithGooglePayClick(this@ShoppingBagFragment, v) }
        }

        adapter = ShoppingBagAdapter()
        val layoutManager = LinearLayoutManager(activity)

        view.findViewById<RecyclerView>(R.id.shopping_bag_recycler_view).apply {
            addItemDecoration(CardViewItemDecoration())
            this.layoutManager = layoutManager
            // Inside apply, the bare name adapter refers to the RecyclerView's own property, so
            // the fragment's field is qualified explicitly.
            adapter = this@ShoppingBagFragment.adapter
        }
    }

    override fun getPageName() = TAG

    companion object {

        /**
         * Logged-in users go to checkout and others to login, both opened modally and carrying the
         * current bag's uid.
         */
        @JvmStatic private fun onCheckoutClick(context: ShoppingBagFragment, view: View) {
            val path = if (LoginStatus.isLoggedIn()) "/checkout" else "/login"
            val route = Route(path, CallingContext(context))
            route.order = Order(null).currentBag.uid
            route.enableModal()

            Controller.getInstance().handleRoute(route)
        }

        /**
         * The progress dialog stays up until a later step dismisses it. The action is stored on
         * the fragment before it is queued, so onStop can fail it.
         */
        @JvmStatic private fun onBuyWithGooglePayClick(context: ShoppingBagFragment, view: View) {
            context.showProgressDialog(0, true)

            val callingContext = CallingContext(context)
            val shoppingBag = getCurrentBag(shoppingBag = null)

            context.androidPayAction = AndroidPayFinalizeAction(false, false, shoppingBag, callingContext, { action, success, e ->
                onAndroidPayAuthResult(context, shoppingBag, action, success, e)
            })

            context.androidPayAction!!.requeue()
        }

        /**
         * Without an activity, the method returns with no UI changes. On failure it shows the
         * error, when there is one, and closes the dialog. On success it drops the pending action
         * and requests payment data for the bag's region, order type and pickup store.
         */
        private fun onAndroidPayAuthResult(context: ShoppingBagFragment, shoppingBag: Order, action: AuthAction, success: Boolean, e: AppError?) {
            val activity = context.activity ?: return

            if (!success) {
                if (e != null) {
                    AlertController.getInstance().showAlert(activity, e.localizedMessage, null)
                }

                context.dismissProgressDialog()
                return
            }

            val region = getSelectedRegion(region = null)
            if (region == null) {
                context.dismissProgressDialog()
                return
            }

            context.androidPayAction = null
            context.paymentsClient?.let {
                GooglePayService.getInstance().requestPaymentData(it, shoppingBag, region, shoppingBag.orderType, shoppingBag.findPickupStore(), { paid, error, order ->
                    onGooglePayResult(context, action, paid, error, order)
                }, activity, true)
            }
        }

        /**
         * The dialog always closes. Success makes Google Pay the default payment method and routes
         * to the confirmation screen with the action's calling context and, when present, the
         * returned order's uid.
         */
        private fun onGooglePayResult(context: ShoppingBagFragment, action: AuthAction, success: Boolean, e: AppError?, shoppingBag: Order?) {
            val activity = context.activity ?: return

            context.dismissProgressDialog()

            if (!success) {
                if (e != null) {
                    AlertController.getInstance().showAlert(activity, e.localizedMessage, null)
                    Logger.e(context.TAG, "Could not present Google Pay - error: " + e.localizedMessage)
                }
            } else {
                Prefs.getInstance().isGooglePayDefaultPaymentMethod = true

                val route = Route("/checkout_confirmation", action.callingContext)
                shoppingBag?.let {
                    route.order = it.uid
                }

                Controller.getInstance().handleRoute(route)
            }
        }

        /**
         * Opens the help page in a browser. When no browser handles it, a snackbar shows the
         * unknown-error message.
         */
        private fun onBopisLinkClick(context: ShoppingBagFragment, view: View) {
            if (!IntentUtil.openInBrowser(context.context, "https://shop.example/")) {
                SnackbarUtil.createSnackbarFromResource(context.view, R.string.cli_unknown_error).show()
            }
        }
    }
}
