/*
 * Defines a file-private log tag holding ProductAssortmentProduct's simple class name.
 */
@file:JvmName("ProductAssortmentProductKt")

package com.veldevan.shop.model

private val TAG = ProductAssortmentProduct::class.simpleName
