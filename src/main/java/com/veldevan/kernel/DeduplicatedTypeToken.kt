package com.veldevan.kernel

import com.google.gson.reflect.TypeToken

/**
 * Gson type token for Any.
 */
class DeduplicatedTypeToken : TypeToken<Any>()
