/*
 * Builds two default precache registries keyed by tile type, one whose handlers take a ModelHolder
 * and one whose handlers take a CachingTile. In both, the product category card type maps to
 * ProductCategoryViewHolder's caching-tile precache, and six carousel tile types share one handler
 * that calls CarouselViewHolder.
 */
package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.model.TileType
import com.veldevan.shop.ui.IPrecacheRegistry
import com.veldevan.shop.ui.adapter.ModelHolder

val defaultModelPrecacheRegistry: IPrecacheRegistry<(ModelHolder) -> Unit> = PrecacheRegistry<(ModelHolder) -> Unit>().apply {
    put(TileType.ProductCategoryCard) {
        // Handlers here receive any ModelHolder, so only a TileModelHolder is passed on; any other
        // holder makes this entry do nothing.
        if (it is TileModelHolder) ProductCategoryViewHolder.precacheByCachingTile(it)
    }
    putAll(
        TileType.Carousel,
        TileType.CarouselPortraitCardMedium,
        TileType.CarouselPortraitCardLarge,
        TileType.CarouselPortraitCardSmall,
        TileType.CarouselLandscapeCardLarge,
        TileType.CarouselPortraitCardSmallTall
    ) {
        CarouselViewHolder.precache(it)
    }
}

/**
 * Same type-to-handler mapping as above, but these handlers already receive a CachingTile, so no
 * type check is needed.
 */
val defaultTilePrecacheRegistry: IPrecacheRegistry<(CachingTile) -> Unit> = PrecacheRegistry<(CachingTile) -> Unit>().apply {
    put(TileType.ProductCategoryCard) {
        ProductCategoryViewHolder.precacheByCachingTile(it)
    }
    putAll(
        TileType.Carousel,
        TileType.CarouselPortraitCardMedium,
        TileType.CarouselPortraitCardLarge,
        TileType.CarouselPortraitCardSmall,
        TileType.CarouselLandscapeCardLarge,
        TileType.CarouselPortraitCardSmallTall
    ) {
        CarouselViewHolder.precacheByCachingTile(it)
    }
}
