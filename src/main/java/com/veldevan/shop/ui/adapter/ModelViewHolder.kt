/*
 * Base view holder that remembers the last bound model and, when it is an UpdatableModelHolder,
 * tells it when this holder starts and stops showing it. Subclasses overriding bindModel or
 * unbindModel must call super to keep those callbacks paired.
 */
package com.veldevan.shop.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

/**
 * Base class for binding a model in an adapter
 */
abstract class ModelViewHolder<in D : ModelHolder>
    : RecyclerView.ViewHolder {

    private var model: D? = null

    companion object {

        /**
         * Inflates into parent without attaching, leaving attachment to RecyclerView.
         */
        fun inflateView(context: Context, parent: ViewGroup, @LayoutRes layoutId: Int): View {
            return LayoutInflater.from(context)
                    .inflate(layoutId, parent, false)
        }

    }

    constructor(itemView: View)
            : super(itemView)

    constructor(context: Context, parent: ViewGroup, @LayoutRes layoutId: Int)
            : super(inflateView(context, parent, layoutId))

    /**
     * Method for ModelViewHolder subclasses to populate the view.
     */
    open fun bindModel(newModel: D) {
        model = newModel
        if (newModel is UpdatableModelHolder) {
            newModel.onModelAdded(this)
        }
    }

    open fun unbindModel() {
        val previousModel = model
        if (previousModel is UpdatableModelHolder) {
            previousModel.onModelRemoved(this)
        }
    }
}
