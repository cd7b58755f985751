/*
 * Holds the simple class name of ProductStyleColorFabricContent in a file-private top-level value.
 */
package com.veldevan.shop.model

private val ensuredClassName = ProductStyleColorFabricContent::class.java.simpleName
