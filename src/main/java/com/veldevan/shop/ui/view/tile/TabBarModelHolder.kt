package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.model.ITile
import com.veldevan.shop.ui.adapter.ModelViewHolder

/**
 * Set [selectedTileUid] to the uid of the selected tab's tile. It does not have to be the same tile as the one in
 * [TileModelHolder.tile].
 */
class TabBarModelHolder(
    tile: ITile,
    var selectedTileUid: String?,
    callback: (viewHolder: ModelViewHolder<TileModelHolder>, holder: TileModelHolder) -> Unit
) : TileModelHolder(tile, callback)
