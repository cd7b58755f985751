package com.veldevan.shop.ui.fragment

import app.gateway.getKotlinClassName

/**
 * Package-level constant, visible across this package, holding ProductAssortmentFilterFragment's
 * Kotlin class name.
 */
val TAG = ProductAssortmentFilterFragment::class.java.getKotlinClassName()
