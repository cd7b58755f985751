/*
 * Models one grid row. It carries the tile factory registry, the weight sum and the column spacing
 * resource, and reports gridRowType as its view type, with rows as a mutable list of Int and
 * holder-list pairs.
 */
package com.veldevan.shop.ui.view.tile

import androidx.annotation.DimenRes
import com.veldevan.shop.ui.adapter.ModelHolder

class GridRowModelHolder(
        val viewHolderFactories: ITileFactoryRegistry,
        val weightSum: Int,
        @DimenRes val columnSpacingId: Int
) : ModelHolder {
    override val type = gridRowType
    var rows = mutableListOf<Pair<Int, MutableList<ModelHolder>>>()
}
