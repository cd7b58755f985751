/*
 * Adds space only on the side facing the previous item, so the gap sits between neighbours and the
 * list's trailing edge stays flush.
 */
package com.veldevan.shop.ui.view

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.annotation.DimenRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves a gap of the given dimension between neighbouring items, along the layout manager's
 * orientation. The first item gets no leading gap.
 */
class SpacerItemDecoration(
    context: Context,
    private val layoutManager: LinearLayoutManager,
    @DimenRes spacingRes: Int
) : RecyclerView.ItemDecoration() {

    /**
     * Read once, and rounded to whole pixels by getDimensionPixelSize.
     */
    private val spacing: Int = context.resources.getDimensionPixelSize(spacingRes)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // Position 0, and NO_POSITION (-1) for a view no longer in the adapter, both return before
        // any offset is set.
        if (position <= 0) return
        if (layoutManager.orientation == LinearLayoutManager.HORIZONTAL) {
            outRect.left = spacing
        } else {
            outRect.top = spacing
        }
    }
}
