/*
 * Spaces items in a vertical card list by one gutter on the left, right and bottom of every item,
 * and on top of the first only, so neighbours are separated by a single gutter.
 */
package com.veldevan.shop.ui.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.veldevan.shop.Controller;
import com.veldevan.shop.R;

public class CardViewItemDecoration extends RecyclerView.ItemDecoration {

  /**
   * Read once when the class loads, from the Controller singleton, which must exist before this
   * class is first used.
   */
  private static final int itemSpacing = Controller.getInstance().getResources().getDimensionPixelSize(R.dimen.ll_grid_gutter);

  @Override
  public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
    outRect.top = parent.getChildAdapterPosition(view) == 0 ? itemSpacing : 0;
    outRect.left = itemSpacing;
    outRect.right = itemSpacing;
    outRect.bottom = itemSpacing;
  }
}
