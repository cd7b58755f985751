/*
 * Plain delegate holding a strong reference; thisRef and property are ignored, so one instance
 * shared by two properties gives them one value.
 */
package com.selviren.mobile.sdk.checkout.internal

import kotlin.reflect.KProperty

/**
 * A nullable property, null until set.
 */
internal class NullableVar<T> {
    private var value: T? = null

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? = value

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        this.value = value
    }
}
