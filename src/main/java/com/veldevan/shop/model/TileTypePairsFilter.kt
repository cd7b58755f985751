/*
 * Keeps map entries whose TileType value has the given tileType string; a value that is not a
 * TileType throws ClassCastException.
 */
package com.veldevan.shop.model

private class TileTypePairsFilter(private val tileType: String) :
    Function1<Map.Entry<*, *>, Boolean> {
    override fun invoke(entry: Map.Entry<*, *>): Boolean {
        return (entry.value as TileType).tileType == tileType
    }
}
