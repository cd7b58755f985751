/*
 * A TileModelHolder that also carries the spacing type, which bindModel uses to choose the row's
 * top or bottom margin.
 */
package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.model.ITile
import com.veldevan.shop.ui.adapter.ModelViewHolder

internal class MenuTableEntryViewModel(
    val extraSpacingType: ExtraSpacingType,
    tile: ITile,
    tileCallback: (ModelViewHolder<TileModelHolder>, TileModelHolder) -> Unit
) : TileModelHolder(tile, tileCallback)
