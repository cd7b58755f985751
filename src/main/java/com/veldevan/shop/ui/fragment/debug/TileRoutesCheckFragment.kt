/*
 * Loads the tiles for the "shop_home" slug and walks them breadth-first on a background
 * dispatcher. It keeps the visible tiles that match the tag evaluator chain and have an opaque
 * URL, and shows only those in its list. runAction does the loading and stores the result in
 * brokenTiles, which the button handler later turns into an email body with one entry link per
 * tile. While the fragment is started, it sets a preview config override and removes it in onStop.
 */
package com.veldevan.shop.ui.fragment.debug

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.veldevan.kernel.Logger
import com.veldevan.shop.R
import com.veldevan.shop.databinding.TileRouteCheckFragmentBinding
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DataObject
import com.veldevan.shop.model.ITile
import com.veldevan.shop.model.Model
import com.veldevan.shop.model.ModelContext
import com.veldevan.shop.model.Prefs
import com.veldevan.shop.model.Region
import com.veldevan.shop.model.TagEvaluation
import com.veldevan.shop.model.TagEvaluator
import com.veldevan.shop.model.hasOpaqueUrl
import com.veldevan.shop.ui.adapter.ModelAdapter
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory
import com.veldevan.shop.ui.fragment.BaseTileViewFragment
import com.veldevan.shop.ui.view.EmptyStateViewFlipper
import com.veldevan.shop.ui.view.tile.DummyViewHolder
import com.veldevan.shop.ui.view.tile.ITileFactoryRegistry
import com.veldevan.shop.ui.view.tile.TileActionContext
import com.veldevan.shop.ui.view.tile.TileFactoryRegistry
import com.veldevan.shop.ui.view.tile.TileModelHolder
import com.veldevan.shop.model.TileType
import java.util.LinkedList
import java.util.Queue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Base-class hooks for layouts, refresh, loading mode and menus are answered from the binding or
 * from fixed values.
 */
class TileRoutesCheckFragment : BaseTileViewFragment<TileRouteCheckFragmentBinding>() {

    /**
     * Used both as the log tag and as the fragment name inside the retry warning.
     */
    private val logTag: String = TileRoutesCheckFragment::class.java.simpleName
    /**
     * Gates both the progress dialog in runAction and isRefreshEnabled; nothing in this class
     * changes it.
     */
    private var loadingIndicatorEnabled: Boolean = true
    /**
     * With this mode, runAction reruns itself when Model's context changed during the background
     * scan.
     */
    private var loadingMode: TileLoadingMode =
        TileLoadingMode.AsynchronousWithAutoRetryOnModelContextLoss
    /**
     * Lazy because the configurator needs the fragment's context, so it is built on first access.
     */
    override val recyclerViewConfigurator: RecyclerViewConfigurator by lazy {
        object : DefaultRecyclerViewConfigurator(context!!) {

            /**
             * Copies the default factories into a new HashMap, so replacing key 57 leaves the
             * shared default map untouched.
             */
            private val registry: ITileFactoryRegistry = run {
                val factoriesMutable: HashMap<Int, ViewHolderFactory<ModelViewHolder<ModelHolder>>> =
                    HashMap(TileFactoryRegistry.defaultFactories)

                // InfoCard tiles are shown with a dummy Grid holder
                factoriesMutable[57] =
                    DummyViewHolder.createViewHolderFactory(TileType.Grid) as ViewHolderFactory<ModelViewHolder<ModelHolder>>

                // This one registry object serves both as tileFactoryRegistry and as the adapter's
                // factory map, so lookup and binding use the same factories.
                TileFactoryRegistry(factoriesMutable)
            }

            override val tileFactoryRegistry: ITileFactoryRegistry
                get() = registry

            override fun createAdapter(context: Context): ModelAdapter {
                return CatchBindingExceptionModelAdapter(context, registry)
            }
        }

    }

    /**
     * Any tag containing "profile/logged_in" evaluates to true under "profile", so tiles gated on
     * that tag count as matching; every other tag gets null from this evaluator.
     */
    override val tagEvaluator: TagEvaluator = object : TagEvaluator {
        override fun evaluate(tag: String, tile: ITile): TagEvaluation? {
            if (tag.contains("profile/logged_in")) {
                return TagEvaluation(tag, "profile", true)
            }
            return null
        }
    }

