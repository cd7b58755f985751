/*
 * A second singleton Gson TypeToken of Any, declared the same way as StringUtilKtKtParseAsJson1.
 */
package com.veldevan.kernel

import com.google.gson.reflect.TypeToken

internal object StringUtilKtKtParseAsJson2 : TypeToken<Any>()
