package com.veldevan.shop.network.productAssortmentAPI

import app.gateway.TextUtils2

/**
 * File-level tag built from the ProductAssortmentAPI class name.
 */
val tag = TextUtils2.getKotlinClassName(ProductAssortmentAPI::class.java)
