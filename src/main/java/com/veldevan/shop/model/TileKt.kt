/*
 * Holds a file-private reference to the Tile class, reachable only within this file.
 */
package com.veldevan.shop.model

private val tileClass = Tile::class
