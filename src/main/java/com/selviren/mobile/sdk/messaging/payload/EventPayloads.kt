/*
 * Builds the "osm" analytics payload from an on-site messaging placement's client parameters and
 * an optional URL. Each value is flattened to a string, and null parameters stay null entries.
 * build and create make the same object and differ only in the name of the URL argument and
 * build's null default.
 */
package com.selviren.mobile.sdk.messaging.payload

import com.selviren.mobile.sdk.osm.OsmClientParams

/**
 * The on-site messaging placement an event is about: its parameters and the URL involved (the
 * placement endpoint, or a link opened).
 */
internal class EventPayloads private constructor(
    private val params: OsmClientParams,
    private val url: String?
) : Payload {

    override val name: String get() = "osm"

    override fun toMap(): Map<String, String?> = mapOf(
        "clientId" to params.clientId,
        "placementKey" to params.placementKey,
        "locale" to params.locale,
        "purchaseAmount" to params.purchaseAmount?.toString(),
        "environment" to params.environment.value,
        "region" to params.region?.value,
        "theme" to params.theme.name,
        "url" to url
    )

    companion object {
        fun build(params: OsmClientParams, url: String? = null): EventPayloads = EventPayloads(params, url)

        fun create(params: OsmClientParams, endpoint: String?): EventPayloads = EventPayloads(params, endpoint)
    }
}
