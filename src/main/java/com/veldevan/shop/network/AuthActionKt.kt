package com.veldevan.shop.network

/**
 * Log tag.
 */
val TAG: String = AuthAction::class.java.simpleName
