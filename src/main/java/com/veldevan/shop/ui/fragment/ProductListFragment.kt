/*
 * Shows a grid of products for the current route, taken either from a cached product assortment
 * (when assortments are enabled and the route has a fusionId) or from the route's product
 * category. runAction builds the query filter and sort from the route and preferences, then fills
 * products and bopisProducts. showOrHideEmptyStateView passes the list that matches the stored
 * inventory mode to the adapter and picks between content, loading and empty state. onStart
 * registers the status listeners and onResume applies display and sort preferences before calling
 * refreshModel. DB and data-object status callbacks call refreshModel again. assortmentRequested
 * and assortmentPending limit the fragment to one assortment request at a time and keep the
 * controls locked while it is out.
 */
package com.veldevan.shop.ui.fragment

import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.gateway.TextUtils2

import com.veldevan.kernel.AppError
import com.veldevan.kernel.CollectionUtil
import com.veldevan.kernel.StringUtil
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.RouterService
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DBStatus
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.DataObjectSort
import com.veldevan.shop.model.DataObjectStatus
import com.veldevan.shop.model.FilterContext
import com.veldevan.shop.model.Model
import com.veldevan.shop.model.Prefs
import com.veldevan.shop.model.Product
import com.veldevan.shop.model.ProductAssortment
import com.veldevan.shop.model.ProductAssortmentFilterOption
import com.veldevan.shop.model.ProductCategory
import com.veldevan.shop.model.Region
import com.veldevan.shop.model.SelectedProductCategoryFilter
import com.veldevan.shop.model.StaticDB
import com.veldevan.shop.model.StaticDBInfo
import com.veldevan.shop.model.StoreInventoryMode
import com.veldevan.shop.model.findByUid
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.mobileapi.action.StaticDBUpdateAction
import com.veldevan.shop.network.productAssortmentAPI.ProductAssortmentAction
import com.veldevan.shop.service.LocationService
import com.veldevan.shop.service.SelectedStoreService
import com.veldevan.shop.ui.adapter.ProductAdapter
import com.veldevan.shop.ui.adapter.ProductItemDecoration
import com.veldevan.shop.ui.view.BopisTabBar
import com.veldevan.shop.ui.view.EmptyStateViewFlipper
import com.veldevan.shop.util.CallingContext

class ProductListFragment : BaseFragment(), DBStatus.DBStatusListener, DataObjectStatus.DataObjectStatusListener {
    /**
     * Last sort preference value seen by onResume. When the stored value differs from it, the list
     * scrolls back to the top.
     */
    private var lastSortKey: String? = null
    private var filterContext: FilterContext? = null
    /**
     * Set the first time onStart runs with a host activity, so the permission check happens at
     * most once per fragment instance.
     */
    private var locationPermissionRequested = false
    /**
     * True once runAction has sent an assortment request. onStart and a finished DB update reset
     * it so the request can be sent again. findAssortmentForRoute also reads it to decide whether
     * the fallback lookup is allowed.
     */
    private var assortmentRequested = false
    /**
     * The request in flight. Its callback acts only when the completing action is still this one,
     * so a request that was replaced or cleared is ignored.
     */
    private var assortmentAction: ProductAssortmentAction? = null

    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var recyclerView: RecyclerView? = null
    private var productAdapter: ProductAdapter? = null
    private var resultCountView: TextView? = null
    private var filterSummaryView: TextView? = null
    private var filtersButton: View? = null
    private var sortButton: View? = null
    private var bopisTabBar: BopisTabBar? = null

    /**
     * True from sending the request until its callback runs or a finished DB update resets it.
     * While it is true, showOrHideEmptyStateView returns before it touches progress, controls or
     * empty state.
     */
    private var assortmentPending = false

    /**
     * Results of the last product query. bopisProducts holds the same query limited to BOPIS store
     * inventory and is filled only when BOPIS is enabled and a store is selected.
     */
    private var products: List<Product> = mutableListOf()
    private var bopisProducts: List<Product> = mutableListOf()

    /**
     * The null checks cover calls made before onViewCreated has looked up the buttons.
     */
    private fun setControlsEnabled(enabled: Boolean) {
        if (filtersButton != null) {
            filtersButton!!.isEnabled = enabled
        }
        if (sortButton != null) {
            sortButton!!.isEnabled = enabled
        }
    }

