/*
 * Shows the filter screen for a product assortment as a grid of section headers and option rows
 * built from the local model store. Each refresh runs runAction, which resolves the unfiltered
 * parent assortment and the selected filtered assortment. When either is not loaded, it queues a
 * ProductAssortmentAction request. It then builds a header of selected options plus one section
 * per filter, and onModelUpdated pushes that list to the adapter and updates the apply button
 * count. Picking an option points selectedId at another assortment and refreshes.
 */
package com.veldevan.shop.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veldevan.kernel.Logger
import com.veldevan.shop.AlertController
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.RouterService
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DBStatus
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.ModelContextStatus
import com.veldevan.shop.model.Prefs
import com.veldevan.shop.model.Product
import com.veldevan.shop.model.ProductAssortment
import com.veldevan.shop.model.ProductAssortmentFilter
import com.veldevan.shop.model.ProductAssortmentFilterOption
import com.veldevan.shop.model.findByUid
import com.veldevan.shop.network.LoginStatus
import com.veldevan.shop.network.productAssortmentAPI.ProductAssortmentAction
import com.veldevan.shop.service.AnalyticsService
import com.veldevan.shop.ui.adapter.ModelAdapter
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.filter.FilterCheckboxViewHolder
import com.veldevan.shop.ui.adapter.filter.FilterColourViewHolder
import com.veldevan.shop.ui.adapter.filter.FilterHeaderModel
import com.veldevan.shop.ui.adapter.filter.FilterHeaderViewHolder
import com.veldevan.shop.ui.adapter.filter.FilterOptionModelHolder
import com.veldevan.shop.ui.adapter.filter.FilterPillViewHolder
import com.veldevan.shop.ui.adapter.filter.FilterRadioModelHolder
import com.veldevan.shop.ui.adapter.filter.FilterRadioViewHolder
import com.veldevan.shop.ui.adapter.filter.FilterSectionModelHolder
import com.veldevan.shop.ui.adapter.filter.FilterSectionViewHolder
import com.veldevan.shop.ui.view.EmptyStateViewFlipper
import com.veldevan.shop.util.CallingContext
import app.gateway.TextUtils2

/**
 * Returned from getPageName as this screen's page name.
 */
private val PAGE_NAME: String = ProductAssortmentFilterFragment::class.java.simpleName

/**
 * Holding ProductAssortmentFilterFragment's Kotlin class name.
 */
private val TAG = TextUtils2.getKotlinClassName(ProductAssortmentFilterFragment::class.java)

/**
 * Receives database and model context updates, plus login changes through the LoginStatus listener
 * it adds, only between onStart and onStop.
 */
class ProductAssortmentFilterFragment : BaseFragment(), DBStatus.DBStatusListener, ModelContextStatus.ModelContextStatusListener {
    // Created in onViewCreated; before that, model updates only change models.
    private var adapter: ModelAdapter? = null
    // Uid of the assortment to show. runAction looks it up into assortment; option callbacks, the
    // clear menu and resetSelection change it before refreshing.
    private var selectedId: String? = null
    // The filtered assortment being shown, re-read from selectedId at the start of every
    // runAction.
    private var assortment: ProductAssortment? = null
    // The view that had focus when a progress dialog was shown, focused again in onModelUpdated.
    private var focusedView: View? = null
    private var applyButton: Button? = null
    private var countWarningView: TextView? = null
    // The unfiltered assortment from the route; clearing or resetting the filters selects its uid.
    private var parentAssortment: ProductAssortment? = null
    private var lastSelectedOption: FilterOptionModelHolder? = null

    // View type ids shared by the option models, the adapter's view holder factories and the grid
    // span lookup; the header uses type 0.
    class FilterTypes {
        companion object {
            const val SECTION = 1
            const val CHECKBOX = 2
            const val PILL = 3
            const val COLOUR = 4
            const val RADIO = 5
        }
    }

