/*
 * Maps view types to view holder factories, and can also be reset and asked whether it handles a
 * tile.
 */
package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.model.ITile
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory

interface ITileFactoryRegistry :
    MutableMap<Int, ViewHolderFactory<ModelViewHolder<ModelHolder>>> {
    fun reset()
    fun canHandle(tile: ITile): Boolean
}
