/*
 * Returns each map entry's key cast to TileTypeVariantPair; a key of any other type throws
 * ClassCastException.
 */
package com.veldevan.shop.model

private object TileTypePairsKeySelector : Function1<Map.Entry<*, *>, TileType.TileTypeVariantPair> {
    override fun invoke(it: Map.Entry<*, *>): TileType.TileTypeVariantPair {
        return it.key as TileType.TileTypeVariantPair
    }
}