    // Switches to the assortment for one filter option, found by fusion id and campaign id within
    // the parent assortment. A stored copy that does not need a refresh is shown at once.
    // Otherwise a request is queued behind a blocking progress dialog, and its callback selects
    // whatever it finds afterwards.
    private fun selectFilterOption(filter: ProductAssortmentFilter, fusionId: String, cid: String?) {
        val candidates = ProductAssortment(filter).findByFusionId(fusionId, cid, parentAssortment?.uid)

        // Show an existing assortment
        if (candidates != null && !candidates.needsRefresh) {
            selectedId = candidates.uid
            refreshModel()
        } else {
            // We didn't find one, let's request one from the API
            val assortment = ProductAssortment()
            val action = ProductAssortmentAction(fusionId, cid, parentAssortment?.uid, false, assortment, CallingContext(this)) { it, success, error ->
                val context = hostActivity ?: return@ProductAssortmentAction

                // Reached only while a host activity exists; the dialog shown below is dismissed
                // whatever the outcome.
                dismissProgressDialog()

                context.currentFocus?.requestFocus()

                val parentAssortment = parentAssortment

                // The result is found by looking it up again with the same fusion id, campaign id
                // and parent uid.
                val returnedAssortment = ProductAssortment().findByFusionId(fusionId, cid, parentAssortment?.uid)

                if (success && returnedAssortment != null) {
                    selectedId = returnedAssortment.uid

                    refreshModel()
                }
                else if (error != null && error.errorCode != "atg_down") {
                    AlertController.instance.showErrorDialog(context, error, null)
                }
            }
            action.requeue()

            // Saved so onModelUpdated can restore focus once the model refreshes.
            focusedView = hostActivity?.currentFocus

            showProgressDialog(0, true)
        }
    }

    // Toggles a section and edits the adapter directly, inserting or removing its options right
    // after the header. Example: a header at index 3 with four options inserts them at 4 to 7, or
    // removes four items from index 4. The flag stays on the holder, which the next runAction
    // reads to keep the expansion.
    private val sectionUpdater: (FilterSectionModelHolder) -> Unit = { model ->
        model.isExpanded = !model.isExpanded

        adapter?.indexOfItem(model)?.let {
            // A negative index means the header is not in the adapter, so nothing changes.
            if (it >= 0) {
                if (model.isExpanded) {
                    adapter?.insertItems(it + 1, model.filterOptions)
                }
                else {
                    adapter?.removeItemRange(it + 1, model.filterOptions.size)
                }
            }
        }
    }

    // Used by the extra all option of radio filters, which goes back to the parent assortment.
    private val allRadioOptionCallback: (FilterOptionModelHolder) -> Unit = {
        resetSelection() //clear selection
    }

    // Records the tapped option and switches to its assortment.
    private val optionSelectedCallback: (FilterOptionModelHolder) -> Unit = { filterOptionModel ->
        lastSelectedOption = filterOptionModel
        selectFilterOption(filterOptionModel.filterSection, filterOptionModel.fusionUid, filterOptionModel.campaignId)
    }

    // Used by the header row for its selected options; unlike the option callback, it does not
    // update lastSelectedOption.
    private val headerCallback: (FilterOptionModelHolder) -> Unit = { filterOptionModel ->
        selectFilterOption(filterOptionModel.filterSection, filterOptionModel.fusionUid, filterOptionModel.campaignId)
    }

    // -- Model

    private var models = ArrayList<ModelHolder>()

