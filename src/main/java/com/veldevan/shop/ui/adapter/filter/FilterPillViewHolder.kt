/*
 * Binds a filter option to a single pill-shaped TextView. The name becomes the text, selection
 * becomes the activated state, and the enabled flag is applied. A click listener returns the
 * holder to its callback, and the companion's factory pairs the view type with the layout.
 */
package com.veldevan.shop.ui.adapter.filter

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.veldevan.shop.R
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory

class FilterPillViewHolder(
    context: Context,
    parent: ViewGroup,
    @LayoutRes layoutId: Int
) : ModelViewHolder<ModelHolder>(context, parent, layoutId) {
    private val pillText = itemView.findViewById<TextView>(R.id.filter_pill)

    override fun bindModel(modelHolder: ModelHolder) {
        val model = modelHolder as FilterOptionModelHolder
        super.bindModel(model)
        pillText.text = model.filterOption?.lowercaseName
        // Selection is kept in isActivated, which the description below reads back; a null option
        // leaves the pill inactive.
        pillText.isActivated = model.filterOption?.isSelected() ?: false
        pillText.isEnabled = model.isEnabled
        pillText.setOnClickListener { model.callback.invoke(model) }
        pillText.apply {
            // Inside apply, isActivated is the pill's own property set just above, so this step
            // must run after it.
            contentDescription = if (isActivated) {
                itemView.resources.getString(R.string.filter_item_selected_content_description, model.filterOption?.getName())
            } else {
                model.filterOption?.getName()
            }
        }
    }

    companion object {
        fun createViewHolderFactory(type: Int, @LayoutRes layoutId: Int): ViewHolderFactory<FilterPillViewHolder> {
            return object : ViewHolderFactory<FilterPillViewHolder> {
                override fun createViewHolder(context: Context, parent: ViewGroup) =
                    FilterPillViewHolder(context, parent, layoutId)

                override val type: Int = type
            }
        }
    }
}
