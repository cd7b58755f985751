package com.veldevan.shop.model

import app.gateway.TextUtils2

/**
 * Private to this file, so it cannot clash with the TAG in other files.
 */
private val TAG: String = TextUtils2.getKotlinClassName(Product::class.java)
