/*
 * Binds a tile to its row by casting the holder's item view to ProductCategoryHomeCard and handing
 * it the tile.
 */
package com.veldevan.shop.ui.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.veldevan.shop.model.ITile
import com.veldevan.shop.ui.view.ProductCategoryHomeCard

class ProductCategoryHomeCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), ITileViewHolder {
    override fun bind(tile: ITile) {
        (itemView as ProductCategoryHomeCard).setHomeTile(tile)
    }
}
