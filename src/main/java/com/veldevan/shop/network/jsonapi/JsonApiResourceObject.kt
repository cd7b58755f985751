/*
 * Generic JSON:API resource holding typed attributes plus a string id and type.
 */
package com.veldevan.shop.network.jsonapi

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
open class JsonApiResourceObject<T>(
    val attributes: T?,
    val id: String?,
    val type: String?
)
