/*
 * Drops a tile unless the tag evaluator chain matches all of its tags, and otherwise returns the
 * same tile unchanged.
 */
package com.veldevan.shop.ui.view.tile.tiletree.transform

import com.veldevan.shop.model.TagEvaluatorChain
import com.veldevan.shop.ui.view.tile.tiletree.TileTree

class TagEvaluationTransform(
    private val tagEvaluationChain: TagEvaluatorChain
) : TileTreeTransform {

    override fun filterTile(tile: TileTree.Tile): TileTree.Tile? {
        if (!tagEvaluationChain.matchesAll(tile.tags, tile)) return null
        return tile
    }
}
