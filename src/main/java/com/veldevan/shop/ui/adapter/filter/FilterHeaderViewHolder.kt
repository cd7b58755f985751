/*
 * Renders the selected filter options as small pills wrapped in a FlexboxLayout, with one inflated
 * view per entry of selectedFilterOptions, in list order. Each bind rebuilds the flexbox from
 * scratch. Each pill passes its own option holder to the header's callback.
 */
package com.veldevan.shop.ui.adapter.filter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.google.android.flexbox.FlexboxLayout
import com.veldevan.shop.R
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory

class FilterHeaderViewHolder(
    context: Context,
    parent: ViewGroup,
    @LayoutRes layoutId: Int
) : ModelViewHolder<ModelHolder>(context, parent, layoutId) {

    private val flexbox = itemView.findViewById<FlexboxLayout>(R.id.filter_header_flexbox)

    override fun bindModel(modelHolder: ModelHolder) {
        // Any other ModelHolder type makes this cast throw ClassCastException.
        val model = modelHolder as FilterHeaderModel
        super.bindModel(model)

        // Recycled rows still hold the pills from their last bind, so without this they would pile
        // up; an empty list leaves the header blank.
        flexbox.removeAllViews()
        val layoutInflater = LayoutInflater.from(itemView.context)
        model.selectedFilterOptions.forEach { filterOption ->
            val selectedFilterItem = layoutInflater.inflate(R.layout.item_filter_pill_small, flexbox, false)
            selectedFilterItem.findViewById<TextView>(R.id.filter_pill_text).text = filterOption.filterOption?.lowercaseName
            selectedFilterItem.setOnClickListener { model.callback.invoke(filterOption) }

            flexbox.addView(selectedFilterItem)
        }
    }

    companion object {
        fun createViewHolderFactory(type: Int, @LayoutRes layoutId: Int): ViewHolderFactory<FilterHeaderViewHolder> {
            return object : ViewHolderFactory<FilterHeaderViewHolder> {
                override fun createViewHolder(context: Context, parent: ViewGroup) =
                    FilterHeaderViewHolder(context, parent, layoutId)

                override val type: Int = type
            }
        }
    }
}