    // Rebuilds models from the store on each refresh, keeping the previous list as oldModels to
    // carry section expansion over. The final callback.run() continues the refresh. The path that
    // requests the filtered assortment returns before it, and that request's callback refreshes
    // again.
    override fun runAction(callback: Runnable) {
        assortment = ProductAssortment().findByUid(selectedId)

        val oldModels = models
        models = ArrayList()

        //first get parentAssortment
        if (parentAssortment?.context == null) {
            // The parent is resolved again while it is missing or has no context; the route names
            // it through productAssortment.
            val route = route
            val parentAssortment = ProductAssortment().findByUid(route?.productAssortment)

            val unfilteredId = parentAssortment?.getFusionUid()
            if (parentAssortment != null && unfilteredId != null) {
                val filterFilter = DataObjectFilter()

                filterFilter.descriptionContains = parentAssortment.uid
                filterFilter.source = parentAssortment.source
                filterFilter.isZoned = true

                // If no zoned filter options mention the parent's uid, the stored parent is used
                // as it is. Otherwise its version is requested with its cid and unfiltered uid,
                // and building goes on meanwhile with the current parent value.
                if (ProductAssortmentFilterOption(assortment).findAll<ProductAssortmentFilterOption>(filterFilter).isEmpty()) {
                    this.parentAssortment = parentAssortment
                }
                else {
                    val beginDate = parentAssortment.getCid()
                    val endDate = parentAssortment.getUnfilteredUid()

                    ProductAssortmentAction(unfilteredId, beginDate, endDate, true, parentAssortment, CallingContext(this)) { it, success, error ->
                        val context = hostActivity ?: return@ProductAssortmentAction

                        dismissProgressDialog()

                        // The result is found by the action's queryId and becomes the parent
                        // before another refresh.
                        val returnedAssortment = ProductAssortment().findByUid((it as? ProductAssortmentAction)?.queryId)

                        if (success && returnedAssortment != null) {
                            this@ProductAssortmentFilterFragment.parentAssortment = returnedAssortment

                            refreshModel()
                        }
                        else if (error != null && error.errorCode != "atg_down") {
                            AlertController.instance.showErrorDialog(context, error, null)
                        }
                    }.requeue()

                    focusedView = hostActivity?.currentFocus

                    showProgressDialog(0, true)
                }
            }
        }

        //2) if we have the filtered assortment, show that
        var assortment = assortment
        val assortmentId = assortment?.getFusionUid()

        // A filtered assortment without context is looked up again by uid; when that finds
        // nothing, it is requested by fusion id under the current parent.
        if (assortment != null && assortment.context == null && assortmentId != null) {
            val filteredAssortment = ProductAssortment().findByUid(assortment.uid)

            if (filteredAssortment != null) {
                selectedId = filteredAssortment.uid

                assortment = filteredAssortment
            }
            else {
                val currentParentAssortment = parentAssortment?.uid

                ProductAssortmentAction(assortmentId, null, currentParentAssortment, false, assortment, CallingContext(this)) { it, success, error ->
                    val context = hostActivity ?: return@ProductAssortmentAction

                    dismissProgressDialog()

                    val ppl = ProductAssortment()
                    val fusionReturnedAssortment = ppl.findByFusionId(assortmentId, null, parentAssortment?.uid)

                    if (success && fusionReturnedAssortment != null) {
                        selectedId = fusionReturnedAssortment.uid

                        refreshModel()
                    }
                    else if (error != null && error.errorCode != "atg_down") {
                        AlertController.instance.showErrorDialog(context, error, null)
                    }
                }.requeue()

                focusedView = hostActivity?.currentFocus

                showProgressDialog(0, true)

                // Stops without running callback or building the list; the request callback's
                // refreshModel starts a new pass.
                return
            }
        }

        // Selected options across all filters, shown together in the header row.
        val selectedOptions = ArrayList<FilterOptionModelHolder>()

        if (assortment != null) {
            // 1) are there filters available?
            val filterFilter = DataObjectFilter()

            filterFilter.descriptionContains = assortment.uid
            filterFilter.source = assortment.source

            // For each filter
            for (filter in ProductAssortmentFilter(assortment).findAll<ProductAssortmentFilter>(filterFilter)) {
                // Example: if a filter's fusion filter uid matches a section that was expanded in
                // the previous list, the new section starts expanded too; new filters start
                // collapsed.
                val previousFilters = oldModels.filter { it is FilterSectionModelHolder }
                        .map { it as FilterSectionModelHolder }

                // Use the previous expanded state if it existed
                var isExpanded = false

                for (previousFilter in previousFilters) {
                    if (previousFilter.filter.getFusionFilterUid() == filter.getFusionFilterUid()) {
                        isExpanded = previousFilter.isExpanded

                        break
                    }
                }

                // get the filter's options
                val optionFilter = DataObjectFilter()

                // Options are matched to their filter through orderId and source.
                optionFilter.orderId = filter.uid
                optionFilter.source = filter.source

                var options = ProductAssortmentFilterOption(filter).findAll<ProductAssortmentFilterOption>(optionFilter) as List<ProductAssortmentFilterOption>

                //search the entire filtered assortment for additional options that won't show up using the filter id

                val parentAssortmentId = parentAssortment?.uid
                val fusionFilterUid = filter.getFusionFilterUid()
                // The parent's filter with the same fusion filter uid, when the parent is known.
                val parentFilter: ProductAssortmentFilter? =
                        if (parentAssortmentId != null && fusionFilterUid != null)
                            ProductAssortmentFilter(parentAssortment).findFilter(parentAssortmentId, fusionFilterUid)
                        else null

                // When the parent has this filter, the option list is rebuilt in the parent's
                // order so options absent from the filtered assortment still appear. Each parent
                // option is replaced by the filtered assortment's option with the same fusion
                // option uid, when one exists.
                if (parentAssortmentId != null && fusionFilterUid != null && parentFilter != null) {
                    val fullFilteredAssortmentFilterOpts = ArrayList<ProductAssortmentFilterOption>()

                    val filteredParentAssortmentOptionFilter = DataObjectFilter()

                    filteredParentAssortmentOptionFilter.orderId = parentFilter.uid
                    filteredParentAssortmentOptionFilter.source = parentFilter.source

                    val filteredParentAssortmentOptions = ProductAssortmentFilterOption(parentFilter).findAll<ProductAssortmentFilterOption>(filteredParentAssortmentOptionFilter) as List<ProductAssortmentFilterOption>

                    for (fusionFilterOpts in filteredParentAssortmentOptions) {
                        //get the zone variant of the filter option if possible
                        val fusionZonedFilterFilterOptionFilter = DataObjectFilter()

                        fusionZonedFilterFilterOptionFilter.orderId = filter.uid
                        fusionZonedFilterFilterOptionFilter.source = filter.source
                        // The fusion option uid is matched through the filter's firstName field.
                        fusionZonedFilterFilterOptionFilter.firstName = fusionFilterOpts.getFusionOptionUid()

                        val zoneVariantOption = ProductAssortmentFilterOption(assortment).findAll<ProductAssortmentFilterOption>(fusionZonedFilterFilterOptionFilter).firstOrNull()

                        if (zoneVariantOption != null) {
                            fullFilteredAssortmentFilterOpts.add(zoneVariantOption)
                        }
                        else {
                            fullFilteredAssortmentFilterOpts.add(fusionFilterOpts)
                        }
                    }

                    // Options found only in the filtered assortment are appended after the
                    // parent's and logged as warnings.
                    for (option in options) {
                        if (!fullFilteredAssortmentFilterOpts.contains(option)) {
                            fullFilteredAssortmentFilterOpts.add(option)

                            Logger.w(this, "Found a filter option that wasn't included in the unfiltered assortment: ${option.uid}")
                        }
                    }

                    //we found that we're missing some filteroptions, let's merge them together
                    options = fullFilteredAssortmentFilterOpts
                }

                // Is it multiselect?
                val optionHolders = ArrayList<FilterOptionModelHolder>()
                val selectedOptionHolders = ArrayList<FilterOptionModelHolder>()

                // Picks one view type for the whole filter, defaulting to pills. Single-select
                // filters become radios. Otherwise an option with a colour group makes colour
                // swatches, pill-style filters skip the name check, and a name longer than four
                // characters makes checkboxes. Example: a multi-select, non-pill filter with names
                // S, M and Large becomes CHECKBOX at Large. An empty option list stays PILL.
                var modelType = FilterTypes.PILL
                for (option in options) {
                    if (filter.getMultiSelect() == false) {
                        modelType = FilterTypes.RADIO
                        break
                    }
                    if (!(option.getColorGroup().isNullOrEmpty())) {
                        modelType = FilterTypes.COLOUR
                        break
                    }
                    if (filter.getPillStyle() == true) {
                        continue
                    }
                    if ((option.getName()?.length ?: 0) > 4) {
                        modelType = FilterTypes.CHECKBOX
                        break
                    }
                }

                // Stays true only while no option is selected; it then tells the all radio to
                // start checked.
                var isFirstOption = true
                // For each option
                for (option in options) {
                    val fusionId = option.getFusionUid()

                    // Options without a fusion uid cannot be selected, so they get no row.
                    if (fusionId == null) {
                        continue
                    }

                    // Determine whether it should be disabled

                    val disabled = option.getProductAssortmentFilterUid() != filter.uid || (option.getItemCount() ?: 0) <= 0


                    // Create the model
                    val model = when(modelType) {
                        // The enabled flag is the negation of disabled. Options taken from the
                        // parent's filter, or with an item count of zero or null, are disabled; a
                        // parent option with 12 items is still disabled because it belongs to
                        // another filter.
                        FilterTypes.RADIO -> FilterRadioModelHolder(modelType, filter, option, fusionId, null, !disabled, optionSelectedCallback)
                        else ->  FilterOptionModelHolder(modelType, filter, option, fusionId, null, !disabled, optionSelectedCallback)
                    }
                    optionHolders.add(model)

                    //we also want to check for all options and fill in that radio if nothing is selected
                    if (option.isSelected()) {
                        selectedOptionHolders.add(model)
                        isFirstOption = false
                    }
                }

                val aassortmentFusionId = assortment.getFusionUid()

                // Radio filters get an extra first option with no option object. It points at the
                // current assortment and resets to the parent when picked.
                if (modelType == FilterTypes.RADIO && aassortmentFusionId != null) {
                    val assortmentCid = assortment.getCid()
                    val allOptionHolder = FilterRadioModelHolder(modelType, filter, null, aassortmentFusionId, assortmentCid, true, allRadioOptionCallback, isFirstOption)

                    optionHolders.add(0, allOptionHolder)
                }


                val sectionModel = FilterSectionModelHolder(FilterTypes.SECTION, filter, optionHolders, isExpanded, sectionUpdater)

                // Add the header to the list
                models.add(sectionModel)

                // Option rows follow their section only when expanded, matching where
                // sectionUpdater inserts and removes them.
                if (isExpanded) {
                    models.addAll(optionHolders)
                }

                selectedOptions.addAll(selectedOptionHolders)
            }

        }
        // The header uses view type 0 and always goes first, so models holds at least one item.
        val headerModel = FilterHeaderModel(0, selectedOptions, headerCallback)
        models.add(0, headerModel)

        // Continue
        callback.run()
    }

