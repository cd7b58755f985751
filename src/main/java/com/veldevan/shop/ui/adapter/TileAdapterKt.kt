package com.veldevan.shop.ui.adapter

import common.support.reflect.naming.ClassNames

/**
 * Log tag for this package, taken from the Kotlin class name of TileAdapter.
 */
val TAG: String = ClassNames.getKotlinClassName(TileAdapter::class.java)
