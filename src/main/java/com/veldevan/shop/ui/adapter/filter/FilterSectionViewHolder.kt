package com.veldevan.shop.ui.adapter.filter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory

class FilterSectionViewHolder(context: Context, parent: ViewGroup, @LayoutRes layoutId: Int) :
    ModelViewHolder<FilterSectionModelHolder>(context, parent, layoutId) {

    private val titleView: TextView = itemView.findViewById(R.id.filter_section_title)
    private val expandedView: TextView = itemView.findViewById(R.id.filter_section_expanded)

    override fun bindModel(modelHolder: FilterSectionModelHolder) {
        super.bindModel(modelHolder)

        titleView.text = modelHolder.filter.name
        // 45° marks expanded and 0° collapsed. Bind sets the angle directly, without animating.
        expandedView.rotation = if (modelHolder.isExpanded) 45f else 0f
        // The description names the action a tap performs, so an expanded section reads
        // "collapse".
        expandedView.contentDescription = itemView.resources.getString(
            if (modelHolder.isExpanded) R.string.accessibility_collapse_section
            else R.string.accessibility_expand_section
        )

        // The holder itself is passed so toggleSection can animate this row's indicator.
        itemView.setOnClickListener { view -> toggleSection(this, modelHolder, view) }
    }

    override fun unbindModel() {
        super.unbindModel()
        // Cancels an unfinished rotation so a recycled row does not complete the previous row's
        // animation.
        expandedView.animate().cancel()
    }

    companion object {

        fun createFactory(viewType: Int, @LayoutRes layoutId: Int): ViewHolderFactory<FilterSectionViewHolder> {
            return object : ViewHolderFactory<FilterSectionViewHolder> {

                override fun createViewHolder(context: Context, viewGroup: ViewGroup): FilterSectionViewHolder {
                    return FilterSectionViewHolder(context, viewGroup, layoutId)
                }

                override val type: Int = viewType
            }
        }

        @Suppress("UNUSED_PARAMETER")
        private fun toggleSection(viewHolder: FilterSectionViewHolder, modelHolder: FilterSectionModelHolder, view: View) {
            with(modelHolder) {
                // Only a local value: isExpanded is left unchanged here, and the indicator shows
                // the new state before the callback runs.
                val expanded = !isExpanded
                viewHolder.expandedView.animate().rotation(if (expanded) 45f else 0f).start()
                // The string comes from Controller's shared instance rather than itemView
                // resources.
                viewHolder.expandedView.contentDescription = Controller.getInstance().getString(
                    if (expanded) R.string.accessibility_collapse_section
                    else R.string.accessibility_expand_section
                )
                callback.invoke(this)
            }
        }
    }
}
