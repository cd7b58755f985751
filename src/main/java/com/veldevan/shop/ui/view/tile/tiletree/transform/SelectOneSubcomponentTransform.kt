package com.veldevan.shop.ui.view.tile.tiletree.transform

import androidx.viewbinding.ViewBinding
import com.veldevan.shop.model.Prefs
import com.veldevan.shop.model.TileProperty
import com.veldevan.shop.model.TileType
import com.veldevan.shop.service.AnalyticsService
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.TimedCallbackWorklet
import com.veldevan.shop.ui.fragment.BaseTileViewFragment
import com.veldevan.shop.ui.view.tile.ContextProvider
import com.veldevan.shop.ui.view.tile.TileModelHolder
import com.veldevan.shop.ui.view.tile.createTimerContentMarker
import com.veldevan.shop.ui.view.tile.findTileRange
import com.veldevan.shop.ui.view.tile.ownerTile
import com.veldevan.shop.ui.view.tile.targetDate
import com.veldevan.shop.ui.view.tile.hasValidStart
import com.veldevan.shop.ui.view.tile.isContentStart
import com.veldevan.shop.ui.view.tile.isTimerContentMarker
import com.veldevan.shop.ui.view.tile.tiletree.TileTree
import com.veldevan.shop.util.CMSTileUtilities
import java.text.ParseException
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SelectOneSubcomponentTransform : TileTreeTransform {
    companion object {
        /**
         * Grab the callback tiles where it should replace the tile's children on the target date.
         */
        fun BaseTileViewFragment<out ViewBinding>.createSelectByDateItemAdditionProcessor(): (List<ModelHolder>) -> Unit {
            return { modelList ->
                modelList.asSequence()
                    .mapNotNull { modelHolder ->
                        modelHolder
                            .takeIf(::isTimerContentMarker)
                            as TileModelHolder?
                    }.forEach {
                        // Markers whose owner tile cannot be resolved are skipped.
                        val ownerTile =
                            it.ownerTile ?: return@forEach

                        val date = it.targetDate
                        // A missing or past date needs no timer, because the tile is already
                        // showing its final child.
                        if (date == null || date.before(Date())) {
                            // No target date, or it has already passed.
                        } else {
                            registerWorklet(
                                TimedCallbackWorklet(
                                    ownerTile,
                                    date,
                                    {
                                        val range = modelAdapter.findTileRange(ownerTile)

                                        // A range without a valid start means the markers are gone
                                        // from the adapter. The list is refreshed and the error is
                                        // logged instead of editing positions.
                                        if (range?.hasValidStart() == true) {
                                            // Emptiness is read here, before the coroutine starts,
                                            // so the removal decision reflects the range as the
                                            // worklet fired.
                                            val shouldDelete = !range.isEmpty()
                                            // The swap needs a second child. With one child the
                                            // range is only cleared.
                                            if (ownerTile.children.size > 1) {
                                                // Convert the second tile into the screen model.
                                                GlobalScope.launch(Dispatchers.Main) {
                                                    // The replacement screen models are built off the
                                                    // main thread. Removal and insertion then run on
                                                    // Main so the adapter only changes there.
                                                    val screenList = withContext(Dispatchers.Default) {
                                                        transformTiles(
                                                            prepareTiles(listOf(ownerTile.children[1])),
                                                            false
                                                        )
                                                    }

                                                    // The new models go in at the old range start, so
                                                    // they take the place of the tile's previous
                                                    // contents.
                                                    if (shouldDelete) {
                                                        modelAdapter.removeModels(range)
                                                    }

                                                    // Add the new tile
                                                    modelAdapter.insertModels(
                                                        range.first,
                                                        screenList
                                                    )
                                                }
                                            } else if (shouldDelete) {
                                                modelAdapter.removeModels(range)
                                            }
                                        } else {
                                            refreshModel()
                                            AnalyticsService.instance.logUnexpectedError(
                                                IllegalStateException(
                                                    "Markers not found for tile ${ownerTile.uid}"
                                                )
                                            )
                                        }
                                    })
                            )
                        }
                    }
            }
        }


        /**
         * Removes the worklet containing the tile from the equation.
         */
        fun BaseTileViewFragment<out ViewBinding>.createSelectByDateItemDeletionProcessor(): (List<ModelHolder>) -> Unit {
            return { modelList ->
                modelList.asSequence()
                    .mapNotNull { modelHolder ->
                        modelHolder
                            .takeIf(::isTimerContentMarker)
                            as TileModelHolder?
                    }.forEach {
                        val ownerTile =
                            it.ownerTile ?: return@forEach
                        // Each owner has a start and an end marker. Only the start removes the
                        // worklet, so removal happens once per tile.
                        if (it.isContentStart()) {
                            removeWorklet(ownerTile)
                        }
                    }
            }
        }
    }

    private fun selectByDate(
        date: Date?,
        list: List<TileTree.Tile>
    ): TileTree.Tile? {
        fun isOnOrTimeBurstDate(): Boolean {
            // A debug date time in Prefs overrides the clock, so the switch can be seen without
            // waiting.
            val currentDate = Prefs.getInstance().debugDateTime ?: Date()
            if (date == null) {
                return true
            } else {
                if (currentDate.before(date)) {
                    return true
                } else {
                    return false
                }
            }
        }

        // With no date, or before the date, the first child is chosen; on or after it, the second.
        // If there is only one child, getOrNull gives null after the date and nothing is selected.
        return if (isOnOrTimeBurstDate()) {
            list.firstOrNull()
        } else {
            list.getOrNull(1)
        }
    }

    private fun transformTiles(children: List<TileTree.Tile>): List<TileTree.Tile> {
        val tileList = mutableListOf<TileTree.Tile>()
        for (tile in children) {
            when (tile.tileTypeOrNull) {
                TileType.AppSelectOneSubComponentSelectByDate -> {

                    // A select-by-date tile without children is dropped entirely and emits no
                    // markers.
                    if (tile.childTileList.isEmpty()) {
                        continue
                    }

                    val date: Date? =
                        tile.getAttribute(TileProperty.Key.Date.rawValue)?.let {
                            try {
                                // An unparseable date becomes null and is treated like a missing
                                // one: the first child stays and no timer is scheduled.
                                CMSTileUtilities.instance.formatter.parse(it)
                            } catch (e: ParseException) {
                                null
                            }
                        }

                    tile.putContextValue(ContextProvider.ContextKey.TargetDate, date)

                    // Context, including the target date, is applied to the children before they
                    // are transformed recursively.
                    applyContext(tile, tile.childTileList)

                    tile.children = transformTiles(tile.childTileList)

                    // Wrap the selected tile in a start and an end timer marker; the start marker
                    // carries the date on which the contents are swapped.
                    val selectedTile = selectByDate(date, tile.childTileList)

                    // The start marker carries the date that the addition processor schedules on.
                    // The end marker carries none.
                    tileList.add(createTimerContentMarker(tile, true, date))

                    // Between the markers sits either the selected child or nothing. A tile past
                    // its date with one child leaves only the two markers.
                    if (selectedTile != null) {
                        tile.children = emptyList()
                        tileList.add(selectedTile)
                    }
                    tileList.add(createTimerContentMarker(tile, false, null))
                }
                else -> {
                    // Children are transformed first, so this tile is transformed after its
                    // subtree.
                    tile.children = transformTiles(tile.childTileList)

                    // A null from transform drops the tile from the output.
                    tileList.add(transform(tile) ?: continue)
                }
            }
        }


        return tileList
    }

    override fun transform(tile: TileTree.Tile): TileTree.Tile? {
        val tileType = tile.tileTypeOrNull ?: return null
        return when (tileType) {
            TileType.AppSelectOneSubcomponentSelectFirst,
            TileType.AppSelectOneSubcomponentSelectRandom -> {
                val candidates = tile.childTileList
                // A select tile with no candidates resolves to null and is removed.
                if (candidates.isEmpty()) {
                    return null
                }
                val cachePolicy = tile.getAttribute(TileProperty.Key.CachePolicy.rawValue)
                // Lazy, so a random pick is made at most once per transform call.
                val selectedChild by lazy {
                    when (tileType) {
                        TileType.AppSelectOneSubcomponentSelectFirst -> candidates.first()
                        TileType.AppSelectOneSubcomponentSelectRandom -> candidates.random()
                        TileType.AppSelectOneSubComponentSelectByDate -> {
                            val date: Date? =
                                tile.getAttribute(TileProperty.Key.Date.rawValue)?.let {
                                    try {
                                        CMSTileUtilities.instance.formatter.parse(it)
                                    } catch (e: ParseException) {
                                        null
                                    }
                                }

                            selectByDate(date, candidates)
                        }
                        else -> null
                    }
                }

                when {
                    cachePolicy == "Do not cache" -> selectedChild
                    tileType == TileType.AppSelectOneSubComponentSelectByDate -> selectedChild
                    else -> selectedChild
                }
            }
            else -> tile
        }
    }

    override fun transformTree(tree: TileTree): TileTree {
        // Only the tiles change; slug, label and update time are carried over.
        return TileTree(tree.slug, tree.label, transformTiles(tree.tiles), tree.updatedAt)
    }
}
