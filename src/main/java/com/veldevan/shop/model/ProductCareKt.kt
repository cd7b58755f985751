@file:JvmName("ProductCareKt")

package com.veldevan.shop.model

/**
 * Module-wide log tag named after ProductCare, used when a sort is rejected.
 */
internal val TAG: String = ProductCare::class.java.simpleName
