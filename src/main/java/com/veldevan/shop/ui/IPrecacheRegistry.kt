/*
 * Looks up precached items of type T by an integer key and checks whether a key is cached.
 */
package com.veldevan.shop.ui

interface IPrecacheRegistry<T> {
    fun get(type: Int): T?
    fun isCached(registryKey: Int): Boolean
}
