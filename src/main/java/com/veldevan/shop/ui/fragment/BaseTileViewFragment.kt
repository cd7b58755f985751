/*
 * Loads the tiles for this fragment's route slugs, turns them into model holders and shows them in
 * a RecyclerView and in two optional LinearLayout containers. BaseFragment.refreshModel calls the
 * overridden runAction, which starts a coroutine that loads tiles in one of two ways, chosen by
 * Config.isTileRendererV2Enabled: the V1 database query (getTilesForSlug, processTiles,
 * filterTiles) or the V2 TileTree loaders followed by the renderTree transform chain. The result
 * goes to applyTileUpdate, which splits the holders between the containers and the adapter, or
 * stores them in pendingUpdate until onResume. Its callback is BaseFragment.performUpdate, which
 * calls onModelUpdated to set the background and the empty state. Managed listeners created in
 * onCreate, registered in onStart and unregistered in onStop call refreshModel when the model
 * context, the region database or the login changes, and CMS update statuses drive the Contentful
 * preview refresh.
 */
package com.veldevan.shop.ui.fragment

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.AnyThread
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewbinding.ViewBinding
import com.bumptech.glide.Glide
import com.veldevan.kernel.DateUtil
import com.veldevan.kernel.Logger
import com.veldevan.shop.AlertController
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.RouterService
import com.veldevan.shop.model.AuthActionStatus
import com.veldevan.shop.model.BaseTagEvaluator
import com.veldevan.shop.model.CMSContentSource
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.DataObjectSort
import com.veldevan.shop.model.DataObjectSource
import com.veldevan.shop.model.ITile
import com.veldevan.shop.model.IdentifierResolver
import com.veldevan.shop.model.Model
import com.veldevan.shop.model.ModelContext
import com.veldevan.shop.model.ProfileInfo
import com.veldevan.shop.model.StaticDB
import com.veldevan.shop.model.TagEvaluation
import com.veldevan.shop.model.TagEvaluator
import com.veldevan.shop.model.TagEvaluatorChain
import com.veldevan.shop.model.Tile
import com.veldevan.shop.model.TileProperty
import com.veldevan.shop.model.TileProxy
import com.veldevan.shop.model.TileType
import com.veldevan.shop.model.findByUid
import com.veldevan.shop.model.verticalPosition
import com.veldevan.shop.network.NetworkStatus
import com.veldevan.shop.network.cms.CMSContentType
import com.veldevan.shop.network.cms.action.CMSContentUpdateAction
import com.veldevan.shop.ui.adapter.ModelAdapter
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.Worklet
import com.veldevan.shop.ui.adapter.WorkletOwner
import com.veldevan.shop.ui.view.EmptyStateViewFlipper
import com.veldevan.shop.ui.view.tile.CardViewHolder
import com.veldevan.shop.ui.view.tile.ContextProvider
import com.veldevan.shop.ui.view.tile.GridViewHolder
import com.veldevan.shop.ui.view.tile.ITileActionRegistry
import com.veldevan.shop.ui.view.tile.ITileFactoryRegistry
import com.veldevan.shop.ui.view.tile.ITileToModelHolderTransformerRegistry
import com.veldevan.shop.ui.view.tile.Interpolator
import com.veldevan.shop.ui.view.tile.MenuTableEntryViewHolder
import com.veldevan.shop.ui.view.tile.SpacerModelHolder
import com.veldevan.shop.ui.view.tile.TabBarViewHolder
import com.veldevan.shop.ui.view.tile.TileActionContext
import com.veldevan.shop.ui.view.tile.TileModelHolder
import com.veldevan.shop.ui.view.tile.TileToModelHolderTransformerContext
import com.veldevan.shop.ui.view.tile.TileToModelHolderTransformerRegistry
import com.veldevan.shop.ui.view.tile.containerTransformer
import com.veldevan.shop.ui.view.tile.createDefaultRegistry
import com.veldevan.shop.ui.view.tile.createRegistry
import com.veldevan.shop.ui.view.tile.targetDate
import com.veldevan.shop.ui.view.tile.getTileTypeOrdinal
import com.veldevan.shop.ui.view.tile.InfoCardTileTransformer
import com.veldevan.shop.ui.view.tile.isContentStart
import com.veldevan.shop.ui.view.tile.isTimerContentMarker
import com.veldevan.shop.ui.view.tile.defaultModelPrecacheRegistry
import com.veldevan.shop.ui.view.tile.SelectOneByDateTileTransformer
import com.veldevan.shop.ui.view.tile.SelectFirstTileTransformer
import com.veldevan.shop.ui.view.tile.defaultTilePrecacheRegistry
import com.veldevan.shop.ui.view.tile.tiletree.TileTree
import com.veldevan.shop.ui.view.tile.tiletree.loader.DatabaseTileTreeLoader
import com.veldevan.shop.ui.view.tile.tiletree.loader.TileTreeLoader
import com.veldevan.shop.ui.view.tile.tiletree.transform.InterpolationTransform
import com.veldevan.shop.ui.view.tile.tiletree.transform.PrecacheTransform
import com.veldevan.shop.ui.view.tile.tiletree.transform.RemoveEmptyContainersTransform
import com.veldevan.shop.ui.view.tile.tiletree.transform.RenameTilePropertyTransform
import com.veldevan.shop.ui.view.tile.tiletree.transform.RenameTileTypeTransform
import com.veldevan.shop.ui.view.tile.tiletree.transform.RenderableTilesTreeTransform
import com.veldevan.shop.ui.view.tile.tiletree.transform.ReplaceInvisibleContainersTransform
import com.veldevan.shop.ui.view.tile.tiletree.transform.RoutabilityTransform
import com.veldevan.shop.ui.view.tile.tiletree.transform.SelectOneSubcomponentTransform
import com.veldevan.shop.ui.view.tile.tiletree.transform.SelectedTabProvider
import com.veldevan.shop.ui.view.tile.tiletree.transform.TabBarTransform
import com.veldevan.shop.ui.view.tile.tiletree.transform.TagEvaluationTransform
import com.veldevan.shop.ui.view.tile.tiletree.transform.TileTreeTransform
import com.veldevan.shop.util.BackgroundViewTarget
import com.veldevan.shop.util.CallingContext
import java.util.Date
import java.util.Stack
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A base fragment class for fragments that wish to display Tiles inside of a RecyclerView as the primary content
 */
