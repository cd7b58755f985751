/*
 * Keeps TileTag's simple class name in a file-private value.
 */
package com.veldevan.shop.model

private val tileTagClassName = TileTag::class.simpleName
