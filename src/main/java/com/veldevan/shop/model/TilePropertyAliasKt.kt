/*
 * Top-level copy of the alias table name, equal to TilePropertyAlias.TABLE_NAME.
 */
package com.veldevan.shop.model

const val TilePropertyAlias_TABLE_NAME = "tile_property_alias"