    /**
     * Resolves the title in this order: the route title, the name of the route's category, the
     * assortment name, then a fixed string resource. The result goes to showMessage.
     */
    private fun updateTitle() {
        var title: String? = route?.title
        if (title == null || TextUtils.isEmpty(title)) {
            val productCategoryCid = route?.productCategory
            if (productCategoryCid != null) {
                val productCategory = ProductCategory().getRelated(productCategoryCid) as ProductCategory
                title = productCategory.name
                if (title == null) {
                    title = assortment?.getName() ?: Controller.getInstance().getString(R.string.home_collections_watch_our_videos_button)
                }
            }

            // Covers routes with no category id, and category names that are empty but not null.
            if (TextUtils.isEmpty(title)) {
                title = assortment?.getName() ?: Controller.getInstance().getString(R.string.home_collections_watch_our_videos_button)
            }
        }

        showMessage(title)
    }

    /**
     * Searches the cached assortments with a key built from the route's fusionId and cid. Returns
     * null when assortments are disabled or the route has no fusionId.
     */
    private fun findAssortmentForRoute(): ProductAssortment? {

        val fusionId = route?.fusionId
        if (Config.instance.isLucidworksAssortmentsEnabled && fusionId != null) {
            val assortmentFilter = DataObjectFilter()
            assortmentFilter.descriptionContains = ProductAssortment.buildKey(fusionId, (route?.cid), null)
            val updatedAssortment = CollectionUtil.firstOrNull(ProductAssortment().findAll<ProductAssortment>(assortmentFilter))
            // The broader key without cid is tried only after a request was sent and is no longer
            // pending. A missing exact match during loading therefore stays null.
            if (updatedAssortment == null && assortmentRequested && !assortmentPending) {
                // Fall back to the key without the category id
                assortmentFilter.descriptionContains = ProductAssortment.buildKey(fusionId, null, null)
                return CollectionUtil.firstOrNull(ProductAssortment().findAll<ProductAssortment>(assortmentFilter))
            }

            return updatedAssortment
        }

        return null
    }

    override fun getPageName(): String =
        com.veldevan.shop.ui.fragment.tag

    /**
     * Does nothing but run the callback when there is no route. On the assortment path, the first
     * call with no cached assortment sends the request and returns early. A later call that still
     * finds no assortment clears both lists instead of querying.
     */
    override fun runAction(callback: Runnable) {
        route?.apply {
            // Cleared here and rebuilt by showOrHideEmptyStateView.
            filterContext = null

            val productFilter = DataObjectFilter()
            val fusionId = fusionId
            if (Config.instance.isLucidworksAssortmentsEnabled && fusionId != null) {
                // The qualifier is needed because inside route.apply an unqualified name could
                // resolve to a member of the route.
                val assortment = this@ProductListFragment.assortment
                if (assortment == null) {
                    if (!assortmentRequested) {
                        assortmentRequested = true
                        assortmentAction = ProductAssortmentAction(fusionId, cid, null, false, ProductAssortment(),
                        CallingContext(this@ProductListFragment)) { originatorAction: AuthAction, succeeded: Boolean, error: AppError? ->
                            if (originatorAction == assortmentAction) {
                                assortmentAction = null
                                assortmentPending = false
                                updateTitle()
                                refreshModel()
                            }
                        }

                        // The flag, loading view and locked controls are set before the request is
                        // queued. The callback clears the flag and calls refreshModel.
                        assortmentPending = true
                        showLoading(0)
                        setControlsEnabled(false)
                        assortmentAction!!.requeue()
                        callback.run()
                        return
                    }

                    // The request was already made and there is still no assortment, so the lists
                    // are emptied instead of showing unrelated products.
                    products = mutableListOf()
                    bopisProducts = mutableListOf()
                    callback.run()
                    return
                }

                // On the assortment path, products are matched through descriptionContains with
                // the assortment uid instead of through a category uid.
                productFilter.descriptionContains = assortment.uid
            } else {
                productFilter.productCategoryUid = productCategory
            }

            // The summary joins the names of the assortment's filter options with ", ", for
            // example "Red, Large". It uses the default text when there is no assortment or no
            // option has a name.
            val selectedAssortment = this@ProductListFragment.assortment
            if (selectedAssortment == null) {
                filterSummaryView?.text = Controller.getInstance().getString(R.string.filter_summary_default)
            } else {
                val filtersFilter = DataObjectFilter().apply {
                    this.descriptionContains = selectedAssortment.uid
                    this.source = selectedAssortment.source
                    this.isZoned = true
                }
                val filterOptions = ProductAssortmentFilterOption(selectedAssortment).findAll<ProductAssortmentFilterOption>(filtersFilter)
                val filterLabels = filterOptions.mapNotNull { it.getName() }
                val filterSummary: String = StringUtil.join(filterLabels, ", ")
                if (TextUtils.isEmpty(filterSummary)) {
                    filterSummaryView?.text = Controller.getInstance().getString(R.string.filter_summary_default)
                } else {
                    filterSummaryView?.text = filterSummary
                }
            }

            // Only products marked visible are queried.
            productFilter.isVisible = true

            // Pick our sort mechanism
            val selectedSort = ProductSortFragment.ProductFilterSort.fromValue(Prefs.getInstance().selectedFilterSort)
            val sortName = DataObjectSort.SortName.Price
            val sort = when (selectedSort) {
                ProductSortFragment.ProductFilterSort.FEATURED -> DataObjectSort()
                ProductSortFragment.ProductFilterSort.PRICE_HIGHEST_TO_LOWEST -> DataObjectSort(sortName, DataObjectSort.SortDirection.DESCENDING)
                ProductSortFragment.ProductFilterSort.PRICE_LOWEST_TO_HIGHEST -> DataObjectSort(sortName, DataObjectSort.SortDirection.ASCENDING)
            }

            products = Product().queryList<Product>(productFilter, sort)
            // The second query reuses the same filter and sort, with the inventory mode set to the
            // BOPIS store.
            if (Config.instance.isBopisEnabled && SelectedStoreService.getInstance().bopisStore != null) {
                productFilter.inventoryMode = StoreInventoryMode.BopisStore
                bopisProducts = Product().queryList<Product>(productFilter, sort)
            }
        }

        callback.run()
    }

