package com.veldevan.shop.ui.adapter

/**
 * Interface for model data that will be bound in the adapter
 */
interface ModelHolder {
    /**
     * View type of this item, which ModelAdapter uses to pick the view holder factory.
     */
    val type: Int
}
