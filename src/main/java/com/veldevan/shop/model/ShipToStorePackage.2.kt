package com.veldevan.shop.model

/**
 * Private to this file, like itemClassName in the item file.
 */
private val packageClassName = className<ShipToStorePackage>()
