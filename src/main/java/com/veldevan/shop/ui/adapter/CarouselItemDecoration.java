/*
 * Spaces carousel items by one gutter on top, right and bottom, and on the left of every item
 * except the first, which sits flush with the start. Neighbours are therefore two gutters apart,
 * e.g. 16px for an 8px gutter.
 */
package com.veldevan.shop.ui.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.veldevan.shop.Controller;
import com.veldevan.shop.R;

public class CarouselItemDecoration extends RecyclerView.ItemDecoration {

  private static final int spacing = Controller.getInstance().getResources().getDimensionPixelSize(R.dimen.ll_grid_gutter);

  @Override
  public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
    outRect.top = spacing;
    int position = parent.getChildAdapterPosition(view);
    outRect.left = position == 0 ? 0: spacing;
    outRect.bottom = outRect.right = spacing;
  }
}
