/*
 * Builds a ButtonViewHolder with a fixed layout and accessibility flag. The view type is the
 * TileType's ordinal, so factories built for the same TileType share one type value.
 */
package com.veldevan.shop.ui.view.tile

import android.content.Context
import android.view.ViewGroup

import androidx.annotation.LayoutRes

import com.veldevan.shop.model.TileType
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory

class ButtonViewHolderFactory(tileType: TileType, @LayoutRes private val layoutId: Int, private val addButtonToContentDescription: Boolean) : ViewHolderFactory<ModelViewHolder<TileModelHolder>> {
    override val type = tileType.ordinal
    override fun createViewHolder(context: Context, parent: ViewGroup): ModelViewHolder<TileModelHolder> = ButtonViewHolder(context, parent, layoutId, addButtonToContentDescription)
}
