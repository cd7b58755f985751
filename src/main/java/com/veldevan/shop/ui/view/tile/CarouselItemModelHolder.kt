/*
 * Carousel item model that pairs a tile with a card configuration. Its type and span size are both
 * fixed at zero, and DisplayValues groups product and text fields.
 */
package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.model.ITile
import com.veldevan.shop.model.Product

open class CarouselItemModelHolder(val cardConfiguration: CarouselViewHolder.CardConfiguration, tile:ITile): TileModelHolder(tile, null){

    override val type = 0

    fun getSpanSize() = 0

    class DisplayValues(val product: Product?, val title : String?, val subtitle: String?, val subtitleAccessibility: String?)

}
