/*
 * A shared function object whose invoke always returns false.
 */
package com.veldevan.shop.ui.fragment

internal object AlwaysFalse : () -> Boolean {
    override fun invoke(): Boolean = false
}
