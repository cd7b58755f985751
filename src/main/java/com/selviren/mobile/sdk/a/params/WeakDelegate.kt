/*
 * Property delegate that keeps its value only through a WeakReference, so reads return null once
 * the referent is garbage-collected.
 */
package com.selviren.mobile.sdk.a.params

import java.lang.ref.WeakReference
import kotlin.reflect.KProperty

internal class WeakDelegate<T>() {

    constructor(value: T) : this() {
        this.ref = WeakReference(value)
    }

    private var ref: WeakReference<T>? = null

    operator fun getValue(thisRef: Any, property: KProperty<*>): T? {
        return ref?.get()
    }

    operator fun setValue(thisRef: Any, property: KProperty<*>, value: T?) {
        // Null clears the reference instead of wrapping null, so getValue returns null in both
        // cases.
        ref = if (value == null) null else WeakReference(value)
    }
}
