/*
 * Bundles what a tile transformer needs: the fragment being filled, the transformer and
 * view-holder factory registries, the interpolator, a default tile callback and two flags. Most
 * members read straight through to the fragment, so they give its state at each call, not at
 * construction. transformToModelHolders chooses the fragment's V2 or legacy transform path from
 * config on every call and hands this context to it. The debug flag is read from config once at
 * construction unless the caller passes it.
 */
package com.veldevan.shop.ui.view.tile

import android.content.res.Resources
import com.selviren.mobile.sdk.a.d.h.AppHelpers
import com.veldevan.shop.Route
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.ITile
import com.veldevan.shop.model.TagEvaluatorChain
import com.veldevan.shop.ui.adapter.ModelAdapter
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.Worklet
import com.veldevan.shop.ui.fragment.BaseTileViewFragment
import kotlin.sequences.Sequence

/**
 * Context in which a tile fragment transforms tiles into model holders.
 */
class TileToModelHolderTransformerContext(
    private val modelHolderTransformerRegistry: ITileToModelHolderTransformerRegistry,
    private val viewHolderFactories: ITileFactoryRegistry,
    private val fragment: BaseTileViewFragment<*>,
    val interpolator: Interpolator,
    val tileCallback: (ModelViewHolder<TileModelHolder>, TileModelHolder) -> Unit,
    private val flagged: Boolean,
    private val debugEnabled: Boolean = Config.instance.isTileDebugEnabled()
) {

    fun transformToModelHolders(input: Sequence<ITile>): List<ModelHolder> {
        // The two fragment methods take the same arguments in opposite order.
        return if (Config.instance.isTileRendererV2Enabled()) fragment.transformTiles(input, this) else fragment.transformTilesToHolders(this, input)
    }

    fun sequenceTiles(tiles: List<ITile>): Sequence<ITile> {
        return AppHelpers.filterTilesToSequence(fragment, tiles)
    }

    @Deprecated("")
    fun filterTiles(list: List<ITile>): List<ITile> {
        return fragment.filterTiles(list);
    }

    fun hasTile(tile: ITile): Boolean {
        return fragment.isViewHolderTile(tile)
    }

    val isDebugEnabled: Boolean
        get() = debugEnabled

    @Deprecated("")
    fun postWorklet(worklet: Worklet) {
        fragment.registerWorklet(worklet)
    }

    val transformerRegistry: ITileToModelHolderTransformerRegistry
        get() = modelHolderTransformerRegistry

    val isFlagged: Boolean
        get() = flagged

    val currentSlug: String?
        get() = fragment.currentSlug

    val modelAdapter: ModelAdapter
        get() = fragment.modelAdapter

    val resources: Resources
        get() = fragment.resources

    @Deprecated("")
    fun refreshFragment() {
        fragment.refreshModel()
    }

    val route: Route?
        get() = fragment.route



    val tagEvaluatorChain: TagEvaluatorChain
        get() = fragment.tagEvaluatorChain

    val tileFactoryRegistry: ITileFactoryRegistry
        get() = viewHolderFactories

    /**
     * Appends exactly one DebugTileModelHolder when debug is enabled and leaves targetList
     * unchanged otherwise; the callback defaults to this context's tileCallback.
     */
    fun addDebugTile(
        targetList: MutableList<ModelHolder>,
        tile: ITile,
        customTileCallback: (ModelViewHolder<TileModelHolder>, TileModelHolder) -> Unit = tileCallback
    ) {
        if (isDebugEnabled)
            targetList += DebugTileModelHolder(tile, fragment, customTileCallback)
    }
}
