package com.veldevan.shop.ui.adapter

import android.content.Context
import android.view.ViewGroup

/**
 * Creates view holders of type V for the single view type reported by getType.
 */
interface ViewHolderFactory<V> {
    fun getType(): Int
    fun createViewHolder(context: Context, parent: ViewGroup): V
}
