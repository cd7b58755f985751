package com.veldevan.shop.model

/**
 * Log tag shared by ModelContext code; it equals the class simple name "ModelContext".
 */
val tag = ModelContext::class.java.simpleName
