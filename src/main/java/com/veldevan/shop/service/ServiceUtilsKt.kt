package com.veldevan.shop.service

import app.gateway.TextUtils2

/*
 * Holds the UserNotificationService singleton and its log tag.
 */

val userNotificationServiceTag: String = TextUtils2.getKotlinClassName(UserNotificationService::class.java)

/**
 * Assigned in ServiceStateManager.initialize and stays null until that runs.
 */
var userNotificationService: UserNotificationService? = null
