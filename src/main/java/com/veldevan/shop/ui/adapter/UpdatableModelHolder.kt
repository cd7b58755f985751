/*
 * Receives notice when a model view holder is added or removed.
 */
package com.veldevan.shop.ui.adapter

interface UpdatableModelHolder {
    fun onModelAdded(modelViewHolder: ModelViewHolder<*>)
    fun onModelRemoved(modelViewHolder: ModelViewHolder<*>)
}
