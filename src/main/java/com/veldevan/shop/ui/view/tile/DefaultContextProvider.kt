/*
 * Holds context values under ContextKey entries in an EnumMap. inheritContext copies all of
 * another provider's entries into it, overwriting keys both have and keeping keys only this one
 * has.
 */
package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.ui.view.tile.ContextProvider.ContextKey
import java.util.EnumMap

class DefaultContextProvider : ContextProvider {

    override val context = EnumMap<ContextKey, Any?>(ContextKey::class.java)

    override fun putContextValue(key: ContextKey, value: Any?) {
        context[key] = value
    }

    override fun <T> getContextValue(key: ContextKey): T? {
        return context[key] as? T
    }

    override fun inheritContext(contextSource: ContextProvider) {
        context.putAll(contextSource.context)
    }
}
