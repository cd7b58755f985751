package com.veldevan.shop.service

import app.gateway.TextUtils2

/*
 * Holds the SelectedStoreService singleton and its log tag.
 */

val selectedStoreServiceTag: String = TextUtils2.getKotlinClassName(SelectedStoreService::class.java)

/**
 * Assigned in ServiceStateManager.initialize; while null, getInstance() returns a new instance.
 */
var selectedStoreService: SelectedStoreService? = null
