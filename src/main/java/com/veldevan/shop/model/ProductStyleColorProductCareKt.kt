/*
 * Simple name of ProductCare, used as the log tag for unsupported sorts.
 */
package com.veldevan.shop.model

internal val productCareName: String = ProductCare::class.java.simpleName
