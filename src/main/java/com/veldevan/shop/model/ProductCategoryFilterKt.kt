/*
 * Calls TextUtils2.ensureKotlinClassName for ProductCategoryFilter and keeps the result in a
 * private top-level value.
 */
package com.veldevan.shop.model

import app.gateway.TextUtils2

private val registeredClass = TextUtils2.ensureKotlinClassName(ProductCategoryFilter::class.java)
