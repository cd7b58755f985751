/*
 * Holds the simple class name of SelectedProductCategoryFilter, visible only within this file.
 */
@file:JvmName("SelectedProductCategoryFilterKt")

package com.veldevan.shop.model

private val kotlinClassName: String? = SelectedProductCategoryFilter::class.simpleName
