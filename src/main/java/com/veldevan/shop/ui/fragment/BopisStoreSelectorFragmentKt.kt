package com.veldevan.shop.ui.fragment

import app.gateway.TextUtils2

/**
 * Used as this fragment's pageName.
 */
val TAG = TextUtils2.getKotlinClassName(BopisStoreSelectorFragment::class.java)
