package com.veldevan.shop.ui.adapter

import android.content.Context
import android.view.ViewGroup

/**
 * Creates view holders of type V for the single view type reported by type.
 */
interface ViewHolderFactory<V> {
    val type: Int
    fun createViewHolder(context: Context, parent: ViewGroup): V
}
