/*
 * Contract for rows that fill themselves from an ITile, as BasicCarouselViewHolder does.
 */
package com.veldevan.shop.ui.adapter

import com.veldevan.shop.model.ITile

interface ITileViewHolder {
    fun bind(tile: ITile)
}
