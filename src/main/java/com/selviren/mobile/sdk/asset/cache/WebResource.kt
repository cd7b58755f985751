/*
 * A fixed set of persisted web resources, each pairing a primary file name with a fallback name;
 * AssetCache uses the fallback name in its load-failure messages.
 */
package com.selviren.mobile.sdk.asset.cache

/**
 * Web/JS resources stored in persistence
 */
internal sealed class WebResource(val fileName: String, val fallbackFileName: String) {

    object Config2 : WebResource(fileName = "config.json", fallbackFileName = "config-v2.json")

    /**
     * The preconditions objects name files holding Precondition data for their matching resource.
     */
    object ConfigPreconditions : WebResource(
        fileName = "config.preconditions",
        fallbackFileName = "config-v2.preconditions"
    )

    /**
     * Both names are the same, so the primary and the fallback point to one file.
     */
    object WrapperInitScript :
        WebResource(fileName = "WrapperInitScript.js", fallbackFileName = "WrapperInitScript.js")

    object InitPreconditions :
        WebResource(fileName = "init.preconditions", fallbackFileName = "init.preconditions")

    /**
     * The fallback name adds a kp_ prefix that the primary name lacks.
     */
    object IndexHtml : WebResource(fileName = "index.html", fallbackFileName = "kp_index.html")

    object IndexPreconditions :
        WebResource(fileName = "index.preconditions", fallbackFileName = "kp_index.preconditions")

    object MessageBridgeScript :
        WebResource(fileName = "MessageBridge.js", fallbackFileName = "MessageBridge.js")

    object MessageBridgePreconditions : WebResource(
        fileName = "MessageBridge.preconditions",
        fallbackFileName = "MessageBridge.preconditions"
    )
}
