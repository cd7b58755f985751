/*
 * Holds one JSON:API error entry, where every field may be absent and is therefore nullable.
 */
package com.veldevan.shop.network.jsonapi

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class JsonApiErrorObject(
    val code: String?,
    val detail: String?,
    val resourceId: String?,
    val status: String?,
    val title: String?
)