    /**
     * Forwards a tile action to the action registry, wrapping this fragment in a
     * TileActionContext.
     */
    private fun handleTileCallback(
        viewHolder: ModelViewHolder<TileModelHolder>,
        modelHolder: TileModelHolder
    ) {
        getActionRegistry().performAction(
            viewHolder,
            modelHolder,
            TileActionContext(this)
        )
    }

    override fun getSlugs(): List<String> {
        return listOf("shop_home")
    }

    /**
     * Null until the first runAction finishes its scan; the email button does nothing while it is
     * null.
     */
    private var brokenTiles: List<ITile>? = null

    /**
     * Each call removes one tile and, if it matches the evaluator chain, enqueues its filtered
     * children, then recurses until the queue is empty. A non-matching tile is dropped together
     * with its whole subtree. Example: with queue [A, B] and A matching with child C, the queue
     * becomes [B, C].
     */
    private fun collectBrokenTiles(
        tilesCheckQueue: Queue<ITile>,
        brokenTiles: MutableList<ITile>
    ) {
        if (!tilesCheckQueue.isEmpty()) {
            val checkedTile = tilesCheckQueue.remove()
            val recurseIntoChildren = checkedTile.matches(tagEvaluatorChain)
            if (recurseIntoChildren) {
                tilesCheckQueue.addAll(checkedTile.filterChildren(tagEvaluatorChain))
            }
            // Only tiles that matched can be reported, and only when they are both visible and
            // have an opaque URL.
            if (recurseIntoChildren) {
                if (checkedTile.isVisible && checkedTile.hasOpaqueUrl()) {
                    brokenTiles.add(checkedTile)
                }
            }

            collectBrokenTiles(tilesCheckQueue, brokenTiles)
        }
    }

    override fun runAction(callback: Runnable) {

        if (loadingIndicatorEnabled) {
            showProgressDialog(0, false)
        }

        // Captured before the launch so that a context change during the background scan can be
        // detected afterwards.
        val expectedContext: ModelContext? = Model.instance.context

        GlobalScope.launch(Dispatchers.Main) {
            // The tree walk runs on Dispatchers.Default, and its list is handed back to the Main
            // dispatcher.
            val brokenTiles = withContext(Dispatchers.Default) {
                val tilesCheckQueue: Queue<ITile> = LinkedList<ITile>()
                val brokenTiles = ArrayList<ITile>()

                val userTiles = getTilesForSlug("shop_home")

                tilesCheckQueue.addAll(userTiles)
                collectBrokenTiles(
                    tilesCheckQueue = tilesCheckQueue,
                    brokenTiles = brokenTiles
                )
                brokenTiles
            }

            // If the context changed and the mode allows retry, the result is discarded and the
            // whole load restarts, progress dialog included; in other modes the result is kept.
            if (expectedContext != Model.instance.context) {
                if (loadingMode == TileLoadingMode.AsynchronousWithAutoRetryOnModelContextLoss) {
                    Logger.w(
                        logTag,
                        "Retry loading tile for fragment '$logTag' due to ModelContext loss"
                    )
                    runAction(callback)
                    return@launch
                }
            }
            // Stored even when the activity is gone, so the field always holds the latest
            // completed scan.
            this@TileRoutesCheckFragment.brokenTiles = brokenTiles

            // Skip updating the views once the activity is gone or finishing
            if (activity != null && activity?.isFinishing != true) {
                // The V2 renderer flag selects the transformer; note that the two calls take their
                // arguments in opposite order.
                val holders = if (Config.instance.isTileRendererV2Enabled) {
                    transformTiles(brokenTiles.asSequence(), createTransformerContext(false))
                } else {
                    transformTilesToHolders(createTransformerContext(false), brokenTiles.asSequence())
                }

                // The email button is enabled only when at least one holder was produced.
                binding().button.isEnabled = holders.isNotEmpty()
                modelAdapter.replaceItems(holders)
                onTilesUpdated()

                // The callback runs only after the views are updated; on a retry it is passed on
                // to the new runAction.
                callback.run()
            }
        }
    }

    /**
     * Uses the same renderer switch as runAction, but forwards the caller's refresh flag.
     */
    override fun transformTilesWithContext(
        tiles: Sequence<ITile>,
        refresh: Boolean
    ): MutableList<ModelHolder> {
        return if (Config.instance.isTileRendererV2Enabled) {
            transformTiles(
                tiles,
                createTransformerContext(refresh)
            )
        } else {
            transformTilesToHolders(
                createTransformerContext(
                    refresh
                ), tiles
            )
        }
    }