    /**
     * Updates the counts (BOPIS tab labels, or a pluralised result count when BOPIS is off) and
     * rebuilds filterContext with the current assortment and inventory mode. It then gives the
     * adapter the list for the stored mode. For example, with BOPIS enabled and mode BopisStore,
     * the adapter shows bopisProducts.
     */
    override fun showOrHideEmptyStateView(success: Boolean) {
        val resources = Controller.getInstance().resources
        val bopisModeBopis = StoreInventoryMode.BopisStore
        val storeInventoryMode: StoreInventoryMode = Prefs.getInstance().storeInventoryMode

        if (Config.instance.isBopisEnabled) {
            bopisTabBar?.updateLabels(products.size, bopisProducts.size)
        } else {
            resultCountView?.text = resources.getQuantityString(R.plurals.label_results, products.size, products.size)
        }

        filterContext = FilterContext(null, null, assortment, storeInventoryMode)

        if (Config.instance.isBopisEnabled && storeInventoryMode == bopisModeBopis) {
            productAdapter?.updateItems(bopisProducts, filterContext)
        } else {
            productAdapter?.updateItems(products, filterContext)
        }

        // While the assortment request is out, the loading state set in runAction stays on screen.
        if (assortmentPending) return
        // Items present: clear progress and empty state and unlock the controls.
        if ((productAdapter?.itemCount ?: 0) > 0) {
            dismissProgressDialog()
            hideEmptyState()
            setControlsEnabled(true)
            return
        }

        // The generic empty state is skipped only while the store inventory is still loading
        var showEmpty = true
        // Applies when the BOPIS list is selected but the store database isn't loaded. A
        // StaticDBUpdateAction is built for the selected store. No error or a cached result keeps
        // the loading view. Otherwise an empty state with a retry action is shown, and that action
        // refreshes the selected store's data.
        if (Config.instance.isBopisPurchaseEnabled && SelectedStoreService.getInstance().bopisStore != null) {
            if (Prefs.getInstance().storeInventoryMode == bopisModeBopis && !Model.getInstance().hasStoreDb()) {
                val info = StaticDBInfo(StaticDB.StaticDBType.STORE, SelectedStoreService.getInstance().storeId ?: "")
                val action = StaticDBUpdateAction(info, StaticDB.readLatestVersion(info), Prefs.getInstance().getPublishedRevision(info), Region())
                if (action.error == null || action.isCached) {
                    showLoading(0)
                    setControlsEnabled(false)
                    showEmpty = false
                } else {
                    showEmptyState(Controller.getInstance().getString(R.string.label_inventory_alternate_cta),
                            Controller.getInstance().getString(R.string.label_generic_try_again), {
                        Model.getInstance().refreshForSelectedStore(true)
                        showLoading(0)
                        setControlsEnabled(false)
                    })
                }
            }
        }

        if (showEmpty) {
            showEmptyState(Controller.getInstance().getString(R.string.product_list_empty), null, null)
        }
    }

