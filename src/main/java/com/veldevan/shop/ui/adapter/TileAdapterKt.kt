/*
 * Log tag for this package, derived from TileAdapter's class.
 */
package com.veldevan.shop.ui.adapter

import app.gateway.TextUtils2

val TAG: String = TextUtils2.getKotlinClassName(TileAdapter::class.java)