    // Pushes the built list to the adapter, then updates the apply button and count warning from
    // the current assortment's stored products.
    override fun onModelUpdated(async: Boolean) {
        focusedView?.requestFocus()

        adapter?.replaceItems(models)

        // get the actual number of products in the assortment
        val assortment = assortment

        // Counts products stored for the current assortment; a null result or no assortment counts
        // as 0.
        val fusionItemCount = if (assortment != null) {
            val productFilter = DataObjectFilter()

            productFilter.descriptionContains = assortment.uid

            Product(assortment).findAll<Product>(productFilter)?.size ?: 0
        }
        else {
            0
        }

        val assortmentItemCount = this.assortment?.getItemCount()

        applyButton?.text = Controller.instance.getString(R.string.apply_filters, fusionItemCount)

        // Example: 18 stored products against an item count of 40 shows the warning when the
        // config flag is on; INVISIBLE keeps its space in the layout.
        if (Config.instance.isFusionFiltersCountEnabled && assortmentItemCount != null && fusionItemCount < assortmentItemCount) {
            countWarningView?.visibility = View.VISIBLE
        }
        else {
            countWarningView?.visibility = View.INVISIBLE
        }

        // More than one item means at least one filter section beyond the header; otherwise an
        // empty state offers to close the screen.
        if (models.size > 1) {
            hideEmptyState()
        }
        else {
            val closeRoute = Route("/close", CallingContext(this))
            val resources = Controller.instance.resources

            showEmptyState(
                    resources.getString(R.string.empty_filter_error_title),
                    resources.getString(R.string.empty_product_filter_message),
                    View.OnClickListener { Controller.instance.handleRoute(closeRoute) })
        }
    }

