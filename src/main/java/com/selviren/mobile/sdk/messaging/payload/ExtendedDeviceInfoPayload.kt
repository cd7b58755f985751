/*
 * Packs a device's hardware names, display metrics and emulator and root flags into one payload
 * named "deviceData". toMap turns each field into a string entry keyed by its property name.
 * Numbers and booleans use a null-safe toString, so a missing value stays a null entry instead of
 * the text "null". runningOnRooted is null when the caller leaves it out.
 */
package com.selviren.mobile.sdk.messaging.payload

/**
 * A payload with extended device info.
 */
internal data class ExtendedDeviceInfoPayload internal constructor(
    private val board: String?,
    private val brand: String?,
    private val device: String?,
    private val model: String?,
    private val hardware: String?,
    private val manufacturer: String?,
    private val version: String?,
    private val density: Float?,
    private val densityDpi: Int?,
    private val scaledDensity: Float?,
    private val xdpi: Float?,
    private val ydpi: Float?,
    private val heightPixels: Int?,
    private val widthPixels: Int?,
    private val runningOnEmulator: Boolean?,
    private val runningOnRooted: Boolean? = null
): Payload {

    override val name: String = "deviceData"
    /**
     * All sixteen keys are always present, whatever is null; for example, density 2.75f maps to
     * "2.75", and a null xdpi maps to "xdpi" with a null value.
     */
    override fun toMap(): Map<String, String?> {
        return mapOf(
            "board" to board,
            "brand" to brand,
            "device" to device,
            "model" to model,
            "hardware" to hardware,
            "manufacturer" to manufacturer,
            "version" to version,
            "density" to density?.toString(),
            "densityDpi" to densityDpi?.toString(),
            "scaledDensity" to scaledDensity?.toString(),
            "xdpi" to xdpi?.toString(),
            "ydpi" to ydpi?.toString(),
            "heightPixels" to heightPixels?.toString(),
            "widthPixels" to widthPixels?.toString(),
            "runningOnEmulator" to runningOnEmulator?.toString(),
            "runningOnRooted" to runningOnRooted?.toString()
        )
    }

    companion object {}
}
