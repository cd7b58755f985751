/*
 * A mutable key-value context for tiles, keyed by a fixed set of keys, that can take values from
 * another provider.
 */
package com.veldevan.shop.ui.view.tile

interface ContextProvider {
    enum class ContextKey {
        TargetDate,
        OwnerTile,
        IsContentStart,
        DisallowPreCache
    }

    fun <T> getContextValue(key: ContextKey): T?

    fun putContextValue(key: ContextKey, value: Any?)

    val context: MutableMap<ContextKey, Any?>

    fun inheritContext(contextProvider: ContextProvider)
}
