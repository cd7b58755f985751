/*
 * Exposes productCategoryKey, the string TextUtils2.getKotlinClassName returns for
 * ProductCategory, computed once.
 */
package com.veldevan.shop.model

import app.gateway.TextUtils2

val productCategoryKey: String = TextUtils2.getKotlinClassName(ProductCategory::class.java)
