/*
 * Lays out one grid row as a horizontal LinearLayout of weighted vertical columns, one per entry
 * in the model's rows, with fixed-width spacer views between them. bindModel builds an item view
 * holder for each item through the model's factory map and places it in its column. unbindModel
 * unbinds those holders and empties the columns. A following bind with the same number of entries
 * can then reuse the column layouts and spacers. The companion factory builds the outer layout
 * that the casts in this class expect.
 */
package com.veldevan.shop.ui.view.tile

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.view.forEach
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory

public class GridRowViewHolder(
    itemView: View,
) : ModelViewHolder<ModelHolder>(itemView) {

    /**
     * This field and the LinearLayout cast in bindModel both rely on itemView being the horizontal
     * LinearLayout built by the companion factory.
     */
    private val container = itemView as ViewGroup

    /**
     * Holds the holders created by each bind so unbindModel can unbind them; it is cleared only
     * there, so without an unbind between binds it keeps growing.
     */
    private val childHolders = mutableListOf<ModelViewHolder<*>>()

    override fun bindModel(model: ModelHolder) {
        val gridRowModel = model as GridRowModelHolder
        super.bindModel(gridRowModel)

        val columnSpacing =
            itemView.resources.getDimensionPixelOffset(gridRowModel.columnSpacingId)

        val layout = itemView as LinearLayout
        val context = layout.context
        layout.weightSum = gridRowModel.weightSum.toFloat()
        // n entries give n columns plus n-1 spacers, with column i at child index 2i and its
        // spacer at 2i+1; 3 entries give 5 children. A matching count reuses those views, and any
        // other count drops all children and rebuilds them. With no entries the expected count is
        // -1, so nothing is kept.
        val keepViews = container.childCount == 2 * gridRowModel.rows.size - 1
        if (!keepViews && container.childCount > 0) {
            container.removeAllViews()
        }

        for ((i, row) in gridRowModel.rows.withIndex()) {
            val rowWeight = row.first
            val rowModel = row.second
            val rowLayout = if (keepViews) {
                container.getChildAt(i * 2) as LinearLayout
            } else {
                LinearLayout(context)
            }
            rowLayout.orientation = LinearLayout.VERTICAL

            for (itemModel in rowModel) {
                // An item whose type has no factory in the model's map gets no holder and no view,
                // and is skipped.
                val factory = gridRowModel.viewHolderFactories[itemModel.type]
                val itemHolder = factory?.createViewHolder(context, layout)
                if (itemHolder != null) {
                    childHolders.add(itemHolder)
                    itemHolder.bindModel(itemModel)

                    // These params replace whatever the factory set, so each item fills its
                    // column's width and wraps its height.
                    val params = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    )
                    itemHolder.itemView.layoutParams = params
                    rowLayout.addView(itemHolder.itemView)
                }
            }

            // A reused column keeps its existing params. A new one starts at zero width, so its
            // width comes only from its weight, which is the entry's column span.
            val params =
                (rowLayout.layoutParams as? LinearLayout.LayoutParams) ?: LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                )
            params.weight = rowWeight.toFloat()
            rowLayout.layoutParams = params
            if (!keepViews) {
                layout.addView(rowLayout)
            }

            // Add a spacer after this child. Except for the last child.
            if (i < gridRowModel.rows.lastIndex) {
                if (keepViews) {
                    val spacer = container.getChildAt(i * 2 + 1)
                    // Spacers are 0 px tall and only their width matters. A reused spacer is
                    // resized and relaid only when the spacing resource now gives a different
                    // size.
                    if (spacer.layoutParams.width != columnSpacing) {
                        spacer.layoutParams.width = columnSpacing
                        spacer.requestLayout()
                    }
                } else {
                    val spacer = View(context)
                    spacer.layoutParams = LinearLayout.LayoutParams(
                        columnSpacing,
                        0,
                    )
                    layout.addView(spacer)
                }
            }
        }
    }

    override fun unbindModel() {
        super.unbindModel()
        for (childHolder in childHolders) {
            childHolder.unbindModel()
        }
        childHolders.clear()

        // Remove children since they have been unbound.
        container.forEach { v ->
            if (v is ViewGroup) {
                // Only the column layouts are ViewGroups, so their item views are removed while
                // the spacers stay. This keeps the child count at 2n-1 for the keepViews check of
                // the next bind.
                v.removeAllViews()
            }
        }
    }

    public companion object {
        @Suppress("unused")
        private val profiler = PerformanceProfiler.forClass(javaClass)

        /**
         * The row uses gridRowType as its view type. It is full width and wrap height, with equal
         * left and right padding from a dimension resource. Children and padding are not clipped,
         * so item content may draw outside the row's bounds.
         */
        public fun createViewHolderFactory(): ViewHolderFactory<GridRowViewHolder> =
            object : ViewHolderFactory<GridRowViewHolder> {
                override val type: Int =
                    gridRowType

                override fun createViewHolder(context: Context, parent: ViewGroup): GridRowViewHolder {
                    val padding = context.resources.getDimensionPixelOffset(
                        2131165791
                    )
                    val layout = LinearLayout(context)
                    layout.orientation = LinearLayout.HORIZONTAL
                    layout.clipChildren = false
                    layout.clipToPadding = false
                    layout.setPadding(padding, 0, padding, 0)
                    layout.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    )

                    return GridRowViewHolder(layout)
                }
            }
    }
}
