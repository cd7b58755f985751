/*
 * Keeps a file-private class name for CyberSourceService, obtained through
 * TextUtils2.ensureKotlinClassName.
 */
package com.veldevan.shop.service

import app.gateway.TextUtils2

private val cyberSourceServiceClassName = TextUtils2.ensureKotlinClassName(CyberSourceService::class.java)
