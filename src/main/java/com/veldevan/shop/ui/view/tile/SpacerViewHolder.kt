/*
 * Renders spacer rows. The factory builds a bare invisible View for the spacer view type, and
 * bindModel sizes it from the model's dimension resource so the row only occupies vertical space.
 */
package com.veldevan.shop.ui.view.tile

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.veldevan.shop.model.TileType
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory
import com.veldevan.shop.util.makeInvisible

/**
 * SpacerModelHolder.type uses this same value, so spacer models and this factory match on one view
 * type.
 */
internal val spacerViewType = TileType.InternalSpacer.ordinal

/**
 * [View]'s width is 0 and its height is taken from the model's dimension resource.
 */
class SpacerViewHolder(itemView: View) : ModelViewHolder<SpacerModelHolder>(itemView) {
    companion object {
        fun createViewHolderFactory(): ViewHolderFactory<SpacerViewHolder> = object : ViewHolderFactory<SpacerViewHolder> {
            override val type: Int = spacerViewType

            // The spacer view only takes up space and shows nothing.
            override fun createViewHolder(context: Context, parent: ViewGroup): SpacerViewHolder =
                View(context).let {
                    it.makeInvisible()
                    SpacerViewHolder(it)
                }
        }
    }

    override fun bindModel(newModel: SpacerModelHolder) {
        super.bindModel(newModel)

        (itemView.layoutParams ?: RecyclerView.LayoutParams(0, 0)).let {
            it.width = 0
            // The resource is resolved to whole pixels on every bind, so a recycled view takes the
            // new model's height.
            it.height = itemView.resources.getDimensionPixelSize(newModel.heightDimenResId)
            // A fresh View has no layout params yet, so the zero-sized fallback only takes effect
            // once it is assigned back here.
            itemView.layoutParams = it
        }
    }
}
