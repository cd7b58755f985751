package com.selviren.mobile.sdk.messaging.payload

/**
 * A payload with fullscreen configuration categories.
 *
 * @property background the configuration that background shall be handled
 * @property placement the configuration that placement shall be handled
 * @property canScroll the configuration whether the WebView can scroll
 * @property initialHeight the configuration for initial height
 * @property canDismiss the configuration whether the WebView can dismiss
 */
@Suppress("MaxLineLength")
internal data class FullscreenConfigurationPayload internal constructor(
    private val background: String?,
    private val placement: String?,
    private val canScroll: Boolean?,
    private val initialHeight: Float?,
    private val canDismiss: Boolean?
) : Payload {

    override val name: String = "fullscreenConfiguration"

    /**
     * Float and Boolean values are stringified, e.g. initialHeight 120f gives "120.0" and
     * canScroll false gives "false"; nulls stay null.
     */
    override fun toMap(): Map<String, String?> {
        // mapOf keeps insertion order, so iteration follows this list, where initialHeight comes
        // before canScroll, unlike the constructor.
        return mapOf(
            "background" to background,
            "placement" to placement,
            "initialHeight" to initialHeight?.toString(),
            "canScroll" to canScroll?.toString(),
            "canDismiss" to canDismiss?.toString()
        )
    }

    companion object {}
}
