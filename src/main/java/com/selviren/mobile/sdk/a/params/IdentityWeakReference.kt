package com.selviren.mobile.sdk.a.params

import java.lang.ref.WeakReference

internal class IdentityWeakReference<T>(referent: T) : WeakReference<T>(referent) {

    /**
     * Overrides [WeakReference#hashcode] to return the hash code of the referent, or the reference's own
     * hash code once the referent is gone.
     */
    override fun hashCode(): Int {
        // While the referent lives, the hash follows it; once it is collected the hash changes to
        // the reference's own.
        return get()?.hashCode() ?: super.hashCode()
    }

    /**
     * Overrides [WeakReference#equals]. Returns true if the given object is a WeakReference whose referent
     * equals this non-null referent, otherwise falls back to [WeakReference#equals].
     */
    override fun equals(other: Any?): Boolean {
        // Equal to any WeakReference whose live referent is equal; a cleared reference falls back
        // to super.equals.
        return get() != null && other is WeakReference<*> && get() == other.get() || super.equals(other)
    }
}
