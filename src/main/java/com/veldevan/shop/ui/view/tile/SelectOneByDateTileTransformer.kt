/*
 * Turns a date-switched tile into model holders that show one of its children between start and
 * end timer markers. Without a parseable date attribute the first child is shown and no timer is
 * set. With a date, the first child is shown before it and the second from then on, compared
 * against a debug date from preferences or else the current time. While the first child is shown,
 * a timed worklet later finds the marker range in the adapter, removes its items and inserts the
 * second child's holders. If the markers are gone, it refreshes the fragment and logs the error
 * instead.
 */
package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.model.ITile
import com.veldevan.shop.model.Prefs
import com.veldevan.shop.model.Tile
import com.veldevan.shop.model.TileProperty
import com.veldevan.shop.model.TileProxy
import com.veldevan.shop.model.TileType
import com.veldevan.shop.model.isRoutableOrWithoutUrl
import com.veldevan.shop.service.AnalyticsService
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.TimedCallbackWorklet
import com.veldevan.shop.util.CMSTileUtilities
import java.text.ParseException
import java.util.Date

val SelectOneByDateTileTransformer: (TileToModelHolderTransformerContext, ITile, MutableList<ModelHolder>) -> Unit =
    { context, tile, targetList ->

        // wraps the selected child between a start and an end timer marker
        fun addMarkerHolders(
            models: MutableList<ModelHolder>,
            tile: ITile,
            parentTile: ITile,
            context: TileToModelHolderTransformerContext,
            childTile: ITile,
            date: Date?
        ) {
            val startMarker = TileModelHolder(tile, null, TileType.InternalTimerContentMarker.ordinal)
            startMarker.withTargetContext(parentTile, true, date)
            models.add(startMarker)
            // The markers are added even when the child is skipped here, so the worklet can still
            // locate the range.
            if (context.hasTile(childTile) && childTile.isRoutableOrWithoutUrl && childTile.matches(context.tagEvaluatorChain)) {
                models += context.transformToModelHolders(sequenceOf(childTile))
            }
            val endMarker = TileModelHolder(tile, null, TileType.InternalTimerContentMarker.ordinal)
            endMarker.withTargetContext(parentTile, false, date)
            models.add(endMarker)
        }

        val children = if (tile is Tile) tile.childrenIncludingHidden else tile.children
        if (children.isNotEmpty()) {
            if (context.isDebugEnabled) {
                targetList.add(InterTileSpacerModelHolder())
                context.addDebugTile(targetList, tile)
            }

            val debugDateTime = Prefs.getInstance().debugDateTime ?: Date()
            val date: Date? = tile.getAttribute(TileProperty.Key.Date.rawValue)?.let {
                // An unparseable date counts as no date.
                try { CMSTileUtilities.getOrCreateFormatter().parse(it) } catch (e: ParseException) { null }
            }

            if (date == null) {
                addMarkerHolders(targetList, tile, tile, context, children.first(), null)
            } else {
                // before the date the first child is shown, afterwards the second one
                val index = if (debugDateTime < date) 0 else 1
                // With a single child and a past date, index 1 fails this check, so not even
                // markers are added.
                if (index in 0..children.size-1) {
                    addMarkerHolders(targetList, tile, tile, context, children[index], date)
                }

                if (index == 0) {
                    val modelAdapter = context.modelAdapter
                    // Captured before posting; the callback runs after the date and works on this
                    // same adapter.
                    context.postWorklet(TimedCallbackWorklet(tile.uid, date) {
                        val range = modelAdapter.findTileRange(tile)
                        if (!range.hasValidStart()) {
                            context.refreshFragment()
                            AnalyticsService.getInstance().logUnexpectedError(IllegalStateException("Markers not found for tile ${tile.uid}"))
                        } else {
                            if (!range.isEmpty()) {
                                modelAdapter.removeItemsInRange(range)
                            }
                            // With one child, the range is only emptied, so the tile shows nothing
                            // after the date.
                            if (children.size > 1) {
                                val child = children[1]
                                val childModels = context.transformToModelHolders(
                                    context.filterTiles(listOf(if (child is TileProxy) child.tile else child as Tile)).asSequence()
                                )
                                // The new holders go in where the removed range began.
                                modelAdapter.insertItems(range.first, childModels)
                            }
                        }
                    })
                }
            }
        }
    }
