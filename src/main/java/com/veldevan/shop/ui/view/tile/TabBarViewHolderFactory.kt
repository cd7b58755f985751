/*
 * Creates a TabBarViewHolder for the view type given at construction, passing context and parent
 * straight through.
 */
package com.veldevan.shop.ui.view.tile

import android.content.Context
import android.view.ViewGroup
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory

class TabBarViewHolderFactory (private val viewType: Int) : ViewHolderFactory<TabBarViewHolder> {

  override val type = viewType

  override fun createViewHolder(context: Context, parent: ViewGroup): TabBarViewHolder {
    return TabBarViewHolder(context, parent)
  }

}
