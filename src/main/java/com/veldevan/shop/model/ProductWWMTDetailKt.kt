/*
 * Holds a private file-level TAG equal to ProductWWMTDetail's simple name.
 */
@file:JvmName("ProductWWMTDetailKt")

package com.veldevan.shop.model

private val TAG = ProductWWMTDetail::class.simpleName
