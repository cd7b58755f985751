/*
 * Holds a private file-level TAG set to RecommendedSize's simple class name.
 */
package com.veldevan.shop.model

private val TAG = RecommendedSize::class.simpleName
