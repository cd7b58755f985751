/*
 * Builds a debug screen for one tile: it looks up the tile by the route's tile id, then fills rows
 * with the tile's fields, a tree of tag checks, its sorted properties and its children. The
 * calling BaseTileViewFragment comes from the route's calling context. It supplies the tag
 * evaluator chain, the child filtering and the factory registry behind the render status icons.
 * Tag results are flattened into indentation levels 0 to 2, and each one is bound through
 * TagEvaluationResult. Tapping a child reopens this debug route for that child, and when no tile
 * matches, the bare layout is returned.
 */
package com.veldevan.shop.ui.fragment.debug

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.selviren.mobile.sdk.a.d.h.AppHelpers
import com.veldevan.shop.databinding.DebugTileBinding
import com.veldevan.shop.databinding.DebugTileRowBinding
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.DataObjectSort
import com.veldevan.shop.model.DataObjectSource
import com.veldevan.shop.model.Tile
import com.veldevan.shop.model.TileProperty
import com.veldevan.shop.ui.fragment.BaseFragment
import com.veldevan.shop.ui.fragment.BaseTileViewFragment
import com.veldevan.shop.util.hide
import com.veldevan.shop.util.show

class DebugTileFragment : BaseFragment() {
    companion object {
        private val TAG = DebugTileFragment::class.java.simpleName
    }

    /**
     * Null when there is no route or calling context, or when the caller is not a
     * BaseTileViewFragment; checks that need the fragment are then skipped.
     */
    private val tileFragment: BaseTileViewFragment<*>?
        get() {
            val fragment = route?.callingContext?.fragment
            return fragment as? BaseTileViewFragment<*>
        }

    override fun getPageName(): String {
        return TAG
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding = DebugTileBinding.inflate(inflater, container, false)

        val filter = DataObjectFilter()
        filter.externalId = route?.tile

        val tileFragment = this.tileFragment
        // With no calling tile fragment, or while its preview is active, the filter's source is
        // left unset.
        if (tileFragment != null && !tileFragment.isContentfulPreviewActive()) {
            filter.source = DataObjectSource.Static
        }

        // Only the first match is shown; with no match the inflated layout is returned with no
        // rows filled.
        val tile = Tile(null).findAll<Tile>(filter).firstOrNull() ?: return binding.root

        val tagEvaluatorChain = tileFragment?.tagEvaluatorChain
        // Level 0 row summarising whether the tile passes the chain as a whole.
        val renderEvaluation = TagEvaluationResult(0, AppHelpers.matchesTags(tile, tagEvaluatorChain), "Satisfies Tags for Rendering")
        val tagEvaluations = mutableListOf<TagEvaluationResult>()

        if (tagEvaluatorChain != null) {
            val results = tagEvaluatorChain.evaluateTags(tile.tags, tile)
            // evaluations grouped by their group name
            val groupings = results.groupBy { it.groupName }
            // Groups are emitted in sorted group-name order, so the rows do not depend on the
            // order the chain returned them in.
            for (key in groupings.keys.sorted()) {
                val evaluations = groupings[key] ?: continue
                // A group with one member becomes a single level 1 row named by its tag, with no
                // group header.
                if (evaluations.size == 1) {
                    tagEvaluations.add(
                        TagEvaluationResult(
                            1,
                            evaluations.single().result,
                            evaluations.single().tag
                        )
                    )
                } else {
                    // A group passes if any member passes; for example, results false, true, false
                    // give a level 1 header marked true, followed by three level 2 rows.
                    val groupResult = evaluations.any { it.result }
                    tagEvaluations.add(TagEvaluationResult(1, groupResult, key))
                    for (eval in evaluations) {
                        tagEvaluations.add(TagEvaluationResult(2, eval.result, eval.tag))
                    }
                }
            }
        }

        val propFilter = DataObjectFilter()
        propFilter.externalId = tile.uid
        val sort = DataObjectSort(
            DataObjectSort.SortName.Name,
            DataObjectSort.SortDirection.ASCENDING
        )
        // The properties are the ones whose external id equals this tile's uid, sorted by name in
        // ascending order.
        val properties = TileProperty().queryList<TileProperty>(propFilter, sort)

        binding.tileRowEight.title.text = "Uid"
        binding.tileRowEight.value.text = tile.uid

        binding.debugRawTileType.title.text = "Raw Tile Type"
        binding.debugRawTileType.value.setTextOrHide(tile.tileTypeName())

        binding.debugVariant.title.text = "Variant"
        binding.debugVariant.value.setTextOrHide(tile.variant())

        binding.debugTileType.title.text = "Tile Type"
        binding.debugTileType.value.setTextOrHide(tile.tileType()?.name)
        binding.debugTileType.icon.setStatusIcon(tile.tileType() != null)

        binding.debugCanRender.title.text = "Can Render Tile"
        binding.debugCanRender.value.hide()
        // False when there is no calling tile fragment; otherwise it shows whether that fragment's
        // registry can handle the tile.
        binding.debugCanRender.icon.setStatusIcon(
            tileFragment != null && tileFragment.recyclerViewConfigurator.tileFactoryRegistry.canHandle(tile)
        )

        binding.debugTitle.title.text = "Title"
        binding.debugTitle.value.setTextOrHide(tile.categoryId)

        binding.debugSubtitle.title.text = "Subtitle"
        binding.debugSubtitle.value.setTextOrHide(tile.altText)

        binding.debugRoute.title.text = "Route"
        binding.debugRoute.value.setTextOrHide(tile.url)

        renderEvaluation.bindView(binding.debugTagsCanRender.root)
        for (evaluation in tagEvaluations) {
            // Rows are inflated with the container only for layout params and are attached by the
            // explicit addView below.
            val row = DebugTileRowBinding.inflate(inflater, binding.debugTags, false)
            evaluation.bindView(row.root)
            binding.debugTags.addView(row.root)
        }
        for (result in properties) {
            val row = DebugTileRowBinding.inflate(inflater, binding.debugTags, false)
            row.title.text = result.getKey()
            row.value.text = result.getValue()
            binding.tileColumnTwo.addView(row.root)
        }

        // A child counts as parsed only if it survives the fragment's filterTiles and the registry
        // can handle it; with no fragment this list is empty, so every child gets a false icon.
        val parsedChildren = if (tileFragment == null) listOf() else tileFragment.filterTiles(tile.children).filter {
            tileFragment.recyclerViewConfigurator.tileFactoryRegistry.canHandle(it)
        }

        for (childTile in tile.children) {
            val row = DebugTileRowBinding.inflate(inflater, binding.debugTags, false)
            row.title.text = childTile.uid
            row.value.setTextOrHide(childTile.tileType()?.displayName)
            // Children are matched by uid, because the filtered list may hold different instances
            // than tile.children.
            row.icon.setStatusIcon(parsedChildren.any { it.uid == childTile.uid })
            // Rows get a listener only when a tile fragment was found, which means the route and
            // calling context were non-null then; the force unwraps inside rely on that.
            if (tileFragment != null) {
                row.root.setOnClickListener {
                    val context = route!!.callingContext!!
                    // Reopens this debug screen with the child's uid as the tile, so the tree can
                    // be walked down level by level.
                    AppHelpers.openRoute("/debug_tile", context) {
                        this.tile = childTile.uid
                    }
                }
            }
            row.details.show()
            binding.tileColumnOne.addView(row.root)
        }

        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // Shows the route's tile id as a message each time the screen resumes.
        showMessage(route?.tile)
    }
}
