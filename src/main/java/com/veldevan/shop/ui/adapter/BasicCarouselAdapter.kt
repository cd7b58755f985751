/*
 * Fills the rows of one horizontal carousel from the tiles list and tileType held by
 * CarouselAdapter. onCreateViewHolder picks one of three layouts from the adapter-wide tileType,
 * so every row of one adapter shares a layout. onBindViewHolder fills an ItemViewHolder and wires
 * the row click, and onViewRecycled clears the row's image. tileType must be set before rows are
 * created, which is why BasicCarouselViewHolder assigns it before the tiles and
 * notifyDataSetChanged.
 */
package com.veldevan.shop.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.veldevan.shop.R
import com.veldevan.shop.model.TileType
import com.veldevan.shop.ui.ImagePlaceholderStringListener
import com.veldevan.shop.ui.view.Releasable
import com.veldevan.shop.util.clearImageWithContext

/**
 * The context is used for every Glide request and for the corner radius, so image loads are tied
 * to it rather than to each row's view.
 */
class BasicCarouselAdapter(val context: Context) : CarouselAdapter() {

    override fun getItemCount(): Int {
        return tiles.size
    }

    /**
     * The click handler reads adapterPosition and the listener at click time rather than capturing
     * position, so a row that has moved reports its current index. NO_POSITION, which happens
     * while a row is being removed or before a pending layout, drops the click.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = viewHolder as ItemViewHolder
        itemHolder.bind(tiles[position])

        viewHolder.itemView.setOnClickListener {
            val listener = this.itemClickListener
            val clickedPosition = viewHolder.adapterPosition
            if (clickedPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            listener?.onItemClick(clickedPosition, tiles[clickedPosition])
        }
    }

    /**
     * The second parameter is the view type but is ignored here. Large and medium portrait cards
     * get their own layouts, and any other tileType falls back to basic_carousel_item.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): RecyclerView.ViewHolder {
        when (tileType) {
            TileType.CarouselPortraitCardLarge ->
                return ItemViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.large_carousel_item, viewGroup, false))
            TileType.CarouselPortraitCardMedium ->
                return ItemViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.medium_carousel_item, viewGroup, false))
            else -> return ItemViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.basic_carousel_item, viewGroup, false))
        }
    }

    /**
     * Clearing the image here lets a recycled row start empty instead of briefly showing the
     * previous tile's picture.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        (holder as? ItemViewHolder)?.onReleased()
    }

    /**
     * An inner class so that bind and onReleased can reach the adapter's context. A missing
     * non-null view id makes construction throw, while the placeholder text view may be absent and
     * is then skipped.
     */
    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), Releasable {
        private val image: ImageView = itemView.findViewById(R.id.basic_carousel_item_image)
        private val text: TextView = itemView.findViewById(R.id.basic_carousel_item_text)
        private val placeholderText: TextView? = itemView.findViewById(R.id.basic_carousel_item_placeholder_text)
        private val placeholderView: View = itemView.findViewById(R.id.placeholder)

        /**
         * Text is set first, then one Glide request loads imageUrl with rounded corners whose
         * radius is R.dimen.rounded_corner_amount in pixels. ImagePlaceholderStringListener is
         * given placeholderView before the load targets the image.
         */
        fun bind(carouselTile: CarouselTile) {
            text.text = carouselTile.title
            placeholderText?.text = carouselTile.subtitle

            var glide = Glide.with(context)
                    .load(carouselTile.imageUrl)
            glide =
                    glide.apply(RequestOptions().transform(RoundedCorners(context.resources.getDimensionPixelSize(R.dimen.rounded_corner_amount))))
            glide
                    .addListener(ImagePlaceholderStringListener(placeholderView, true))
                    .into(image)
        }

        /**
         * Called from onViewRecycled through the Releasable contract.
         */
        override fun onReleased() {
            image.clearImageWithContext(context)
        }
    }
}
