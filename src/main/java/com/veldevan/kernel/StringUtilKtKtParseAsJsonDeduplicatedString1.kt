package com.veldevan.kernel

import com.google.gson.reflect.TypeToken

/**
 * Gson type token for Any, private to this file.
 */
private object StringUtilKtKtParseAsJsonDeduplicatedString1 : TypeToken<Any>()
