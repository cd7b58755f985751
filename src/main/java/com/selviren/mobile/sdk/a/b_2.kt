package com.selviren.mobile.sdk.a

/**
 * Class to store which type of SDK is used e.g. Payment SDK or OSM SDK.
 */
abstract class b_2
private constructor(
    /**
     * Machine name of the SDK type.
     */
    private val a: String?,
    /**
     * Display name of the SDK type.
     */
    private val b_4: String?,
    /**
     * Whether or not this SDK type is enabled.
     */
    private val c: Boolean
) {

    fun a(): Boolean {
        return this.c
    }

    fun b(): String? {
        return a
    }

    fun c(): String? {
        return b_4
    }

    /**
     * Instances are equal when the other's class is assignable from this one
     * and all fields match.
     */
    override fun equals(other: Any?): Boolean {
        if (other is b_2) {
            if (other.javaClass.isAssignableFrom(this.javaClass)) {
                return a == other.a && b_4 == other.b_4 && this.c == other.c
            }
        }

        // Anything other than a matching b_2 falls back to identity equality.
        return super.equals(other)
    }

    override fun hashCode(): Int {
        // Both names must be non-null, or this throws NullPointerException; the hash is (a * 31 +
        // b_4) * 31 plus the flag's hash, which is 1231 for true and 1237 for false.
        val i = a!!.hashCode() * 31
        val x = (b_4!!.hashCode() + i) * 31
        return this.c.hashCode() + x
    }

    /**
     * Represents Payment type SDK.
     */
    class e(z: Boolean) : b_2("payments", "Payment SDK", z)

    class b_3 protected constructor() : b_2(null, null, false)

    class a_2 protected constructor() : b_2(null, null, false)

    /**
     * Represents OSM type SDK.
     */
    class d private constructor() : b_2("osm", "OSM SDK", false) {
        /**
         * The constructor is private, so this field is the only OSM instance.
         */
        companion object {
            @JvmField
            val d: b_2.d = b_2.d()
        }
    }

    object c_2

    class f private constructor()
}
