/*
 * One bridge message: fromJson parses what the web content posts, and toJson writes the same shape
 * back. wrapper sits in the class body, so equals, hashCode, copy and toJson all leave it out.
 */
package com.selviren.mobile.sdk.core.communication

import com.selviren.mobile.sdk.core.webview.WebViewWrapper
import org.json.JSONObject

/**
 * A message between native code and the web content: what it asks ([action]), who sends and who
 * receives it, its id and its parameters. [wrapper] is the web view wrapper it came through.
 */
internal data class WebViewMessage(
    val action: String,
    val sender: String?,
    val receiver: String?,
    val messageId: String?,
    val params: Map<String, String>
) {
    var wrapper: WebViewWrapper? = null

    fun toJson(): String = JSONObject().apply {
        put("action", action)
        // Calling org.json's put with a null value removes the key, so a null sender, receiver or
        // messageId is absent from the output rather than written as null.
        put("sender", sender)
        put("receiver", receiver)
        put("messageId", messageId)
        put("params", JSONObject(params))
    }.toString()

    companion object {
        /**
         * Parses a message posted by the web content; null when it is not one.
         */
        fun fromJson(json: String): WebViewMessage? = try {
            val obj = JSONObject(json)
            val params = LinkedHashMap<String, String>()
            // Every param value becomes text: numbers and booleans through toString, nested
            // objects as JSON text, and a JSON null as "null", since opt returns JSONObject.NULL.
            obj.optJSONObject("params")?.let { p ->
                p.keys().forEach { key -> params[key] = p.opt(key)?.toString() ?: "null" }
            }
            WebViewMessage(
                obj.getString("action"),
                obj.optString("sender").takeIf { obj.has("sender") && !obj.isNull("sender") },
                obj.optString("receiver").takeIf { obj.has("receiver") && !obj.isNull("receiver") },
                obj.optString("messageId").takeIf { obj.has("messageId") && !obj.isNull("messageId") },
                params
            )
        } catch (e: Throwable) {
            null
        }
    }
}