    override fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): TileRouteCheckFragmentBinding {
        // Passes false for attaching because the fragment framework adds the view itself.
        val binding = TileRouteCheckFragmentBinding.inflate(inflater, container, false)

        binding.button.setOnClickListener {
            sendProblematicTilesEmail(it)
        }
        return binding
    }

    private fun sendProblematicTilesEmail(view: View) {
        val tiles = brokenTiles ?: return

        val builder = StringBuilder()

        // A fresh Region is created here; a null selection prints as "Region: null".
        val selectedRegion: DataObject? = Region().selectedRegion

        builder.append("Region: ${selectedRegion?.uid}").append("\nList of potentially problematic tiles:")
        for (tile in tiles) {
            // Blank lines separate entries, since together with the next line each tile is
            // preceded by four newlines.
            builder.append("\n\n")
            builder.append("\n\nID: ").append(tile.uid)
            // The labels map to categoryId, altText and description; fields whose value is null
            // are skipped.
            appendField(builder, "title", tile.categoryId)
            appendField(builder, "subtitle", tile.altText)
            appendField(builder, "call to action", tile.description)

            // The entry link is built from a fixed space segment, the environment id from Config
            // and the tile uid.
            builder.append("\nContentful URL: ")
                .append("https://app.contentful.com/spaces/")
                .append("YOUR_CONTENTFUL_SPACE_ID")
                .append("/environments/")
            builder.append(Config.instance.contentfulEnvironmentId)

            builder.append("/entries/").append(tile.uid)
        }

        val emailBody = builder.toString()

        val subject = "Problematic home screen tiles"

        // ACTION_SENDTO with a bare "mailto:" limits handlers to email apps and leaves the
        // recipient empty.
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:")
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, emailBody)
        try {
            startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(context, "Cannot send email", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Example: ("title", "Sale") appends "\ntitle: Sale"; a null value appends nothing.
     */
    private fun appendField(builder: StringBuilder, title: String, value: String?) {
        if (value != null) builder.append("\n$title: $value")
    }

    /**
     * Turns preview on for as long as the fragment is started; onStop removes it, so the two calls
     * must stay paired.
     */
    override fun onStart() {
        super.onStart()
        Prefs.getInstance()
            .setConfigOverride(Config.Key.CONTENTFUL_PREVIEW_ENABLED.keyString, "true")
    }

    override fun onStop() {
        super.onStop()
        Prefs.getInstance().removeConfigOverride(Config.Key.CONTENTFUL_PREVIEW_ENABLED.keyString)
    }

    override fun getSwipeRefreshLayout(): SwipeRefreshLayout? {
        return bindingOrNull()?.swipeRefresh
    }

    /**
     * Starts the base refresh without the flag, then reloads the region database.
     */
    override fun onRefresh() {
        handleRefresh(false)
        Model.instance.loadRegionDb()
    }

    override fun getEmptyStateFlipper(): EmptyStateViewFlipper? {
        return bindingOrNull()?.flipper
    }

    override fun getSecondaryLayout(): LinearLayout? {
        return bindingOrNull()?.secondLayout
    }

    override fun getPrimaryLayout(): LinearLayout? {
        return bindingOrNull()?.firstLayout
    }

    override fun getRecyclerView(): RecyclerView? {
        return bindingOrNull()?.recyclerView
    }

    /**
     * The base class reads this to decide how tiles are loaded; it returns the retry mode set
     * above.
     */
    override fun getLoadingMode(): TileLoadingMode {
        return loadingMode
    }

    override fun isRefreshEnabled(): Boolean {
        return loadingIndicatorEnabled
    }

    override fun showsSearchMenu(): Boolean {
        return false
    }

    override fun showsCartMenu(): Boolean {
        return false
    }

    override fun getTitleResId(): Int {
        return 0
    }

    //Marks tiles that fail to bind with a colored background instead of crashing
    internal class CatchBindingExceptionModelAdapter(
        context: Context,
        _viewHolderFactories: MutableMap<Int, ViewHolderFactory<ModelViewHolder<ModelHolder>>>
    ) : ModelAdapter(context, _viewHolderFactories) {
        /**
         * Only ClassCastException is caught; any other exception from binding still propagates.
         */
        override fun onBindViewHolder(holder: ModelViewHolder<ModelHolder>, position: Int) {
            try {
                super.onBindViewHolder(holder, position)
            } catch (e: ClassCastException) {
                holder.itemView.setBackgroundResource(R.color.red)
            }
        }
    }

}
