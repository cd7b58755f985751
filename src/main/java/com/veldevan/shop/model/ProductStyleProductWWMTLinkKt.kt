/*
 * Holds this link class's simple name as a file-private constant.
 */
package com.veldevan.shop.model

private val kotlinClassName = ProductStyleProductWWMTLink::class.java.simpleName