    /**
     * Handles only finished updates. If an assortment request is pending or the list is empty, the
     * request is failed and both flags are reset so the next runAction can request again.
     */
    override fun onStatusChanged(dbStatus: DBStatus) {
        if (dbStatus.statusType != DBStatus.StatusType.UPDATE_FINISHED) return

        // A pending assortment request or an empty list is reset and reloaded
        val assortmentRefresh = assortmentPending || productAdapter?.itemCount == 0
        if (assortmentRefresh) {
            assortmentPending = false
            assortmentRequested = false
            assortmentAction?.fail()
            assortmentAction = null
        }

        // Stops the pull-to-refresh spinner started by the listener set in onViewCreated.
        swipeRefreshLayout?.isRefreshing = false

        // Reloads on forced updates, on store database updates, or after the reset above.
        if (dbStatus.forced || dbStatus.type == StaticDB.StaticDBType.STORE || assortmentRefresh) {
            refreshModel()
        }
    }

    /**
     * A change to the selected category filter or to any assortment object triggers a reload.
     */
    override fun onStatusChanged(status: DataObjectStatus) {
        if (status.dataObject is SelectedProductCategoryFilter || status.dataObject is ProductAssortment) {
            refreshModel()
        }
    }

    /**
     * Prefers the assortment picked on the filters screen (the route's filteredProductAssortment
     * uid) when assortments are enabled. Otherwise it uses the route's own assortment from
     * findAssortmentForRoute.
     */
    val assortment: ProductAssortment?
        get() {
            val updatedAssortment: ProductAssortment? = findByUid(ProductAssortment(), route?.filteredProductAssortment)
            return if (Config.instance.isLucidworksAssortmentsEnabled && updatedAssortment != null) updatedAssortment else findAssortmentForRoute()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_home, menu)
        super.onCreateOptionsMenu(menu, inflater)

        // Search and cart each open their screen as a modal route.
        val searchItem: MenuItem = menu.findItem(R.id.search)
        searchItem.setOnMenuItemClickListener { _: MenuItem ->
            val route = Route("/product_search", CallingContext(this@ProductListFragment)).apply {
                enableModal()
            }

            RouterService.getInstance().dispatchRoute(route)
            true
        }

        val cartItem = menu.findItem(R.id.menu_cart)

        cartItem.actionView?.apply {
            setOnClickListener { v: View ->
                val route = Route("/shopping_bag", CallingContext(this@ProductListFragment)).apply {
                    enableModal()
                }

                RouterService.getInstance().dispatchRoute(route)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_product_list, container, false)
    }

    /**
     * Fails any outstanding assortment request and drops the reference.
     */
    override fun onDestroy() {
        super.onDestroy()

        assortmentAction?.fail()
        assortmentAction = null
    }

