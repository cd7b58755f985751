/*
 * Binds a tile row that holds a nested carousel. Each bind builds a fresh BasicCarouselAdapter,
 * installs it on the inner list, and turns the tile's children into CarouselTile items. A child's
 * title and image come from the child first and fall back to a product found by its uid, which
 * also supplies the price. Releasing the row is forwarded to the inner list.
 */
package com.veldevan.shop.ui.adapter

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selviren.mobile.sdk.a.d.h.AppHelpers
import com.veldevan.shop.R
import com.veldevan.shop.model.ITile
import com.veldevan.shop.model.Product
import com.veldevan.shop.model.findByUid
import com.veldevan.shop.ui.view.BasicCarouselRecyclerView
import com.veldevan.shop.ui.view.Releasable

class BasicCarouselViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView), ITileViewHolder, Releasable {
    private val title: TextView? = itemView.findViewById(R.id.title)
    private val recyclerView: BasicCarouselRecyclerView? = itemView.findViewById(R.id.recycler_view)

    override fun bind(tile: ITile) {

        // Tiles without type2 return early and leave the views as the previous bind set them.
        val tileType = tile.type2 ?: return

        title?.text = tile.categoryId

        // A new adapter on every bind, so nothing from a previous tile's items carries over.
        val adapter = BasicCarouselAdapter(recyclerView!!.context)

        recyclerView?.setupAdapterAndLayout(adapter)

        val items = ArrayList<CarouselAdapter.CarouselTile>()

        // For example, a child with an empty categoryId, the description "Mugs" and no matching
        // product yields the title "Mugs", its own imageUrl and no price.
        for (child in tile.children) {
            var title: String? = child.categoryId
            if (TextUtils.isEmpty(title)) {
                title = child.description
            }
            var imageUrl: String? = child.imageUrl
            var formattedPrice: String? = null
            // A null result keeps the child's own fields and leaves the price null.
            val product = Product(null).findByUid(child.uid)
            if (product != null) {
                if (TextUtils.isEmpty(title)) {
                    title = product.getName()
                }
                if (TextUtils.isEmpty(imageUrl)) {
                    imageUrl = product.getImageUrl()
                }
                formattedPrice = product.getFormattedPrice()
            }
            // A child is dropped only when title, price and image are all empty.
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(formattedPrice) &&
                    TextUtils.isEmpty(imageUrl)) {
                continue
            }
            items.add(CarouselAdapter.CarouselTile(title, formattedPrice, null, imageUrl,
            child.route()))
        }

        // Width and type are set before the tiles and the notify, because onCreateViewHolder reads
        // tileType when it creates rows.
        recyclerView?.updateTileWidth(tileType)
        adapter.tileType = tileType
        adapter.tiles = items
        adapter.notifyDataSetChanged()
    }

    override fun onReleased() {
        AppHelpers.releaseChildViewHolders(recyclerView)
    }
}
