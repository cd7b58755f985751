@file:JvmName("ProductSortFragmentKt")

package com.veldevan.shop.ui.fragment

import app.gateway.text.util.getTag

/**
 * File-level tag, compiled into ProductSortFragmentKt. ProductSortFragment.getPageName returns
 * this value.
 */
val TAG: String = getTag(ProductSortFragment::class.java)