abstract class BaseTileViewFragment<T : ViewBinding> : BaseFragment(), WorkletOwner {

    /**
     * Supplies the factory registry, animator, layout manager and adapter for the list.
     * onCreateView reads layoutManager and itemAnimator each time it builds a view. The same
     * tileFactoryRegistry is shared by the adapter and both ViewContainers, and runAction resets
     * it before every load.
     */
    interface RecyclerViewConfigurator {
        val tileFactoryRegistry: ITileFactoryRegistry
        val itemAnimator: RecyclerView.ItemAnimator?
        val layoutManager: RecyclerView.LayoutManager
        fun createAdapter(context: Context): ModelAdapter
    }

    /**
     * Synchronous loads on Dispatchers.Main, and both asynchronous modes load on
     * Dispatchers.Default. Only AsynchronousWithAutoRetryOnModelContextLoss starts the load again
     * when Model.instance.context changed while it ran. AsynchronousWithPotentialDataLoss applies
     * whatever was loaded.
     */
    enum class TileLoadingMode {
        Synchronous,
        AsynchronousWithPotentialDataLoss,
        AsynchronousWithAutoRetryOnModelContextLoss
    }

    /**
     * The runtime subclass's simple name, used in log messages and also returned by getPageName as
     * the analytics page name.
     */
    private val logTag: String = this::class.java.simpleName

    /**
     * The ModelAdapter instance being used by the RecyclerView
     */
    lateinit var modelAdapter: ModelAdapter
        /**
         * Assigned only in the first onCreateView, then kept when the view is recreated, so the
         * adapter and its items outlive onDestroyView.
         */
        private set
    /**
     * Set in onCreateView and cleared in onDestroyView, so binding() throws outside the view's
     * lifetime.
     */
    private var binding: T? = null
    /**
     * The slug whose tiles are on screen. It is null when V1 fell back to the slug-less query or
     * V2 found no tree.
     */
    var currentSlug: String? = null
        private set
    /**
     * Rebuilt in every onCreateView around the current layouts. The holder lists they show are
     * kept separately, so a new view shows the last holders again.
     */
    private var primaryContainer: ViewContainer? = null
    private var secondaryContainer: ViewContainer? = null
    /**
     * V1 only: a proxy for the page tile of the last V1 load. getTitle and onModelUpdated read its
     * title and subtitle. It keeps its earlier value when a new load has no page tile.
     */
    private var rootTile: ITile? = null
    /**
     * The last image URL loaded into the root background, kept so the same image isn't requested
     * twice. It is reset in onDestroyView so that a new view loads the image again.
     */
    private var backgroundUrl: String? = null
    /**
     * The last tree that renderTree returned in V2; getTitle reads its label.
     */
    var tileTree: TileTree? = null
        private set
    /**
     * The load in flight. runAction cancels it before starting a new one and onDestroy cancels it,
     * so only the newest load can be applied.
     */
    private var loadJob: Job? = null
    /**
     * A finished load of (slug, tiles, callback) that came in while the fragment wasn't resumed.
     * Each later load replaces it, so onResume applies only the latest.
     */
    private var pendingUpdate: Triple<String?, List<ITile>, Runnable>? = null
    /**
     * The CMS update that refreshContentfulContent queued. onStatusChanged hides the refresh
     * indicator only when a status arrives for this same action.
     */
    private var pendingContentUpdate: CMSContentUpdateAction? = null

    /**
     * Created in onCreate, registered in onStart, unregistered in onStop and destroyed in
     * onDestroy, so these callbacks need onCreate to have run first.
     */
    private lateinit var managedListeners: List<ManagedListener>

    /**
     * Lazy because it needs a Context. The first use, in runAction or onCreateView, must come
     * after the fragment is attached, or context!! throws.
     */
    open val recyclerViewConfigurator: RecyclerViewConfigurator by lazy {
        DefaultRecyclerViewConfigurator(context!!)
    }

