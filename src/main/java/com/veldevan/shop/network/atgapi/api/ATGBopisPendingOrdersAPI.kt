/*
 * Declares an empty API holder whose nested EndPoint and Field classes cannot be constructed, plus
 * a file-level tag.
 */
package com.veldevan.shop.network.atgapi.api

import app.gateway.TextUtils2

/**
 * Tag text derived from the holder's Kotlin class name through TextUtils2.
 */
internal val tag: String = TextUtils2.getKotlinClassName(ATGBopisPendingOrdersAPI::class.java)

internal class ATGBopisPendingOrdersAPI {
    internal class EndPoint private constructor() {
        companion object {
        }
    }

    internal class Field private constructor() {
        companion object {
        }
    }

    companion object {
    }
}
