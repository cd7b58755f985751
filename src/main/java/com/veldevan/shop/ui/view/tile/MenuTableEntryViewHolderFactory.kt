/*
 * Creates MenuTableEntryViewHolder rows from the category visual navigation menu item layout. It
 * reports whatever view type the caller gave it, so every type it serves shares that one layout.
 */
package com.veldevan.shop.ui.view.tile

import android.content.Context
import android.view.ViewGroup
import com.veldevan.shop.R
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory

internal class MenuTableEntryViewHolderFactory(private val viewType: Int) : ViewHolderFactory<ModelViewHolder<TileModelHolder>> {
    override val type: Int
        get() = viewType

    override fun createViewHolder(context: Context, parent: ViewGroup): ModelViewHolder<TileModelHolder> {
        return MenuTableEntryViewHolder(context, parent, R.layout.fragment_category_visual_navigation_menu_item)
    }
}
