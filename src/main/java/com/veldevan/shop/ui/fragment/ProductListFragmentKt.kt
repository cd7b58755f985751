/*
 * Holds the page name tag derived from the ProductListFragment class.
 */
package com.veldevan.shop.ui.fragment

import app.gateway.TextUtils2

val tag: String = TextUtils2.getKotlinClassName(ProductListFragment::class.java)