    abstract fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): T

    /**
     * onCreateView dereferences this, getPrimaryLayout and getSecondaryLayout with !!, so
     * subclasses must return views from their binding by then.
     */
    abstract fun getRecyclerView(): RecyclerView?

    abstract fun getPrimaryLayout(): LinearLayout?

    abstract fun getSecondaryLayout(): LinearLayout?

    abstract fun getEmptyStateFlipper(): EmptyStateViewFlipper?

    abstract fun getTitleResId(): Int

    /**
     * Read twice for each load: once to pick the dispatcher and once afterwards to decide whether
     * to retry.
     */
    abstract fun getLoadingMode(): TileLoadingMode

    /**
     * Throws between onDestroyView and the next onCreateView; code that may run then uses
     * bindingOrNull.
     */
    fun binding(): T = binding!!

    protected fun bindingOrNull(): T? = binding

    /**
     * The default returns null for every tag. Because tagEvaluatorChain is built lazily, a
     * subclass override is used as long as the chain isn't touched during construction.
     */
    open val tagEvaluator: TagEvaluator = object : TagEvaluator {
        override fun evaluate(tag: String, tile: ITile): TagEvaluation? =
            null
    }

    /**
     * The subclass evaluator is listed ahead of BaseTagEvaluator. The chain is shared by tag
     * matching in filterTiles and by TagEvaluationTransform.
     */
    val tagEvaluatorChain: TagEvaluatorChain by lazy {
        TagEvaluatorChain(listOf(tagEvaluator, BaseTagEvaluator()))
    }

    /**
     * Maps four profile identifiers to fields of the ProfileInfo singleton, and every other
     * identifier to null. The interpolator and each TileProxy use it.
     */
    private val identifierResolver: IdentifierResolver = object : IdentifierResolver {
        override fun resolve(identifier: String): String? =
            when (identifier) {
                "profile.first_name" -> ProfileInfo(null).singleton().firstName
                "profile.last_name" -> ProfileInfo(null).singleton().lastName
                "profile.full_name" -> ProfileInfo(null).singleton().fullName
                "profile.email" -> ProfileInfo(null).singleton().email
                else -> null
            }
    }

    /**
     * One interpolator shared by RoutabilityTransform, InterpolationTransform and every
     * transformer context.
     */
    private val interpolator: Interpolator = Interpolator(identifierResolver)

    /**
     * The default picks no tab, with index -1 and id null. TabBarTransform asks this provider, so
     * subclasses override it to select a tab.
     */
    open val selectedTabProvider: SelectedTabProvider = object : SelectedTabProvider {
        override fun getSelectedIndex(tabBar: ITile): Int =
            -1

        override fun getSelectedTabId(tabBar: ITile): String? =
            null
    }

    /**
     * The uid of the CMSContentSource that refreshContentfulContent looks up.
     */
    private val membershipUid: String? = "membership-uid"

    /**
     * Tried in order for each slug in loadTilesV2, and the first non-null tree wins.
     */
    private var tileTreeLoaders: List<TileTreeLoader> = listOf(
        DatabaseTileTreeLoader()
    )

    /**
     * Model holders shown in the primary container
     */
    private var primaryModelHolders: MutableList<ModelHolder> = mutableListOf()

    /**
     * Model holders shown in the secondary container
     */
    private var secondaryModelHolders: MutableList<ModelHolder> = mutableListOf()

    /**
     * Tiles of the last rendered tile tree.
     */
    private var tiles: List<TileTree.Tile> = mutableListOf()

    /**
     * Properties of the page tile of the last loaded tile tree.
     */
    private var tileProperties: MutableMap<String, String> = hashMapOf()

    /**
     * Decorates the give tileTree by applying
     * - filters
     * - interpolations
     * - transforms
     * - data access
     *
     * @return [TileTree] instance containing the tiles that are right to display
     */
    @AnyThread
    fun renderTree(
        tree: TileTree,
        isActive: () -> Boolean = { true }
    ): TileTree {
        val tile = Tile()

        // The transforms run in list order, each on the previous result, so moving one changes
        // what the later ones see. RoutabilityTransform is given refreshModel as its completion.
        val transforms: List<TileTreeTransform> = listOf(
            RenameTileTypeTransform(tile),
            RenameTilePropertyTransform(tile),
            TagEvaluationTransform(tagEvaluatorChain),
            RoutabilityTransform(interpolator, completion = { refreshModel() }),
            SelectOneSubcomponentTransform(),
            ReplaceInvisibleContainersTransform(),
            RemoveEmptyContainersTransform(),
            InterpolationTransform(interpolator = interpolator),
            TabBarTransform(selectedTabProvider),
            RenderableTilesTreeTransform(this),
            PrecacheTransform(defaultTilePrecacheRegistry)
        )

        var current = tree
        // isActive is checked before each step. If the load is cancelled part way, the untouched
        // input tree is returned and not a half-transformed one.
        for (transform in transforms) {
            if (!isActive()) {
                return tree
            }

            current = transform.transformTree(current)
        }
        return current
    }

    /**
     * Decides if the search menu option should be shown on the screen.
     */
    abstract fun showsSearchMenu(): Boolean

    /**
     * Decides if the cart menu option should be shown on the screen.
     */
    abstract fun showsCartMenu(): Boolean

    /**
     * Runs after every applied tile update: it sets the title from the new tiles and stops the
     * swipe-refresh spinner.
     */
    open fun onTilesUpdated() {
        showTitle(getTitle())
        hideRefreshIndicator()
    }

    abstract fun isRefreshEnabled(): Boolean

    /**
     * The route's slug as a one-item list; empty when there is no route or it has no slug.
     */
    open fun getSlugs(): List<String> =
        route?.slug
            .let { if (it != null) listOf(it) else null } ?: emptyList()

    abstract fun getSwipeRefreshLayout(): SwipeRefreshLayout?

    fun hideRefreshIndicator() {
        getSwipeRefreshLayout()?.isRefreshing = false
    }

    /**
     * Listener for swipe-to-refresh, wired in onCreateView.
     */
    open fun onRefresh() {
        handleRefresh(true)
    }

    /**
     * In Contentful preview it asks for the content again, and onStatusChanged hides the indicator
     * when that update reports back. Otherwise a user refresh only hides the indicator and loads
     * nothing.
     */
    protected fun handleRefresh(isUserInitiated: Boolean) {
        if (isContentfulPreviewActive()) {
            refreshContentfulContent()
        } else if (isUserInitiated) {
            hideRefreshIndicator()
        }
    }

    /**
     * Needs both the config flag and at least one slug; a route without a slug never enters
     * preview.
     */
    fun isContentfulPreviewActive(): Boolean =
        Config.instance.contentfulPreviewEnabled && getSlugs().isNotEmpty()

    override fun refreshModel() {
        super.refreshModel()
    }

    /**
     * Called at the start of every runAction. It shows a non-cancelable progress dialog, which
     * showProgressDialog skips if one is already up; refreshTiles dismisses it.
     */
    open fun refreshIfAllowed() {
        if (!isRefreshEnabled()) return
        showProgressDialog(0, false)
    }

    open fun refreshTiles() {
        dismissProgressDialog()
    }

    /**
     * Reached through performUpdate after applyTileUpdate has replaced the adapter items. It sets
     * the background from the root tile's subtitle: a new URL is loaded, the same URL is left
     * alone, and null clears it. It then picks the empty state from the adapter's item count and
     * the network status.
     */
    override fun onModelUpdated(stale: Boolean) {
        refreshTiles()
        val tile: ITile? = rootTile
        val url = tile?.subtitle
        if (url != null && url != backgroundUrl) {
            // context!! and binding!! are reached only after an update applied while resumed, when
            // the fragment is attached and has its view.
            Glide.with(context!!)
                .load(url)
                .into(BackgroundViewTarget(resources, binding!!.root))
            backgroundUrl = url
        } else if (url == null) {
            backgroundUrl = null
            binding!!.root.background = null
        }

        // Fragments without an empty-state flipper skip the rest.
        if (getEmptyStateFlipper() == null) {
            return
        }

        if (!isInitialized) {
            showEmptyState(getString(R.string.gld__core_loading), null, null)
        } else {
            // Any item in the list means content: the flipper switches to its content child.
            if (modelAdapter.itemCount > 0) {
                hideEmptyState()
            } else {
                // With a connection and no items, the no-content state is shown: on the home
                // screen without a button, elsewhere with a go-home button that dispatches /close
                // for this fragment.
                if (NetworkStatus.isNetworkAvailable()) {
                    // The home screen gets no close button
                    if (this is HomeScreenFragment)
                        showEmptyState(getString(R.string.gld__core_no_content), null, null)
                    else
                        showEmptyState(
                            getString(R.string.gld__core_no_content),
                            getString(R.string.gld__core_go_home),
                            { RouterService.instance.dispatchRoute(Route("/close", CallingContext(this@BaseTileViewFragment))) }
                        )
                } else {
                    // Offline with no items, an alert is shown and the flipper is left as it was.
                    AlertController.getInstance().showAlert(
                        activity,
                        getString(R.string.gld__core_no_internet_title),
                        getString(R.string.gld__core_no_internet_description)
                    )
                }
            }
        }
    }

    /**
     * The title comes from the tree label in V2 or from the root tile title in V1. A non-zero
     * getTitleResId always wins, and an empty or null title falls back to R.string.veldevan.
     * Example: with resource id 0 and label "", the result is the R.string.veldevan text.
     */
    open fun getTitle(): String {
        var title: String? = if (Config.instance.isTileRendererV2Enabled) {
            tileTree?.label
        } else {
            rootTile?.title
        }
        if (getTitleResId() != 0) {
            title = getString(getTitleResId())
        } else if (title.isNullOrEmpty()) {
            title = getString(R.string.veldevan)
        }
        return title
    }

    override fun getPageName(): String {
        return logTag
    }

    override fun updateSubtitle(subtitle: String?) {
        super.updateSubtitle(subtitle)
    }

    /**
     * True when the adapter has a view holder factory for the tile's type ordinal. It reads
     * modelAdapter, so it throws if called before the first onCreateView.
     */
    open fun isViewHolderTile(tile: ITile): Boolean = modelAdapter.hasViewHolderFactory(
        tile.getTileTypeOrdinal()
    )

    /**
     * @param modelHolders List of ModelHolders to rename and transform
     * @param transformerContext Used to specify how the tiles will be transformed
     */
    @Deprecated("")
    fun transformTilesToHolders(
        transformerContext: TileToModelHolderTransformerContext,
        modelHolders: Sequence<ITile>
    ): MutableList<ModelHolder> {
        // V1: tiles without a factory are dropped, and each remaining tile goes to the transformer
        // registry, which is handed newList to add its holders to.
        val newList = mutableListOf<ModelHolder>()
        modelHolders.filter {
            isViewHolderTile(it)
        }.forEach {
            transformerRegistry.transform(
                transformerContext,
                it,
                newList
            )
        }

        return newList
    }

    fun transformTiles(
        modelHolders: Sequence<ITile>,
        transformerContext: TileToModelHolderTransformerContext
    ): MutableList<ModelHolder> {
        // Unlike transformTilesToHolders, no factory check is made here; every tile goes to the
        // registry.
        val newList = mutableListOf<ModelHolder>()
        modelHolders.forEach {
            transformerRegistry.transform(
                transformerContext,
                it,
                newList
            )
        }

        return newList
    }

    /**
     * applyTileUpdate passes isRoot true for the primary and secondary container tiles and false
     * for the main list.
     */
    open fun transformTilesWithContext(
        modelHolders: Sequence<ITile>,
        isRoot: Boolean
    ): MutableList<ModelHolder> =
        transformTiles(modelHolders, createTransformerContext(isRoot))

    @AnyThread
    fun getTilesForSlug(slug: String?): List<ITile> {
        // Chooses the query filter in this order: the given slug, then the route's channel, then
        // its fallbackChannel, then its dataName. With none of them the result is empty.
        val route = route

        val dataObjectsFilter = DataObjectFilter()
        if (slug != null) {
            dataObjectsFilter.slug = slug
        } else if (route?.channel != null) {
            dataObjectsFilter.channel = route.channel
        } else if (route?.fallbackChannel != null) {
            dataObjectsFilter.channel = route.fallbackChannel
        } else if (route?.dataName != null) {
            // prefer channel over data name when both are available
            dataObjectsFilter.dataName = route.dataName
        } else {
            return mutableListOf()
        }

        // Outside the Contentful preview only static data is read
        if (!Config.instance.contentfulPreviewEnabled) {
            // Outside Contentful preview, only the Static data source is read.
            dataObjectsFilter.source = DataObjectSource.Static
        }

        val sort = DataObjectSort(DataObjectSort.SortName.Default, DataObjectSort.SortDirection.ASCENDING)
        var models = Tile(null).queryList<Tile>(dataObjectsFilter, sort).toMutableList()

        // Tiles whose IsInjected property is "true" are directives and are not shown. The children
        // that collectChildren(100) returns for them are invalidated, and the directives are then
        // removed from the result by uid.
        val injectedTilesDirectives = models.filter {
            it.propertyValue(TileProperty.Key.IsInjected.rawValue) == "true"
        }
        injectedTilesDirectives.forEach { directive ->
            if (directive is Tile) {
                directive.collectChildren(100).values.forEach {
                    it.invalidate()
                }
            }
        }

        val injectedTilesUids = injectedTilesDirectives.map { it.uid }
        models.removeIf { injectedTilesUids.contains(it.uid) }

        if (models.isEmpty() && slug != null) {
            val containerTile = models.find { it.type2 == TileType.Page }
            if (containerTile != null) {
                TileProperty()
                    .findOrCreate(
                        tileUid = containerTile.uid,
                        key = TileProperty.Key.Slug.rawValue,
                        source = DataObjectSource.Local
                    ).setValue(slug, CallingContext())
            }
            return models
        }
        return models
    }

    @AnyThread
    private fun processTiles(tiles: List<ITile>): List<ITile> {
        // Wraps the page tile as rootTile, with the same filter and resolver. If no page tile is
        // present, rootTile keeps its earlier value.
        tiles.find { it.type2 == TileType.Page }?.let { tile ->
            rootTile = TileProxy(
                tile = tile,
                filter = ::filterTiles,
                identifierResolver = identifierResolver
            )
        }

        // Keeps only tiles that pass filterTiles and have a view holder factory, and wraps each in
        // a TileProxy carrying filterTiles and identifierResolver. preload then runs on the load
        // dispatcher, which is off the main thread in the asynchronous modes.
        val filteredTiles = filterTiles(tiles).asSequence().filter {
            isViewHolderTile(it)
        }.mapTo(ArrayList()) {
            TileProxy(
                tile = it,
                filter = ::filterTiles,
                identifierResolver = identifierResolver
            )
        }

        filteredTiles.forEach(ITile::preload)
        return filteredTiles
    }

    @AnyThread
    fun filterTiles(_tiles: List<ITile>): List<ITile> {
        // A work list taken from the front. A tile whose type is null is replaced in place by its
        // filtered children, so their order is kept. Example: [A(null type; B, C), D] becomes [B,
        // C, D]. Container tiles whose children filter down to nothing are dropped. Tile debug
        // mode skips the tag match and the routability check.
        var tiles = ArrayList(_tiles)
        val ret = mutableListOf<ITile>()
        val tileDebugEnabled = Config.instance.isTileDebugEnabled
        while (tiles.isNotEmpty()) {
            val tile = tiles.removeAt(0)
            if (tileDebugEnabled || tile.matches(tagEvaluatorChain)) {
                if (tile.type2 == null) {
                    tiles.addAll(0, tile.filterChildren(tagEvaluatorChain))
                } else if (tile.type2 in TileType.containerTypes() &&
                    filterTiles(tile.filterChildren(tagEvaluatorChain)).isEmpty()) {
                    // Ignore
                } else {
                    val link = tile.link
                    val uri: Uri? = link?.let {
                        // Uri.parse doesn't validate, but reading queryParameterNames throws on
                        // non-hierarchical URIs. runCatching turns such links into null, and a
                        // null uri keeps the tile.
                        val uri = runCatching {
                            Uri.parse(it).also { u -> u.queryParameterNames }
                        }.getOrNull()
                        uri
                    }
                    // We treat links that we don't recognise as valid.
                    if (link == null || uri == null ||
                        RouterService.getInstance().canRoute(Route.fromUrl(link, CallingContext(this))) ||
                        tileDebugEnabled) {
                        ret.add(tile)
                    }
                }
            }
        }
        return ret
    }

    private fun applyTileUpdate(tiles: Triple<String?, List<ITile>, Runnable>) {
        // Only applied while resumed; otherwise it is stored, replacing any earlier one, and
        // onResume applies it.
        if (isResumed) {
            currentSlug = tiles.first

            val mainListPlacement: MutableList<ModelHolder>
            if (Config.instance.isTileRendererV2Enabled) {
                val componentsTiles = mutableListOf<ITile>()
                val containersTiles = mutableListOf<ITile>()
                val otherTiles = mutableListOf<ITile>()
                // Vertical position ordinal 1 goes to the primary container, 2 to the secondary one
                tiles.second.forEach {
                    when (it.verticalPosition().ordinal) {
                        1 -> componentsTiles.add(it)
                        2 -> containersTiles.add(it)
                        else -> otherTiles.add(it)
                    }
                }

                primaryModelHolders = transformTilesWithContext(componentsTiles.asSequence(), true)
                secondaryModelHolders = transformTilesWithContext(containersTiles.asSequence(), true)

                mainListPlacement = transformTilesWithContext(otherTiles.asSequence(), false)
            } else {
                primaryModelHolders.clear()
                secondaryModelHolders.clear()

                val holders = transformTilesToHolders(
                    createTransformerContext(false),
                    tiles.second.asSequence()
                )

                // The index isn't advanced after a move, because the removal shifts the next
                // holder into it. Example: [S, H1(pos 1), X]: index 0 is S, so index becomes 1. H1
                // moves and primary becomes [spacer, H1]. S is removed too, leaving [X], and the
                // index returns to 0, which is X.
                var index = 0
                while (index <= holders.size - 1) {
                    val holder = holders[index]
                    when ((holder as? TileModelHolder)?.verticalPosition()?.ordinal ?: -1) {
                        1 -> {
                            index = moveHolderWithSpacer(
                                primaryModelHolders,
                                holders,
                                holder as TileModelHolder,
                                index
                            )
                        }
                        2 -> {
                            index = moveHolderWithSpacer(
                                secondaryModelHolders,
                                holders,
                                holder as TileModelHolder,
                                index
                            )
                        }
                        else -> index++
                    }
                }
                mainListPlacement = holders
            }

            // The containers are null between onDestroyView and onCreateView. The holder lists are
            // still kept, and onCreateView shows them.
            primaryContainer?.setHolders(primaryModelHolders)
            secondaryContainer?.setHolders(secondaryModelHolders)

            modelAdapter.replaceItems(mainListPlacement)
            onTilesUpdated()
            // The callback is BaseFragment.performUpdate. It runs after the adapter has its new
            // items, so onModelUpdated sees the new item count.
            tiles.third.run()
            pendingUpdate = null
        } else {
            pendingUpdate = tiles
        }
    }

    /**
     * Moves [mainHolder] from [mainHolders] to [layoutHolders]. A spacer right before it in
     * [mainHolders] is removed as well and replaced by a new spacer in [layoutHolders].
     * @return the index in [mainHolders] to continue at
     */
    private fun moveHolderWithSpacer(
        layoutHolders: MutableList<ModelHolder>,
        mainHolders: MutableList<ModelHolder>,
        mainHolder: TileModelHolder,
        index: Int
    ): Int {
        // The holder is appended to the layout list and removed from the main list, so the
        // caller's index now points at the next holder.
        layoutHolders.add(mainHolder)

        mainHolders.removeAt(index)

        var mainIndex = index

        // check if there is a spacer that needs to be moved with it
        if (mainIndex > 0) {
            val spacerHolder = mainHolders[mainIndex - 1]
            if (spacerHolder is SpacerModelHolder) {
                val spacerIndex = layoutHolders.size - 1
                layoutHolders.add(spacerIndex, SpacerModelHolder(R.drawable.home_container_spacer))
                mainHolders.removeAt(mainIndex - 1)
                mainIndex--
            }
        }

        return mainIndex
    }

    /**
     * BaseFragment.refreshModel calls this with performUpdate as the callback. It cancels the
     * previous load so that only the newest is applied, and records the model context so a change
     * during loading can be detected. The factory registry is reset before the new load.
     */
    override fun runAction(callback: Runnable) {
        refreshIfAllowed()

        loadJob?.cancel()
        val startingModelContext: ModelContext? = Model.instance.context
        recyclerViewConfigurator.tileFactoryRegistry.reset()

        val dispatcher: CoroutineDispatcher =
            if (getLoadingMode() == TileLoadingMode.Synchronous) {
                Dispatchers.Main
            } else {
                Dispatchers.Default
            }

        // GlobalScope isn't tied to the fragment's lifecycle: the job stops only when runAction or
        // onDestroy cancels it. Its result is always handled on Main.
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            val tiles = withContext(dispatcher) {
                if (Config.instance.isTileRendererV2Enabled) {
                    // V2 gets the withContext scope so the loaders and renderTree can stop early
                    // once the job is cancelled.
                    loadTilesV2(this)
                } else {
                    loadTilesV1()
                }
            }

            // Marks that no load is in flight before the result is handled.
            loadJob = null

            // On a model context change in retry mode, the tiles just loaded are dropped and
            // runAction starts over with the same callback.
            if (startingModelContext != Model.instance.context &&
                getLoadingMode() == TileLoadingMode.AsynchronousWithAutoRetryOnModelContextLoss) {
                Logger.w(logTag, "Retry loading tile for fragment '$logTag' due to ModelContext loss")
                runAction(callback)
            } else {

                applyTileUpdate(Triple(tiles.first, tiles.second, callback))
            }
        }
    }

    /**
     * The first slug whose processed tiles are non-empty wins. Otherwise a slug-less query falls
     * back to the route's channel, fallbackChannel or dataName. Example: slugs ["a"] with nothing
     * for "a" returns null to the channel tiles.
     */
    private fun loadTilesV1(): Pair<String?, List<ITile>> {
        // Try to load a tile for each slug
        for (slug in getSlugs()) {
            val tiles = processTiles(getTilesForSlug(slug))
            if (tiles.isNotEmpty()) {
                return slug to tiles
            }
        }

        // Default to loading a tile with a null slug
        val tiles = processTiles(getTilesForSlug(null))
        return null to tiles
    }

    /**
     * For each slug, the loaders are tried in order until one returns a tree. The first slug with
     * a tree is returned even if rendering leaves it with no tiles. Unlike V1, there is no
     * slug-less fallback: with no tree it returns null and an empty list.
     */
    private fun loadTilesV2(scope: CoroutineScope): Pair<String?, List<ITile>> {
        val isActive: () -> Boolean = { scope.isActive }

        // Try to load a tile for each slug
        for (slug in getSlugs()) {
            if (!isActive()) {
                break
            }

            var tree: TileTree? = null
            for (loader in tileTreeLoaders) {
                if (!isActive()) {
                    break
                }

                tree = loader.loadTree(slug, isActive)
                if (tree != null) {
                    break
                }
            }

            if (tree != null) {
                // The first Page or SweatlifePost tile supplies tileProperties. The tree's label
                // overrides Title, and updatedAt, when it formats as UTC, overrides CreatedAt.
                val pageTile = tree.tiles.firstOrNull {
                    it.tileType == TileType.Page || it.tileType == TileType.SweatlifePost
                }

                if (pageTile != null) {
                    tileProperties = pageTile.properties.toMutableMap()
                    tree.label?.let {
                        tileProperties[TileProperty.Key.Title.rawValue] = it
                    }
                    DateUtil.formatUtc(tree.updatedAt)?.let {
                        tileProperties[TileProperty.Key.CreatedAt.rawValue] = it
                    }
                }

                val renderedTree = renderTree(tree = tree, isActive = isActive)

                // Stores the rendered tree for getTitle and its tiles in the tiles field before
                // returning.
                tileTree = renderedTree
                tiles = renderedTree.tiles
                return slug to tiles.toMutableList()
            }
        }

        return null to mutableListOf()
    }

    /**
     * A changed worklet is dropped from the map, so onPause and onResume stop reaching it.
     */
    override fun onWorkletChanged(worklet: Worklet) {
        worklets.remove(worklet.getId())
    }

    /**
     * The constructor gets titledTransformer, and each call below binds tile types to a
     * transformer. Both content marker types share the widget transformer, which the V1 timer-date
     * listener relies on to find markers.
     */
    private val transformerRegistry = TileToModelHolderTransformerRegistry(
        ITileToModelHolderTransformerRegistry.titledTransformer
    ).apply {
        registerAll(
            tileTypes = arrayOf(TileType.Container, TileType.Page, TileType.Accordion, TileType.IconCardCollection),
            transformer = containerTransformer
        )
        register(
            tileType = TileType.AppSelectOneSubComponentSelectByDate,
            transformer = SelectOneByDateTileTransformer
        )
        register(
            tileType = TileType.AppSelectOneSubcomponentSelectFirst,
            transformer = SelectFirstTileTransformer
        )
        registerAll(
            tileTypes = arrayOf(TileType.TabBar, TileType.TabBarFilter),
            transformer = TabBarViewHolder.tileTransformer
        )
        register(
            tileType = TileType.MenuTable,
            transformer = MenuTableEntryViewHolder.tileTransformer
        )
        register(
            tileType = TileType.Grid,
            transformer = GridViewHolder.createTileTransformer(2)
        )
        register(
            tileType = TileType.GridCtaInline,
            transformer = ITileToModelHolderTransformerRegistry.plainTransformer
        )
        register(
            tileType = TileType.Countdown,
            transformer = ITileToModelHolderTransformerRegistry.noSpacingTransformer
        )
        register(
            tileType = TileType.Card,
            transformer = CardViewHolder.cardTileTransformer
        )
        register(
            tileType = TileType.InfoCard,
            transformer = InfoCardTileTransformer
        )
        register(
            tileType = TileType.InternalContentMarker,
            transformer = ITileToModelHolderTransformerRegistry.widgetTileToModelHolderTransformer
        )
        register(
            tileType = TileType.InternalTimerContentMarker,
            transformer = ITileToModelHolderTransformerRegistry.widgetTileToModelHolderTransformer
        )
    }

    /**
     * Create a TileToModelHolderTransformerContext instance to use when transforming tiles into
     * their view counterparts.
     * @return the created transformer context
     */
    fun createTransformerContext(
        isRoot: Boolean
    ): TileToModelHolderTransformerContext = TileToModelHolderTransformerContext(
        transformerRegistry,
        recyclerViewConfigurator.tileFactoryRegistry,
        this,
        interpolator,
        ::handleTileCallback,
        isRoot
    )

    /**
     * Passed down to the view holders so that tile callbacks reach the action registry.
     */
    private fun handleTileCallback(
        viewHolder: ModelViewHolder<TileModelHolder>,
        modelHolder: TileModelHolder
    ) {
        // Uses the private tileActionRegistry directly, so an override of getActionRegistry
        // doesn't change which registry handles these callbacks.
        tileActionRegistry.performAction(viewHolder, modelHolder, TileActionContext(this))
    }

    private val tileActionRegistry: ITileActionRegistry = createRegistry()

    open fun getActionRegistry(): ITileActionRegistry = tileActionRegistry

    open fun createManagedListeners(): List<ManagedListener> {
        // A model context change always refreshes. A region database change refreshes only when
        // changed, and always hides the indicator. Login refreshes. Logout during preview reloads
        // Contentful content after 2000 ms on the main looper, while BaseFragment separately pops
        // back to /shop_home.
        return listOf(
            PersistentModelContextStatusManagedListener {
                refreshModel()
            },
            PersistentDBStatusManagedListener(
                dbTypes = setOf(StaticDB.StaticDBType.REGION),
                callback = { changed ->
                    if (changed) {
                        refreshModel()
                    }
                    hideRefreshIndicator()
                }
            ),
            ManagedLoginListenerFactory.create { isLoggedIn ->
                if (isLoggedIn) {
                    refreshModel()
                } else if (isContentfulPreviewActive()) {
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed(
                        { refreshContentfulContent() },
                        2000
                    )
                }
            }
        )
    }

    override fun onStatusChanged(status: AuthActionStatus) {
        val action = status.action
        // A CMS update is handled here only when its slug list equals getSlugs(), order included.
        // In that case BaseFragment's outage banner handling is skipped; every other status goes
        // to it.
        if (action is CMSContentUpdateAction) {
            if (action.slugs == getSlugs()) {
                if (action.hasChanges()) {
                    refreshModel()
                }
                if (action == pendingContentUpdate) {
                    pendingContentUpdate = null
                    hideRefreshIndicator()
                }
                return
            }
        }
        super.onStatusChanged(status)
    }

    private fun refreshContentfulContent() {
        // Outside preview it only stops the spinner. A missing content source logs a warning and
        // returns without hiding the indicator.
        if (!isContentfulPreviewActive()) {
            hideRefreshIndicator()
            return
        }

        val cmsContentSource = CMSContentSource()
            .findByUid(membershipUid)
        if (cmsContentSource == null) {
            Logger.w(logTag, "Could not find content source for uid: $membershipUid")
            return
        }

        // Stored before requeue so onStatusChanged can match the status of this action and hide
        // the indicator.
        pendingContentUpdate = CMSContentUpdateAction(
            dataObject = cmsContentSource,
            contentType = CMSContentType.page,
            slugs = getSlugs(),
            tags = setOf(CMSContentUpdateAction.Tag.TargetApp)
        )
        pendingContentUpdate!!.requeue()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (showsCartMenu() || showsSearchMenu()) {
            setHasOptionsMenu(true)
        }
        // Listeners are created here, once per fragment instance, not per view.
        managedListeners = createManagedListeners()
    }

    private val isInitialized = true

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        val hasSearchItem = showsSearchMenu()
        val hasCartItem = showsCartMenu()

        // Picks the menu resource from the search and cart flags. -1 means no menu is inflated and
        // no click handlers are set.
        val menuResId = if (hasSearchItem && hasCartItem) {
            R.menu.menu_search_and_bag
        } else if (hasSearchItem) {
            R.menu.menu_search_only
        } else if (hasCartItem) {
            R.menu.menu_bag_only
        } else {
            -1
        }

        if (menuResId > 0) {
            menuInflater.inflate(menuResId, menu)

            val shoppingBagActionView = menu.findItem(R.id.menu_action_shopping_bag_hair)?.actionView
            shoppingBagActionView?.let {
                it.setOnClickListener { view ->
                    handleShoppingBagClick(view)
                }
            }

            // Handle search button click
            val searchActionView = menu.findItem(R.id.searchplp)
            searchActionView?.let {
                it.setOnMenuItemClickListener { item: MenuItem ->
                    handleProductSearchSelected(item)
                }
            }
        }
        super.onCreateOptionsMenu(menu, menuInflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Also hands the flipper to BaseFragment, whose empty-state helpers read the
        // emptyStateFlipper field.
        binding = inflateBinding(inflater, container, savedInstanceState)
        emptyStateFlipper = getEmptyStateFlipper()

        // The containers are created with the holder lists kept from the last update, so a
        // recreated view shows them immediately.
        primaryContainer = ViewContainer(
            container = getPrimaryLayout()!!,
            viewHolderFactories = recyclerViewConfigurator.tileFactoryRegistry
        ).apply {
            setHolders(primaryModelHolders)
        }

        secondaryContainer = ViewContainer(
            container = getSecondaryLayout()!!,
            viewHolderFactories = recyclerViewConfigurator.tileFactoryRegistry
        ).apply {
            setHolders(secondaryModelHolders)
        }

        getSwipeRefreshLayout()?.setOnRefreshListener(this::onRefresh)

        // An existing adapter means the view was recreated and already has content, so the content
        // child is shown straight away.
        if (this::modelAdapter.isInitialized) {
            hideEmptyState()
        }

        val recyclerView = getRecyclerView()!!
        // The adapter is created once per fragment. V2 adds insertion and deletion processors from
        // SelectOneSubcomponentTransform. V1 instead sets an items listener that passes timer
        // target dates to holders.
        if (!this::modelAdapter.isInitialized) {
            val adapter = recyclerViewConfigurator.createAdapter(context!!)
            if (Config.instance.isTileRendererV2Enabled) {
                with(SelectOneSubcomponentTransform) {
                    adapter.addInsertionProcessor(
                        this@BaseTileViewFragment.createSelectByDateItemAdditionProcessor()
                    )
                    adapter.addDeletionProcessor(
                        this@BaseTileViewFragment.createSelectByDateItemDeletionProcessor()
                    )
                }
            } else {
                // Hands the target date of the enclosing timer content marker to the holders inside it
                adapter.setItemsListener { updatedList ->
                    val stack = Stack<Date>()
                    // Timer markers nest: a start pushes its target date and an end pops it. Each
                    // TileModelHolder between them gets the innermost date. Example: [Start(d1),
                    // A, Start(d2), B, End, C, End] gives A d1, B d2, C d1.
                    for (model in updatedList) {
                        if (model.isTimerContentMarker) {
                            val marker = model as TileModelHolder
                            if (marker.isContentStart) {
                                stack.push(marker.targetDate)
                            } else {
                                stack.pop()
                            }
                        } else if (model is TileModelHolder && !stack.isEmpty()) {
                            model.putContextValue(ContextProvider.ContextKey.TargetDate, stack.peek())
                        }
                    }
                }
            }
            modelAdapter = adapter
        }
        // The default configurator's getters return a new LayoutManager and animator on each
        // access. A LayoutManager already attached to another RecyclerView can't be set on a new
        // one.
        recyclerView.layoutManager = recyclerViewConfigurator.layoutManager
        recyclerView.itemAnimator = recyclerViewConfigurator.itemAnimator

        recyclerView.adapter = modelAdapter

        return binding!!.root
    }

    override fun onDestroy() {
        // Cancelling here keeps a finished load from applying tiles to a destroyed fragment.
        loadJob?.cancel()
        loadJob = null

        for (managedListener in managedListeners) {
            managedListener.destroy()
        }
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Only view references are dropped. The adapter, the holder lists and pendingUpdate stay
        // for the next view.
        super.onDestroyView()
        binding = null
        backgroundUrl = null
        emptyStateFlipper = null
        primaryContainer = null
        secondaryContainer = null
    }

    override fun onPause() {
        super.onPause()
        // Worklets and the adapter's lifecycle listeners pause together with the fragment.
        worklets.forEach { (_, worklet) ->
            worklet.onPause()
        }
        modelAdapter.pauseLifecycleListeners()
    }

    override fun onResume() {
        // A load that finished while paused is applied first. BaseFragment.onResume, called last,
        // may then start another load if one was requested.
        pendingUpdate?.run(::applyTileUpdate)
        worklets.forEach { (_, worklet) ->
            worklet.onResume()
        }
        modelAdapter.resumeLifecycleListeners()
        if (isContentfulPreviewActive()) {
            refreshContentfulContent()
        }
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
        // Listeners are active only between onStart and onStop. The title is set again each time
        // the fragment starts.
        managedListeners.forEach { it.register() }
        showTitle(getTitle())
    }

    override fun onStop() {
        super.onStop()
        managedListeners.forEach { it.unregister() }
    }

    /**
     * Keyed by worklet id, so there is at most one worklet per id.
     */
    private val worklets = hashMapOf<Any, Worklet>()

    /**
     * A worklet with the same id is paused and removed before the new one replaces it. The new
     * worklet gets this fragment as owner, then onAdd.
     */
    fun registerWorklet(worklet: Worklet) {
        worklets[worklet.getId()]?.run {
            onPause()
            onRemove()
        }
        worklets[worklet.getId()] = worklet
        worklet.setOwner(this)
        worklet.onAdd()
    }

    open fun removeWorklet(workletId: Any) {
        // Only drops the map entry; no onPause or onRemove callback is made.
        worklets.remove(workletId)
    }

    /**
     * Each configurator has its own factory registry. Only the V1 renderer gets the model precache
     * registry on the adapter, while V2 precaches in renderTree through PrecacheTransform.
     */
    open class DefaultRecyclerViewConfigurator(
        private val context: Context
    ) : RecyclerViewConfigurator {
        override val tileFactoryRegistry: ITileFactoryRegistry = createDefaultRegistry()
        override val itemAnimator: RecyclerView.ItemAnimator?
            get() = DefaultItemAnimator()
        override val layoutManager: RecyclerView.LayoutManager
            get() = LinearLayoutManager(context)
        override fun createAdapter(context: Context): ModelAdapter =
            ModelAdapter(context, tileFactoryRegistry).apply {
                if (!Config.instance.isTileRendererV2Enabled) {
                    setPrecacheRegistry(defaultModelPrecacheRegistry)
                }
            }
        }

    /**
     * Shows holders as plain child views of a layout, outside the RecyclerView.
     */
    class ViewContainer(
        private val container: ViewGroup,
        private val viewHolderFactories: ITileFactoryRegistry
    ) {

        private val holderViews: MutableList<ModelViewHolder<ModelHolder>> = mutableListOf()

        fun setHolders(value: List<ModelHolder>) {
            // Every call rebuilds all child views from scratch. A holder type with no factory
            // throws, and the container is hidden when the list is empty.
            container.removeAllViews()
            holderViews.clear()

            value.forEach { modelHolder: ModelHolder ->
                val viewHolder = (viewHolderFactories[
                    modelHolder.type
                ]?.createViewHolder(container.context, container)
                    ?: error("Unsupported types should've been filtered out")) as ModelViewHolder<ModelHolder>

                viewHolder.bindModel(modelHolder)
                holderViews.add(viewHolder)
                container.addView(viewHolder.itemView)
            }

            container.visibility = if (value.isEmpty()) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }
    }
}
