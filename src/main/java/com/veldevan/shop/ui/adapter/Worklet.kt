/*
 * Lifecycle listener with an id, add and remove hooks, and a settable owner.
 */
package com.veldevan.shop.ui.adapter

import com.veldevan.shop.ui.view.tile.LifecycleListener

interface Worklet : LifecycleListener {
    fun getId(): Any
    fun onAdd()
    fun onRemove()
    fun setOwner(owner: WorkletOwner?)
}
