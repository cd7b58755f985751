/*
 * Creates VideoViewHolder instances for the adapter under the view type that getInternalVideoType
 * returns.
 */
package com.veldevan.shop.ui.view.tile

import android.content.Context
import android.view.ViewGroup
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory

class VideoViewHolderFactory : ViewHolderFactory<VideoViewHolder> {
    override val type = getInternalVideoType()

    override fun createViewHolder(context: Context, parent: ViewGroup): VideoViewHolder {
        return VideoViewHolder(context, parent)
    }
}
