/*
 * Runs the product and store search screen: each edit in the action bar's search field restarts a
 * debounce timer, after which performSearch resets paging and runs either an online SearchAction
 * or a local file-name lookup. Both paths end in showResults, which replaces the products, stores
 * and bopisProducts fields, and onModelUpdated then gives SearchAdapter either the all-items data
 * or the BOPIS data, based on the saved inventory mode. While the typed text still matches the
 * last applied query, scrolling near the end of the list requests further pages of 20 until
 * totalCount is covered. Finished database updates rerun the search. Text starting with "///"
 * submitted with Done opens a password dialog that can open the typed text as a route.
 */
package com.veldevan.shop.ui.fragment

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.gateway.TextUtils2
import com.veldevan.kernel.AppError
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DBStatus
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.DataObjectSort
import com.veldevan.shop.model.FilterContext
import com.veldevan.shop.model.Prefs
import com.veldevan.shop.model.Product
import com.veldevan.shop.model.StaticDB
import com.veldevan.shop.model.Store
import com.veldevan.shop.model.StoreInventoryMode
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.NetworkStatus
import com.veldevan.shop.network.productsearchapi.SearchAction
import com.veldevan.shop.service.AnalyticsService
import com.veldevan.shop.service.SelectedStoreService
import com.veldevan.shop.ui.activity.BaseActivity
import com.veldevan.shop.ui.adapter.SearchAdapter
import com.veldevan.shop.ui.adapter.SearchItemDecoration
import com.veldevan.shop.ui.view.BopisTabBar
import com.veldevan.shop.ui.view.EmptyStateViewFlipper
import com.veldevan.shop.util.CallingContext
import java.util.ArrayList
import java.util.Objects

class SearchFragment : BaseFragment(), DBStatus.DBStatusListener {

    private val tag: String = SearchFragment::class.java.simpleName
    /**
     * Posts the delayed first-page loading indicator in searchOnline.
     */
    private val progressHandler: Handler = Handler()
    /**
     * Holds only the pending searchRunnable, so each edit can cancel the previous pending search
     * before posting a new one.
     */
    private val debounceHandler: Handler = Handler()
    private val searchRunnable = Runnable { performSearch() }

    /**
     * Latest online request; the callback drops any response whose action is not this one, so a
     * newer search makes older responses stale.
     */
    private var searchAction: SearchAction? = null
    /**
     * Count of 20-item pages requested for the current query: performSearch resets it to 0, and
     * searchOnline sends offset pageIndex * 20 and then increments it.
     */
    private var pageIndex: Int = 0
    /**
     * Total reported by the last successful SearchAction. Paging continues while totalCount >
     * pageIndex * 20: with 45 results, requests go out at offsets 0, 20 and 40, then stop at
     * pageIndex 3 because 60 is not below 45.
     */
    private var totalCount: Int = 0
    /**
     * True while an online request is outstanding; it blocks scroll paging and tells the delayed
     * progress runnable whether to show.
     */
    private var loading: Boolean = false
    private var layoutManager: GridLayoutManager? = null
    private var adapter: SearchAdapter? = null
    private var tabBar: BopisTabBar? = null
    private var searchInput: EditText? = null

    private var products: List<Product?> = ArrayList()
    private var bopisProducts: List<Product?> = ArrayList()
    /**
     * Suggestions gathered across all pages of the current online query; cleared when a response
     * for offset 0 arrives.
     */
    private var searchTerms: MutableList<String?> = ArrayList()

    private var stores: List<Store?> = ArrayList()

    /**
     * Filter contexts for the all-items and BOPIS views: rebuilt from the first page's response
     * headers, then extended with attributes from later pages.
     */
    private var filterContext: FilterContext? = null
    private var bopisFilterContext: FilterContext? = null
    /**
     * Query whose online results were last applied; scroll paging only runs while the search field
     * text still equals it.
     */
    private var query: String = ""

