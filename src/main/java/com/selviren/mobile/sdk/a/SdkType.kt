/*
 * Describes an SDK type by a machine name, a display name and an enabled flag. The constructor is
 * private, so only the nested subclasses can create instances. PaymentType fixes both names and
 * takes the flag, while OsmType is one shared instance that is always disabled.
 */
package com.selviren.mobile.sdk.a

/**
 * Class to store which type of SDK is used e.g. Payment SDK or OSM SDK.
 */
abstract class SdkType
private constructor(
    /**
     * Machine name of the SDK type.
     */
    private val machineName: String?,
    /**
     * Display name of the SDK type.
     */
    private val displayName: String?,
    /**
     * Whether or not this SDK type is enabled.
     */
    private val enabled: Boolean
) {

    // Returns the flag fixed at construction: PaymentType's comes from its argument, and OsmType's
    // is always false.
    fun isEnabled(): Boolean {
        return this.enabled
    }

    fun getMachineName(): String? {
        return machineName
    }

    fun getDisplayName(): String? {
        return displayName
    }

    /**
     * Instances are equal when the other's class is assignable from this one
     * and all fields match.
     */
    override fun equals(other: Any?): Boolean {
        // For example, one PaymentType(true) equals another PaymentType(true) though they are
        // separate objects. PaymentType(true) and PaymentType(false) differ in the flag and fall
        // back to identity, so the result is false.
        if (other is SdkType) {
            if (other.javaClass.isAssignableFrom(this.javaClass)) {
                return machineName == other.machineName && displayName == other.displayName && this.enabled == other.enabled
            }
        }

        // Anything other than a matching SdkType falls back to identity equality.
        return super.equals(other)
    }

    override fun hashCode(): Int {
        // Both names must be non-null, or this throws NullPointerException; the hash is (machineName * 31 +
        // displayName) * 31 plus the flag's hash, which is 1231 for true and 1237 for false.
        val i = machineName!!.hashCode() * 31
        val x = (displayName!!.hashCode() + i) * 31
        return this.enabled.hashCode() + x
    }

    /**
     * Represents Payment type SDK.
     */
    class PaymentType(z: Boolean) : SdkType("payments", "Payment SDK", z)

    class b_3 protected constructor() : SdkType(null, null, false)

    class a_2 protected constructor() : SdkType(null, null, false)

    /**
     * Represents OSM type SDK.
     */
    class OsmType private constructor() : SdkType("osm", "OSM SDK", false) {
        /**
         * The constructor is private, so this field is the only OSM instance.
         */
        companion object {
            @JvmField
            val instance: SdkType.OsmType = SdkType.OsmType()
        }
    }

    object c_2

    class f private constructor()
}
