/*
 * Creates a BodyViewHolder for the adapter under bodyViewType, the same type that BodyModelHolder
 * reports, so models and holders of that type are matched.
 */
package com.veldevan.shop.ui.view.tile

import android.content.Context
import android.view.ViewGroup

import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory

class BodyViewHolderFactory : ViewHolderFactory<ModelViewHolder<BodyModelHolder>> {
    override val type = bodyViewType
    override fun createViewHolder(context: Context, parent: ViewGroup): ModelViewHolder<BodyModelHolder> = BodyViewHolder(context, parent)
}
