/*
 * Supplies a placeholder holder for a given tile type. The factory builds a bare View hidden with
 * hide(), and binding does nothing, so tiles of that type take an adapter position but show no
 * content.
 */
package com.veldevan.shop.ui.view.tile

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.veldevan.shop.model.TileType
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory
import com.veldevan.shop.util.hide

// ----------------------------------------------------
// View Holder
// ----------------------------------------------------

class DummyViewHolder(view: View) : ModelViewHolder<TileModelHolder>(view) {

    companion object {
        fun createViewHolderFactory(tileType: TileType): ViewHolderFactory<ModelViewHolder<TileModelHolder>> {
            return object : ViewHolderFactory<ModelViewHolder<TileModelHolder>> {

                /**
                 * The factory's type comes from the tileType argument, so one factory can be made
                 * for each tile type that needs a placeholder.
                 */
                override val type: Int = tileType.ordinal

                override fun createViewHolder(context: Context, parent: ViewGroup): ModelViewHolder<TileModelHolder> {
                    return DummyViewHolder(View(context).apply { hide() })
                }
            }
        }
    }

    /**
     * Binding leaves the hidden view untouched, so no model data reaches it.
     */
    override fun bindModel(newModel: TileModelHolder) {
    }
}
