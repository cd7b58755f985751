package com.selviren.mobile.sdk.component.impl

import com.selviren.mobile.sdk.a.params.WeakDelegate

/**
 * A property held through a weak reference, null until set.
 */
internal fun <T> weak(): WeakDelegate<T> = WeakDelegate()
