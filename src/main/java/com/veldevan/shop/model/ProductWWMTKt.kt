/*
 * Holds a private file-level TAG equal to ProductWWMT's simple name.
 */
@file:JvmName("ProductWWMTKt")

package com.veldevan.shop.model

private val TAG = ProductWWMT::class.simpleName
