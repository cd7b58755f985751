/*
 * Fills interpolation identifiers in tile text through the injected Interpolator, walking the tree
 * top-down from transformTree. Ordinary tiles go through filterTile, which resolves title,
 * subtitle and call to action in place. Children of a story tile instead take two passes. The
 * first records each tile's identifiers and its position among the tiles that use the relative
 * item position. The second rewrites all four text fields with container-aware values.
 */
package com.veldevan.shop.ui.view.tile.tiletree.transform

import com.veldevan.shop.ui.view.tile.Interpolator
import com.veldevan.shop.ui.view.tile.tiletree.TileTree

/**
 * Interprets [Interpolator] expressions in a [TileTree]
 */
class InterpolationTransform(val interpolator: Interpolator) : TileTreeTransform {

    /**
     * Mutates and returns the same tile; body text is not touched on this path, only in the
     * story-tile branch.
     */
    override fun filterTile(tile: TileTree.Tile) = tile.apply {
        titleValue = interpolator.resolve(title2)
        subtitleValue = interpolator.resolve(subtitle2)
        callToAction = interpolator.resolve(ctaText)
    }

    /**
     * Top-level tiles have no story parent, so they are interpolated with isStoryTile false; slug,
     * label and updatedAt carry over unchanged.
     */
    override fun transformTree(tree: TileTree) = TileTree(
        tree.slug, tree.label, interpolateTiles(tree.tiles, false), tree.updatedAt
    )

    /**
     * isStoryTile describes the parent of these tiles, so the container numbering below is applied
     * among siblings inside a story tile.
     */
    fun interpolateTiles(tiles: List<TileTree.Tile>, isStoryTile: Boolean): List<TileTree.Tile> {
        // Relative item position is a special field. Counter will increment for a tile
        // if the tile has a SRIP identifier present in [title], [subtitle], [ctaText], or [bodyText]
        var tileWithSripCounter = 0

        val replacedTiles = if (isStoryTile) {
            // Tiles with no identifiers in any field yield null and are left as they were. A
            // tile's relative index is the counter value before its own increment, so tiles with
            // the relative position identifier get 0, 1, 2 in order. Other tiles with identifiers
            // get the current counter but do not advance it.
            val replaceInfo = tiles.mapIndexedNotNull { index, tile ->
                // Find the identifiers in each text field of the tile
                val titleIdentifiers = interpolator.findIdentifiers(tile.title2)
                val subtitleIdentifiers = interpolator.findIdentifiers(tile.subtitle2)
                val callToActionIdentifiers = interpolator.findIdentifiers(tile.ctaText)
                val bodyIdentifiers = interpolator.findIdentifiers(tile.bodyText)

                // Skip if there are no identifiers in the title, subtitle, call to action or body
                return@mapIndexedNotNull if (
                    titleIdentifiers.isEmpty() && subtitleIdentifiers.isEmpty() &&
                    callToActionIdentifiers.isEmpty() && bodyIdentifiers.isEmpty()
                ) null
                else {
                    val isRelativeInTitle = titleIdentifiers.any { identifier ->
                        identifier.name == "container.relative_item_position"
                    }
                    val isRelativeInSubtitle = subtitleIdentifiers.any { identifier ->
                        identifier.name == "container.relative_item_position"
                    }
                    val isRelativeInCallToAction = callToActionIdentifiers.any { identifier ->
                        identifier.name == "container.relative_item_position"
                    }
                    val isRelativeInBody = bodyIdentifiers.any { identifier ->
                        identifier.name == "container.relative_item_position"
                    }

                    // Collect info about where identifiers are located
                    val tileInterpolationInfo = TileInterpolationInfo(
                        index,
                        tileWithSripCounter,
                        titleIdentifiers,
                        subtitleIdentifiers,
                        callToActionIdentifiers,
                        bodyIdentifiers,
                    )

                    // Adjust counter
                    if (isRelativeInTitle || isRelativeInSubtitle || isRelativeInCallToAction || isRelativeInBody) {
                        tileWithSripCounter++
                    }

                    return@mapIndexedNotNull tileInterpolationInfo
                }
            }

            val resultMutableList = tiles.toMutableList()

            // Runs only after the first pass, so the counter read by the resolver below holds the
            // final count. Example: three tiles, where A and C use the relative position and B has
            // no identifiers. A renders position 1 and C renders 2, the relative count is 2, C's
            // item position is 3 and the item count is 3.
            replaceInfo.forEach { interpolationInfo ->
                resultMutableList.getOrNull(interpolationInfo.tileIndex)?.apply {
                    // Create a custom identifier resolver that will intercept select container specific
                    // identifiers and return their translated values.
                    val numberOfTilesInContainer = tiles.size
                    // Only the four container identifiers are intercepted; any other name falls
                    // back to the interpolator's resolver, and yields null when that resolver is
                    // absent.
                    val customIdentifierResolver: (String) -> String? = { identifier ->
                        when (identifier) {
                            "container.relative_item_position" ->
                                (interpolationInfo.relativePositionIndex + 1).toString()

                            "container.relative_item_count" ->
                                tileWithSripCounter.toString()

                            "container.item_position" ->
                                (interpolationInfo.tileIndex + 1).toString()

                            "container.item_count" ->
                                numberOfTilesInContainer.toString()

                            else -> interpolator.resolver?.resolve(identifier)
                        }
                    }

                    titleValue = interpolator.replaceIdentifiers(
                        title2, interpolationInfo.titleIdentifiers, customIdentifierResolver
                    )
                    subtitleValue = interpolator.replaceIdentifiers(
                        subtitle2, interpolationInfo.subtitleIdentifiers, customIdentifierResolver
                    )
                    callToAction = interpolator.replaceIdentifiers(
                        ctaText, interpolationInfo.callToActionIdentifiers, customIdentifierResolver
                    )
                    body = interpolator.replaceIdentifiers(
                        bodyText, interpolationInfo.bodyIdentifiers, customIdentifierResolver
                    )

                    // Save change to result list
                    resultMutableList[interpolationInfo.tileIndex] = this
                }
            }

            resultMutableList
        } else {
            tiles.map { filterTile(it) }
        }

        // Recursion runs on every result tile, including ones skipped above, passing each tile's
        // own story flag for its children.
        return replacedTiles.map { tile ->
            tile.childTileList = interpolateTiles(tile.childTileList, tile.isStoryTile)
            tile
        }
    }
}
