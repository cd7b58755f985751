@file:JvmName("TileActionRegistryKt")

package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.Route
import com.veldevan.shop.model.ITile
import com.veldevan.shop.model.TileType
import com.veldevan.shop.ui.adapter.ModelAdapter
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.view.tile.ContextProvider.ContextKey
import com.veldevan.shop.ui.view.tile.tiletree.TileTree
import com.veldevan.shop.util.CallingContext
import java.util.Date

/**
 * Returns the receiver so the call can be chained, as withTargetContext and the marker builders
 * do.
 */
fun <T : ContextProvider> T.withOwnerContext(key: Any, isContentStart: Boolean): T {
    putContextValue(ContextKey.OwnerTile, key)
    putContextValue(ContextKey.IsContentStart, isContentStart)
    return this
}

fun <T : ContextProvider> T.withTargetContext(key: Any, isContentStart: Boolean, targetDate: Date?): T {
    withOwnerContext(key, isContentStart)
    putContextValue(ContextKey.TargetDate, targetDate)
    return this
}

/**
 * Each type keeps only the last handler registered for it. Types left out here get no action
 * unless the debug fallback applies.
 */
fun createRegistry(): ITileActionRegistry {
    with(TileActionRegistry()) {
        registerHandler(TileType.InternalDebug, DebugTileViewHolder.tileAction)
        registerHandler(TileType.Tab, TabBarViewHolder.tileAction)
        registerHandler(TileType.MenuItemRow, MenuTableEntryViewHolder.tileAction)
        registerHandlers(
            arrayOf(TileType.Campaign, TileType.CampaignCompact, TileType.CampaignLarge, TileType.Card),
            CardViewHolder.tileAction
        )
        registerHandler(TileType.ProductCategoryCard, ProductCategoryViewHolder.tileAction)
        registerHandlers(
            arrayOf(
                TileType.Carousel,
                TileType.CarouselPortraitCardLarge,
                TileType.CarouselPortraitCardSmall
            ), CarouselViewHolder.tileAction
        )
        registerHandlers(
            arrayOf(TileType.Grid, TileType.GridCtaInline),
            GridViewHolder.defaultTransformer
        )
        registerHandler(TileType.ProductCard, ProductCardViewHolder.tileAction)
        registerHandlers(
            arrayOf(
                TileType.Button,
                TileType.ButtonTransparent,
                TileType.ButtonBar
            ), ButtonViewHolder.tileAction
        )
        return this
    }
}

/**
 * The "_marker" suffix keeps the marker's uid apart from its owner's uid.
 */
fun TileTree.Tile.createContentMarker(isContentStart: Boolean): TileTree.Tile = TileTree.Tile(
    uid = "${uid}_marker",
    type = TileType.InternalContentMarker.typeId()
).apply {
    // Owner keys are written after inheriting, so the owner of this marker is this tile rather
    // than any owner carried in the inherited context.
    inheritContext(this@createContentMarker)
    withOwnerContext(this@createContentMarker, isContentStart = isContentStart)
}

fun TileTree.Tile.createTimerContentMarker(isContentStart: Boolean, targetDate: Date?): TileTree.Tile = TileTree.Tile(
    uid = "${uid}_timer_marker",
    type = TileType.InternalTimerContentMarker.typeId()
).apply {
    inheritContext(this@createTimerContentMarker)
    withTargetContext(this@createTimerContentMarker, isContentStart = isContentStart, targetDate = targetDate)
}

/**
 * Finds the items between the start marker and the end marker owned by [targetKey].
 * The range starts after the last start marker seen before the end marker.
 */
fun ModelAdapter.findTileRange(targetKey: Any): IntRange {
    // Markers store the tile as owner, so a holder is unwrapped to baseTile before comparing.
    val tile = if (targetKey is TileModelHolder) targetKey.baseTile else targetKey
    var startIndex = -1
    var endIndex = -1
    for (index in 0 until items.size) {
        val item = items[index]
        // Only content markers owned by the target count; markers of other tiles in between are
        // skipped.
        if (item is TileModelHolder && TileType.contentMarkerTypes().contains(item.type) && item.ownerTile == tile) {
            if (!item.isContentStart) {
                endIndex = index
                break
            }
            // Each start marker moves the start forward, so the last start before the end marker
            // wins.
            startIndex = index + 1
        }
    }
    // Start marker at 3 and end marker at 7 gives 4 until 7, that is items 4 to 6. With no start
    // marker the start stays -1, so check hasValidStart. With no end marker the end stays -1 and
    // the range is empty.
    return startIndex until endIndex
}

val TileModelHolder.ownerTile: ITile?
    get() = getContextValue<ITile>(ContextKey.OwnerTile)

/**
 * An absent value reads as false, so the tile is treated as an end marker.
 */
val TileModelHolder.isContentStart: Boolean
    get() = (getContextValue<Boolean>(ContextKey.IsContentStart) == true)

val TileModelHolder.targetDate: Date?
    get() = getContextValue<Date>(ContextKey.TargetDate)

// 276 is the view type of internal timer content markers
val ModelHolder.isTimerContentMarker: Boolean get() = ((this is TileModelHolder) && (type == 276))

/**
 * A tile without a type gives -1, which no registry key matches.
 */
fun ITile.getTileTypeOrdinal(): Int = type?.ordinal ?: -1

/**
 * A start of -1 means findTileRange saw no start marker.
 */
fun IntRange.hasValidStart(): Boolean = start >= 0

fun ITile.route(callingContext: CallingContext): Route? =
    this.route()?.let { Route(it, callingContext) }