    enum class SectionOrder(private val mValue: String) {

        PRODUCTS_FIRST("productsFirst"),
        STORES_FIRST("storesFirst");

        fun getValue(): String {
            return mValue
        }

        companion object {

            @JvmStatic
            fun fromValue(value: String?): SectionOrder {
                for (order in values()) {
                    if (order.mValue.equals(value, ignoreCase = true)) {
                        return order
                    }
                }

                return PRODUCTS_FIRST
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setLoading(false)

        (activity as BaseActivity).let { activity ->
            val supportActionBar = activity.supportActionBar
            // The search field and its listeners are created only when the activity has a support
            // action bar; otherwise searchInput stays null.
            supportActionBar?.let { actionBar ->
                actionBar.setCustomView(R.layout.custom_search_bar)
                actionBar.setDisplayShowCustomEnabled(true)
                searchInput = actionBar.customView.findViewById<EditText>(R.id.search_input)
                val searchCancelView = actionBar.customView.findViewById<ImageView>(R.id.search_cancel)
                searchInput!!.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable) {
                        // Cancelling before reposting means a search runs only after
                        // getSearchPauseMilliseconds pass with no edits, so typing "lamp" quickly
                        // queues a single search.
                        debounceHandler.removeCallbacks(searchRunnable)
                        debounceHandler.postDelayed(searchRunnable, Config.getInstance().getSearchPauseMilliseconds())
                    }
                })
                searchInput!!.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                        // Only Done with text starting "///" is taken over; every other editor
                        // action returns false so the default handling still runs.
                        if (actionId == EditorInfo.IME_ACTION_DONE && searchInput!!.text.toString()
                                .startsWith("///")) {
                            // Ask for the debug password before opening the typed text as a route
                            val fragment = this@SearchFragment
                            val builder = AlertDialog.Builder(fragment.activity!!)
                            val text = EditText(fragment.activity!!)
                            text.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                            builder.setView(text)
                            builder.setNegativeButton("Cancel", null)
                            // On a password match, the listener parses the whole search text,
                            // "///" prefix included, as a URI.
                            builder.setPositiveButton("Enter", SearchDebugClickListener(fragment, text))
                            builder.show()
                            return true
                        }

                        return false
                    }
                })
                searchCancelView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Clearing the text fires afterTextChanged, so the debounced search runs
                        // with an empty query and empties the results.
                        searchInput!!.setText(null)
                    }
                })
                searchInput!!.requestFocus()
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_search, container, false)

        return view
    }

    override fun onStart() {
        super.onStart()

        // The listener is registered only while the fragment is started; onStop removes it.
        DBStatus.addListener(this)

        if (Config.getInstance().isBopisEnabled()) {
            // With BOPIS enabled and no BOPIS store chosen, selectBopisTab is called before the
            // adapter is refreshed.
            if (SelectedStoreService.getInstance().bopisStore == null) {
                tabBar!!.selectBopisTab()
            }

            onModelUpdated(false)
        }
    }

    override fun onStop() {
        super.onStop()

        DBStatus.removeListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val route: Route? = this.route
        // With no route or an unrecognised value, the adapter gets PRODUCTS_FIRST.
        val sectionOrder = SectionOrder.fromValue(
                route?.sectionOrder
        )
        tabBar = view.findViewById<View>(R.id.bopis_tabs) as BopisTabBar
        tabBar!!.setBopisTabsListener(object : BopisTabBar.BopisTabsListener {
            override fun onTabTextSelected(tabName: String?) {
                trackTap(tabName)
                // Re-renders from the stored lists only; no new search is made when the tab
                // changes.
                onModelUpdated(false)
            }
        })
        emptyStateFlipper = view.findViewById<View>(R.id.empty_state_flipper) as EmptyStateViewFlipper
        adapter = SearchAdapter(view.context, sectionOrder)
        layoutManager = GridLayoutManager(activity, 2)
        layoutManager!!.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Items of view type 1 take one of the two columns, so two sit side by side; every
                // other view type spans the full row.
                return if (adapter!!.getItemViewType(position) != 1) {
                    2
                } else {
                    1
                }
            }
        })
        val itemDecoration = SearchItemDecoration(
                resources.getDimensionPixelSize(R.dimen.major_inset)
        )
        val recyclerView: RecyclerView =
                (view.findViewById<View>(R.id.search_recycler_view) as RecyclerView)
        recyclerView.addItemDecoration(itemDecoration)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Pages only when idle, when more results remain past pageIndex * 20, and when the
                // field still holds the applied query. Otherwise a debounced search is pending and
                // will restart paging from page 0.
                if (!loading && totalCount > pageIndex * 20) {
                    if (Objects.equals(searchInput!!.text.toString(), query)) {
                        val visibleItemCount: Int = layoutManager!!.childCount
                        val totalItemCount: Int = layoutManager!!.itemCount
                        val first: Int = layoutManager!!.findFirstVisibleItemPosition()

                        // Loads more once the visible window reaches within 10 items of the end.
                        // With 40 items, first 20 and 5 visible, 25 < 30 so it returns; with first
                        // 25, 30 < 30 is false, so the next page is requested.
                        if (first + visibleItemCount < totalItemCount - 10) {
                            return
                        }

                        if (Config.getInstance()
                                        .getSearchOnlineEnabled() && NetworkStatus.isNetworkAvailable()
                        ) {
                            searchOnline(query)
                        } else {
                            // The offline path ignores pageIndex and replaces the list with the
                            // full local result set.
                            searchOffline(query)
                        }
                    }
                }
            }
        })
        // Initial search with whatever the field holds; an empty field just clears the lists and
        // the empty state.
        performSearch()
    }

    public override fun getPageName(): String {
        return tag
    }

    private fun searchOnline(query: String) {
        loading = true
        // Captured before the increment at the end, because the delayed runnable must know whether
        // this was the first page.
        val firstPage = pageIndex == 0

        // Show the progress indicator only if the first page takes a while to load
        progressHandler.postDelayed({
            // Runs 500 ms later: the indicator appears only if the first page is still loading by
            // then.
            if (firstPage && loading) {
                showLoading(2131887733)
            }
        }, 500L)

        // The callback forwards only when the calling context's fragment is a SearchFragment and
        // the action is still the current searchAction. It passes the query captured when this
        // request was made.
        searchAction = SearchAction(query, pageIndex * 20, CallingContext(this), object : AuthAction.Callback {
            override fun onConcluded(action: AuthAction, success: Boolean, error: AppError?) {
                val fragment = action.callingContext.fragment

                if (fragment is SearchFragment && action == searchAction) {
                    fragment.handleSearchCallback(action, success, error, query)
                }
            }
        })
        searchAction!!.execute()
        // Incremented right after the request, so handleSearchCallback already sees the new value:
        // for the first page, pageIndex is 1 when the response arrives.
        pageIndex++
    }

    private fun searchOffline(query: String) {
        var products: MutableList<Product?> = ArrayList()
        var stores: MutableList<Store?> = ArrayList()
        var bopisProducts: MutableList<Product?> = ArrayList()

        // An empty query skips every lookup, so all three lists are shown empty.
        if (query.length >= 1) {
            val search = DataObjectFilter()
            search.fileName = query
            products = Product(null).findAll<Product>(search).toMutableList()
            stores = Store(null).findAll<Store>(search).toMutableList()

            if (Config.getInstance()
                            .isBopisEnabled() && SelectedStoreService.getInstance().bopisStore != null
            ) {
                // The same file-name filter is reused with inventoryMode BopisStore, only when
                // BOPIS is enabled and a BOPIS store is selected.
                search.inventoryMode = StoreInventoryMode.BopisStore
                bopisProducts = Product(null).findAll<Product>(search).toMutableList()
            }
        }

        showResults(products, stores, bopisProducts)
        updateEmptyState()
    }

    private fun performSearch() {
        pageIndex = 0

        val query: String = if ((searchInput != null)) {
            searchInput!!.getText().toString()
        } else {
            ""
        }

        // A non-empty query goes online only when online search is enabled and the network is up;
        // otherwise it is looked up locally.
        if (query.length >= 1) {
            if (Config.getInstance()
                            .getSearchOnlineEnabled() && NetworkStatus.isNetworkAvailable()
            ) {
                searchOnline(query)
            } else {
                searchOffline(query)
            }

            return
        }

        val products: MutableList<Product?> = ArrayList()
        val stores: MutableList<Store?> = ArrayList()
        val bopisProducts: MutableList<Product?> = ArrayList()
        // An empty query bypasses both search paths, so loading is cleared here and the lists are
        // replaced directly.
        loading = false
        this.products = products
        this.stores = stores
        this.bopisProducts = bopisProducts
        refreshModel()
        updateEmptyState()
    }

    private fun updateEmptyState() {
        if (isAdded) {
            // The "missing results" state needs an empty adapter plus either typed text or no
            // search field. An empty field with no items hides the empty state, so a fresh screen
            // stays blank rather than showing "no results".
            if (adapter == null || adapter!!.itemCount <= 0) {
                if (searchInput == null || searchInput!!.length() != 0) {
                    showEmptyState(
                            getString(R.string.search_missing_results), null, null
                    )
                    return
                }
            }

            hideEmptyState()
        }
    }

    override fun onModelUpdated(userAction: Boolean) {
        val storeInventoryMode: StoreInventoryMode? = Prefs.getInstance()
                .storeInventoryMode

        // Tab labels are reset to zero counts on every refresh.
        tabBar!!.updateLabels(0, 0, false)

        // The all-items data and filterContext are shown unless BOPIS is enabled and Prefs is in
        // BopisStore mode. In that mode the adapter gets bopisProducts, no stores, and
        // bopisFilterContext.
        if (!Config.getInstance()
                        .isBopisEnabled() || storeInventoryMode != StoreInventoryMode.BopisStore
        ) {
            adapter!!.updateData(
                    products,
                    stores,
                    filterContext,
                    (if (searchInput != null) searchInput!!.text.toString() else null)
            )
        } else {
            adapter!!.updateData(
                    bopisProducts,
                    ArrayList(),
                    bopisFilterContext,
                    (if (searchInput != null) searchInput!!.text.toString() else null)
            )
        }
    }

    override fun onStatusChanged(status: DBStatus) {
        // Reruns the search only for finished updates that were forced or that came from the STORE
        // static database.
        if (status.statusType === DBStatus.StatusType.UPDATE_FINISHED &&
                (status.forced || status.type === StaticDB.StaticDBType.STORE)
        ) {
            performSearch()
        }
    }

    private fun showResults(products: List<Product?>, stores: List<Store?>, bopisProducts: List<Product?>) {
        loading = false
        this.products = products
        this.stores = stores
        this.bopisProducts = bopisProducts
        refreshModel()
    }

    private fun handleSearchCallback(
            action: AuthAction,
            success: Boolean,
            error: AppError?,
            query: String
    ) {
        // The BOPIS queries below always use BopisStore mode.
        val storeInventoryMode: StoreInventoryMode? = StoreInventoryMode.BopisStore

        var products: MutableList<Product?> = ArrayList()
        var stores: MutableList<Store?> = ArrayList()
        var bopisProducts: MutableList<Product?> = ArrayList()
        var storeOptions: DataObjectFilter? = DataObjectFilter()
        val isSearch: Boolean = action is SearchAction

        if (isSearch && success) {
            val searchAction: SearchAction = (action as SearchAction?)!!
            val offset: Int = searchAction.pageNumber

            // A response for the first page starts a fresh term list, so terms from an earlier
            // query do not carry over.
            if (offset == 0) {
                searchTerms.clear()
            }

            // The same cumulative term list serves as keywords and product IDs. Each response
            // therefore rebuilds the product list for all pages fetched so far, rather than only
            // the newest page.
            searchTerms.addAll(searchAction.suggestions!!)
            storeOptions!!.keywords = searchTerms
            storeOptions.productIds = searchTerms

            if (searchTerms.size > 0) {
                val sort: DataObjectSort? = DataObjectSort(
                        DataObjectSort.SortName.Default,
                        DataObjectSort.SortDirection.ASCENDING,
                        null,
                        storeOptions.productIds
                )
                products.addAll(Product(null).queryList<Product>(storeOptions, sort))

                if (Config.getInstance()
                                .isBopisEnabled() && SelectedStoreService.getInstance().bopisStore != null
                ) {
                    storeOptions.inventoryMode = storeInventoryMode

                    bopisProducts.addAll(Product(null).queryList<Product>(storeOptions, sort))
                }

                val filterParams: Map<String, List<String>>? = searchAction.responseHeaders

                // A first page, or a missing context, builds both contexts anew from the response
                // headers; later pages merge their header attributes into the existing ones.
                if (offset == 0 || filterContext == null || bopisFilterContext == null) {
                    filterContext = FilterContext(
                            searchAction.query, filterParams, null, StoreInventoryMode.AllItems
                    )
                    bopisFilterContext = FilterContext(
                            searchAction.query, filterParams, null, StoreInventoryMode.BopisStore
                    )
                } else {
                    filterContext!!.addAttributes(filterParams)
                    bopisFilterContext!!.addAttributes(filterParams)
                }
            }

            totalCount = searchAction.totalCount
            // Stores are loaded right away when they come first, otherwise only with the last page
            if (!adapter!!.isProductsFirst || (totalCount <= ((pageIndex * 20)) && query.length >= 1)) {
                storeOptions.fileName = query
                stores = Store(null).findAll<Store>(storeOptions).toMutableList()
            }

            // Recording the query lets scroll paging continue while the field text still matches
            // it.
            this.query = query
        } else if (error != null) {
            storeOptions!!.fileName = query

            if (query.length >= 1) {
                products = Product(null).findAll<Product>(storeOptions).toMutableList()
                stores = Store(null).findAll<Store>(storeOptions).toMutableList()

                if (Config.getInstance()
                                .isBopisEnabled() && SelectedStoreService.getInstance().bopisStore != null
                ) {
                    storeOptions!!.inventoryMode = storeInventoryMode

                    bopisProducts = Product(null).findAll<Product>(storeOptions).toMutableList()
                }
            }
        }

        val route: Route? = this.route
        var traceId: String? = null

        if (isSearch) {
            // The action's sortKey is sent to analytics as the trace id.
            traceId = (action as SearchAction?)!!.sortKey
        }

        // Analytics counts the cumulative products list and is recorded only for a non-empty query
        // with a route.
        if (!TextUtils.isEmpty(query) && route != null) {
            route.setSearchTerm(query)
            AnalyticsService.getInstance()
                    .trackSearch(query, route, products.size, traceId)
        }

        // Whatever branch ran, the results replace the shown lists and the empty state is
        // re-evaluated.
        showResults(products, stores, bopisProducts)
        updateEmptyState()
    }

    companion object {

        fun openTypedUri(fragment: SearchFragment) {
            if (fragment.searchInput != null) {
                // The whole field text, "///" prefix included, is parsed, and a Route built from
                // it is passed to TextUtils2.handleAsModal.
                val uri: Uri? = Uri.parse(fragment.searchInput!!.getText().toString())

                if (uri != null) {
                    val route = Route(uri, CallingContext(fragment))

                    TextUtils2.handleAsModal(route, route)
                }
            }
        }
    }
}
