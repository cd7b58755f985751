/*
 * Keeps TileProperty's simple class name in a file-private value.
 */
package com.veldevan.shop.model

private val tilePropertyClassName = TileProperty::class.simpleName
