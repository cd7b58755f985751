/*
 * Defines a top-level tag holding WwmtAttributeFragment's class name as computed by TextUtils2.
 */
package com.veldevan.shop.ui.fragment

import app.gateway.TextUtils2

val attributeFragmentTag: String = TextUtils2.getKotlinClassName(WwmtAttributeFragment::class.java)
