/*
 * Feeds visual_nav_item rows to a RecyclerView from one of two lists, and tiles win whenever any
 * are present. Each setter replaces its list with a copy of the argument, treats null as empty and
 * then redraws the whole data set.
 */
package com.veldevan.shop.ui.fragment

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.veldevan.shop.R
import com.veldevan.shop.model.ITile
import com.veldevan.shop.model.ProductCategory

internal class VisualNavAdapter(private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The adapter owns these lists, so later changes to the caller's lists don't reach it unless a
     * setter is called again.
     */
    private val tiles = ArrayList<ITile>()
    private val productCategories = ArrayList<ProductCategory>()

    /**
     * Updates the product categories and refreshes the adapter
     */
    fun setProductCategories(productCategories: ArrayList<ProductCategory>?) {
        this.productCategories.clear()

        productCategories?.let {
            this.productCategories.addAll(it)
        }

        notifyDataSetChanged()
    }

    /**
     * Updates the tiles and refreshes the adapter
     */
    fun setTiles(tiles: ArrayList<ITile>?) {
        this.tiles.clear()

        tiles?.let {
            this.tiles.addAll(it)
        }

        notifyDataSetChanged()
    }

    /**
     * With 3 tiles and 5 categories the count is 3 and the categories are hidden, and with 0 tiles
     * it is 5.
     */
    override fun getItemCount(): Int = if (tiles.size > 0) tiles.size else productCategories.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast works because onCreateViewHolder makes only VisualNavViewHolder, and the same
        // tiles check as getItemCount picks the list.
        val visualHolder = holder as VisualNavViewHolder

        if (tiles.size > 0) {
            visualHolder.bindTile(context, tiles[position])
        } else {
            visualHolder.bindCategory(context, productCategories[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(context)
            .inflate(R.layout.visual_nav_item, parent, false)

        return VisualNavViewHolder(v)
    }
}
