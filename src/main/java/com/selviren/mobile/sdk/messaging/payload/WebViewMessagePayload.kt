package com.selviren.mobile.sdk.messaging.payload

data class WebViewMessagePayload(
    /**
     * The action of the message.
     */
    private val action: String?,

    /**
     * The name of the sender of the message.
     */
    private val sender: String?,

    /**
     * The name of the receiver of the message.
     */
    private val receiver: String?,

    /**
     * The parameters of the message.
     */
    private val params: Map<String, String>?,

    /**
     * The id of the message
     */
    private val id: String?,
) : Payload {

    /**
     * The name of the payload.
     */
    override val name: String = "webViewMessage"

    /**
     * The payload represented in a map.
     */
    override fun toMap(): Map<String, String?> {
        val map: MutableMap<String, String?> = hashMapOf(
            "action" to action,
            "sender" to sender,
            "id" to id,
            "receiver" to receiver,
        )
        // Without params, one "params" key holds null. Otherwise each entry becomes its own key
        // and no "params" key exists.
        if (params.isNullOrEmpty()) {
            map["params"] = null
        } else {
            params.forEach { param: Map.Entry<String, String> ->
                val key: String = param.key
                val value: String = param.value
                // The "param-" prefix keeps params from overwriting action, sender, id or
                // receiver. For example, {"a": "1"} adds "param-a" mapped to "1".
                map["param-$key"] = value
            }
        }
        return map
    }

    companion object
}