    /**
     * Each granted entry calls requestLocationUpdates. If both location permissions are granted,
     * it is called twice.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        for (permissionResult in grantResults) {
            if (permissionResult == PackageManager.PERMISSION_GRANTED) {
                LocationService.getInstance().requestLocationUpdates()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        (recyclerView?.layoutManager as GridLayoutManager).spanCount =
                ProductSortFragment.ProductDisplayMode.fromValue(Prefs.getInstance().selectedProductDisplay).span

        val selectedSortValue = Prefs.getInstance().selectedFilterSort

        view?.findViewById<TextView>(R.id.sort_label)?.apply {
            text = when (ProductSortFragment.ProductFilterSort.fromValue(selectedSortValue)) {
                ProductSortFragment.ProductFilterSort.FEATURED -> TextUtils2.getCheckedString(R.string.sort_featured_label, "getInstance().getString(R.string.sort_featured_label)")
                ProductSortFragment.ProductFilterSort.PRICE_HIGHEST_TO_LOWEST -> TextUtils2.getCheckedString(R.string.sort_price_descending_label, "getInstance().getString(R.string.sort_price_descending_label)")
                ProductSortFragment.ProductFilterSort.PRICE_LOWEST_TO_HIGHEST -> TextUtils2.getCheckedString(R.string.sort_price_ascending_label, "getInstance().getString(R.string.sort_price_ascending_label)")
            }
        }

        // On the first resume lastSortKey is null, so any stored sort value counts as changed and
        // the list scrolls to the top once.
        if (lastSortKey != selectedSortValue) {
            recyclerView?.scrollToPosition(0)
            lastSortKey = selectedSortValue
        }

        // The filters screen leaves its choice in Prefs. It is copied onto the route and then
        // cleared, so it is applied only once.
        val selectedAssortmentId = Prefs.getInstance().filteredProductAssortmentUid
        if (selectedAssortmentId != null) {
            route?.filteredProductAssortment = selectedAssortmentId
            Prefs.getInstance().filteredProductAssortmentUid = null
        }

        refreshModel()
    }

    override fun onStart() {
        super.onStart()

        // These registrations must happen before updates arrive for the status callbacks to run.
        DBStatus.addListener(this)
        DataObjectStatus.addListener(this)
        updateTitle()
        // Reset so runAction may send the assortment request again after the fragment returns.
        assortmentRequested = false

        val activity = hostActivity
        // Runs only once per instance and only with a host activity. Permission is requested only
        // when it is missing.
        if (!locationPermissionRequested && activity != null) {
            this.locationPermissionRequested = true
            if (!LocationService.getInstance().hasLocationPermission()) {
                requestPermissions(arrayOf("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"), 1)
            }
        }

        // With BOPIS enabled but no store chosen, the BOPIS tab is selected.
        if (Config.instance.isBopisEnabled && SelectedStoreService.getInstance().bopisStore == null) {
            bopisTabBar?.selectBopisTab()
        }
    }

    override fun onStop() {
        super.onStop()

        DBStatus.removeListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        filterSummaryView = view.findViewById(R.id.filter_summary)
        resultCountView = view.findViewById(R.id.result_count)
        route?.apply {
            val productCategory = productCategory
            // The result count is hidden when BOPIS is on, since the tab bar shows counts. For
            // categories containing "wmtm" it is invisible but keeps its space. Otherwise it is
            // visible.
            resultCountView?.visibility = if (Config.instance.isBopisEnabled) View.GONE else if (productCategory != null && productCategory.contains("wmtm")) View.INVISIBLE else View.VISIBLE
        }

        emptyStateFlipper = view.findViewById<EmptyStateViewFlipper>(R.id.empty_state_flipper)
        bopisTabBar = view.findViewById(R.id.bopis)
        // A tab switch re-renders from the lists already loaded, without a new query.
        bopisTabBar?.setBopisTabsListener(object : BopisTabBar.BopisTabsListener {
            override fun onTabTextSelected(text: String?) {
                trackTap(text)
                showOrHideEmptyStateView(false)
            }
        })

        productAdapter = ProductAdapter()
        // The initial span comes from the display mode preference, and onResume applies it again
        // on each resume.
        val gridLayoutManager = GridLayoutManager(activity, ProductSortFragment.ProductDisplayMode.fromValue(Prefs.getInstance().selectedProductDisplay).span)
        val spacing = resources.getDimensionPixelSize(R.dimen.grid_item_spacing)
        val productItemDecoration = ProductItemDecoration(spacing, false)
        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView?.addItemDecoration(productItemDecoration)
        recyclerView?.layoutManager = gridLayoutManager
        recyclerView?.adapter = productAdapter

        swipeRefreshLayout = view.findViewById<View>(R.id.swipe_refresh) as SwipeRefreshLayout
        // Pull-to-refresh reloads the region and store databases. The spinner stops when
        // onStatusChanged sees a finished update.
        swipeRefreshLayout?.setOnRefreshListener {
            Model.getInstance().loadRegionDb()
            Model.getInstance().loadStoreDb()
        }

        sortButton = view.findViewById(R.id.open_sort)
        sortButton?.setOnClickListener {
            val route =  Route("/product_sort_list", CallingContext(view))
            TextUtils2.handleAsModal(route, route)
        }

        filtersButton = view.findViewById(R.id.open_filters)
        // The filters screen receives both the assortment currently filtered to and the route's
        // base assortment uid.
        filtersButton?.setOnClickListener {
            val route = Route("/product_assortment_filters", CallingContext(view)).apply {
                enableModal()
                filteredProductAssortment = assortment?.uid
                productAssortment = findAssortmentForRoute()?.uid
            }

            Controller.getInstance().handleRoute(route)
        }
    }
}
