/*
 * Spaces search result cards in a one- or two-column grid, giving the item at adapter position 0
 * spacing on all four sides and placing the rest in columns counted from the position after it.
 */
package com.veldevan.shop.ui.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * SearchItemDecoration adds uniform spacing to product cards so that they are separated by
 * some amounts of white space on all sides
 */
public class SearchItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;


    public SearchItemDecoration(int spacing) {
        this.spacing = spacing;
    }


    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               @NonNull RecyclerView recyclerView, @NonNull RecyclerView.State state) {

        // The cast requires a GridLayoutManager; a missing layout manager leaves the column count
        // at 0, so only position 0 gets offsets.
        GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
        int numberOfColumns = 0;

        if (layoutManager == null) {
            // Do nothing
        } else {
            numberOfColumns = layoutManager.getSpanCount();
        }

        int index = recyclerView.getChildAdapterPosition(view);

        // Only adapter position 0 is handled as a header here; a later section header falls into
        // the column branches like any card.
        if (index == 0) {
            // this is the header view, which has normal margins
            outRect.top = spacing;
            outRect.left = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;

        } else if (numberOfColumns == 1) {
            outRect.top = 0;
            outRect.left = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;
        } else if (numberOfColumns == 2) {
            // Subtracting one skips the leading header: with spacing 16, index 1 gets left 16 and
            // right 8 and index 2 gets left 8 and right 16, making a gap of 16 between them, like
            // the outer edges.
            boolean isLeftColumn = (index - 1) % 2 == 0;

            outRect.top = 0;
            outRect.left = isLeftColumn ? spacing : spacing / 2;
            outRect.right = isLeftColumn ? spacing / 2 : spacing;
            outRect.bottom = spacing;
        }
    }
}
