/*
 * Binds a filter option to a checkbox row: the option's lowercase name and selection set the text
 * and checked state, and a click hands the same holder back to its callback. The companion builds
 * a factory pairing a view type with a layout.
 */
package com.veldevan.shop.ui.adapter.filter

import android.content.Context
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.annotation.LayoutRes
import com.veldevan.shop.R
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory

class FilterCheckboxViewHolder(
    context: Context,
    parent: ViewGroup,
    @LayoutRes layoutId: Int
) : ModelViewHolder<ModelHolder>(context, parent, layoutId) {
    private val checkBox = itemView.findViewById<CheckBox>(R.id.filter_checkbox)

    override fun bindModel(modelHolder: ModelHolder) {
        // Any holder that is not a FilterOptionModelHolder makes this cast throw
        // ClassCastException.
        val model = modelHolder as FilterOptionModelHolder
        super.bindModel(model)

        checkBox.text = model.filterOption?.lowercaseName
        // A null filterOption falls through to false, so the box shows unchecked.
        checkBox.isChecked = model.filterOption?.isSelected() ?: false
        checkBox.isEnabled = model.isEnabled
        // Set again on every bind, so a recycled row never calls back with a previous model.
        checkBox.setOnClickListener { model.callback.invoke(model) }
    }

    companion object {
        fun createViewHolderFactory(type: Int, @LayoutRes layoutId: Int): ViewHolderFactory<FilterCheckboxViewHolder> {
            return object : ViewHolderFactory<FilterCheckboxViewHolder> {
                override fun createViewHolder(context: Context, parent: ViewGroup) =
                    FilterCheckboxViewHolder(context, parent, layoutId)

                override val type: Int = type
            }
        }
    }
}