    // -- DBStatus.DBStatusListener

    override fun onStatusChanged(dbStatus: DBStatus) {
        // Only forced, finished database updates rebuild the list.
        if (dbStatus.statusType == DBStatus.StatusType.UPDATE_FINISHED && dbStatus.forced) {
            refreshModel()
        }
    }

    // -- LoginStatus.LoginStatusListener

    override fun onLoginStatusChanged(loginStatus: LoginStatus) {
        // Logging out dismisses any progress dialog and returns to the shop home route; the list
        // is refreshed in every case.
        if (!LoginStatus.isLoggedIn()) {
            dismissProgressDialog()

            RouterService.instance.popToRoute("/shop_home")
        }

        refreshModel()
    }
    
    // -- ModelContextStatus.ModelContextStatusListener
    
    override fun onStatusChanged(status: ModelContextStatus) {
        when (status.status) {
            ModelContextStatus.StatusType.LOGOUT_MODEL_CONTEXT_CHANGE -> refreshModel()
            else -> {}
        }
    }

    // -- Fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Needed for onCreateOptionsMenu to be called with the clear menu.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.clear_menu, menu)

        super.onCreateOptionsMenu(menu, inflater)

        // Clearing selects the parent assortment, dropping all filters; returning true consumes
        // the click.
        menu.findItem(R.id.clear).setOnMenuItemClickListener { menuItem ->
            selectedId = parentAssortment?.uid

            refreshModel()

            true
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_product_filter, container, false)
    }

    // -- Activity

    override fun onStart() {
        super.onStart()

        // Subscribed only while started, matching the removals in onStop; the refresh below then
        // runs with listeners in place.
        DBStatus.addListener(this)
        ModelContextStatus.addListener(this)
        LoginStatus.addListener(this)

        showMessageResource(R.string.loading_data)

        refreshModel()
    }

    override fun onStop() {
        super.onStop()

        DBStatus.removeListener(this)
        ModelContextStatus.removeListener(this)
        LoginStatus.removeListener(this)
    }

    // Shared by the all radio option: selects the parent assortment and rebuilds.
    private fun resetSelection() {
        val selectedId = parentAssortment?.uid
        this.selectedId = selectedId
        refreshModel()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        emptyStateFlipper = view.findViewById<EmptyStateViewFlipper>(R.id.empty_state_flipper)

        applyButton = view.findViewById<Button>(R.id.apply_filters_button)
        countWarningView = view.findViewById<TextView>(R.id.product_assortment_count_warning)

        // Saves the chosen assortment uid, or an empty string when none is shown, then closes. If
        // a selection exists, it also tracks a filter interaction route for it.
        applyButton?.setOnClickListener {
            Prefs.getInstance().filteredProductAssortmentUid = assortment?.uid ?: ""

            Controller.instance.handleRoute(Route("/close", CallingContext(this)))


            if (selectedId != null) {
                val interactionRoute = Route("/filter_interaction", CallingContext(this))

                interactionRoute.productAssortment = selectedId

                AnalyticsService.instance.trackRoute(interactionRoute, true)
            }

        }

        // Each factory is keyed by a FilterTypes id, or 0 for the header, matching the model types
        // built in runAction.
        val adapter = ModelAdapter(context)
        this.adapter = adapter
        adapter.registerViewHolderFactory(FilterHeaderViewHolder.createViewHolderFactory(0, R.layout.viewholder_filter_header))
        adapter.registerViewHolderFactory(FilterSectionViewHolder.createFactory(FilterTypes.SECTION, R.layout.viewholder_filter_section))
        adapter.registerViewHolderFactory(FilterRadioViewHolder.createFactory(FilterTypes.RADIO, R.layout.viewholder_filter_radio))
        adapter.registerViewHolderFactory(FilterCheckboxViewHolder.createViewHolderFactory(FilterTypes.CHECKBOX, R.layout.viewholder_filter_checkbox))
        adapter.registerViewHolderFactory(FilterPillViewHolder.createViewHolderFactory(FilterTypes.PILL, R.layout.viewholder_filter_pill))
        adapter.registerViewHolderFactory(FilterColourViewHolder.createViewHolderFactory(FilterTypes.COLOUR, R.layout.viewholder_filter_colour))

        adapter.replaceItems(models)

        // A ten-span grid: pills take 2 spans so five fit a row, colour swatches take 5 so two
        // fit, and all other rows take the full width.
        val layoutManager = GridLayoutManager(context, 10)

        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(i: Int): Int {
                val adapter = this@ProductAssortmentFilterFragment.adapter
                val type = adapter?.getItemViewType(i)

                return when (type) {
                    FilterTypes.PILL -> 2
                    FilterTypes.COLOUR -> 5
                    else -> 10
                }
            }
        }

        val productRecyclerView = view.findViewById<RecyclerView>(R.id.product_filter_recycler)
        productRecyclerView.setLayoutManager(layoutManager)
        productRecyclerView.setItemAnimator(DefaultItemAnimator())
        productRecyclerView.setAdapter(adapter)

        // Starts from the route's filtered assortment; onViewCreated runs before onStart, so the
        // first refresh uses it.
        selectedId = route?.filteredProductAssortment
    }

    override fun getPageName(): String {
        return PAGE_NAME
    }
}
