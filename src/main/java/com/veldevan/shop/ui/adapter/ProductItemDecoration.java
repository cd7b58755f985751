/*
 * Gives product cards in a one- or two-column grid equal outer margins and equal gaps between
 * cards, adding top spacing to the first positions only when includeTopEdge is set.
 */
package com.veldevan.shop.ui.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds uniform spacing to each product card
 */
public class ProductItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;
    private boolean includeTopEdge;


    /**
     * @param spacing the spacing between items
     * @param includeTopEdge true if the top edge of the first row should also be spaced
     */
    public ProductItemDecoration(int spacing, boolean includeTopEdge) {
        this.spacing = spacing;
        this.includeTopEdge = includeTopEdge;
    }


    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               @NonNull RecyclerView recyclerView, @NonNull RecyclerView.State state) {

        // The cast requires a GridLayoutManager; with no layout manager the column count stays 0,
        // neither branch below runs and no offsets are set, and span counts above two are left
        // alone in the same way.
        GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
        int numberOfColumns = 0;

        if (layoutManager == null) {
            // Do nothing
        } else {
            numberOfColumns = layoutManager.getSpanCount();
        }

        int position = recyclerView.getChildAdapterPosition(view);
        if (numberOfColumns == 1) {
            // With one column, positions 0 and 1 are the first two rows, so the top spacing
            // reaches both of them.
            outRect.top = (includeTopEdge && (position == 0 || position == 1)) ? spacing : 0;
            outRect.left = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;
        } else if (numberOfColumns == 2) {
            // Even positions sit in the left column. With spacing 16, position 0 gets left 16 and
            // right 8 and position 1 gets left 8 and right 16, so the gap between them is 8 + 8 =
            // 16, matching the outer edges; an odd spacing such as 15 gives 15 outside but 7 + 7 =
            // 14 between.
            boolean isLeftColumn = position % 2 == 0;

            outRect.top = (includeTopEdge && (position == 0 || position == 1)) ? spacing : 0;
            outRect.left = isLeftColumn ? spacing : spacing / 2;
            outRect.right = isLeftColumn ? spacing / 2 : spacing;
            outRect.bottom = spacing;
        }
    }
}
