package com.veldevan.shop.service

import app.gateway.TextUtils2

/*
 * Holds the OktaService singleton and its log tag.
 */

val oktaServiceTag: String = TextUtils2.getKotlinClassName(OktaService::class.java)

/**
 * Assigned in ServiceStateManager.initialize and stays null until that runs.
 */
var oktaService: OktaService? = null
