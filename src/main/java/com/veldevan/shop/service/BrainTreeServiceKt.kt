/*
 * Exposes a package-wide tag string built from the BrainTreeService class name by TextUtils2.
 */
package com.veldevan.shop.service

import app.gateway.TextUtils2

val tag = TextUtils2.getKotlinClassName(BrainTreeService::class.java)
