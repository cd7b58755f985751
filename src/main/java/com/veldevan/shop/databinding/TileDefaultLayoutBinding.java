/*
 * Inflates a fixed layout and resolves five required views: the empty-state flipper, the header
 * and footer layouts, the recycler view and the swipe-refresh layout, exposed with the
 * LinearLayoutCompat root. inflate inflates without attaching, adds the root to parent when asked,
 * then checks each id in order inside a labeled block. A null result breaks out with id naming the
 * missing view for the NullPointerException message; otherwise the root is cast and the binding
 * built. The lookups use the same ids in the same relative order as
 * TestTileFragmentBinding.inflate, which also finds a loading indicator, a title and three
 * switches.
 */
package com.veldevan.shop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.veldevan.shop.R;
import com.veldevan.shop.ui.view.EmptyStateViewFlipper;

public final class TileDefaultLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final EmptyStateViewFlipper stateFlipper;

  @NonNull
  public final LinearLayout headerLayout;

  @NonNull
  public final LinearLayout footerLayout;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  private TileDefaultLayoutBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull EmptyStateViewFlipper stateFlipper, @NonNull LinearLayout headerLayout,
      @NonNull LinearLayout footerLayout, @NonNull RecyclerView recyclerView,
      @NonNull SwipeRefreshLayout swipeRefresh) {
    this.rootView = rootView;
    this.stateFlipper = stateFlipper;
    this.headerLayout = headerLayout;
    this.footerLayout = footerLayout;
    this.recyclerView = recyclerView;
    this.swipeRefresh = swipeRefresh;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static TileDefaultLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false, the inflater returns the inflated view rather than parent, while parent still
    // sets its layout params.
    View root = inflater.inflate(2131558760, parent, false);
    // The root joins parent before any lookup, so a missing view still leaves it attached; a true
    // attachToParent with a null parent throws here.
    if (attachToParent) {
      parent.addView(root);
    }
    int id;
    missingId: {
      id = R.id.emptyStateViewFlipper;
      EmptyStateViewFlipper stateFlipper = root.findViewById(id);
      if (stateFlipper == null) {
        break missingId;
      }

      id = R.id.headerLayout;
      LinearLayout headerLayout = root.findViewById(id);
      if (headerLayout == null) {
        break missingId;
      }

      id = R.id.footerLayout;
      LinearLayout footerLayout = root.findViewById(id);
      if (footerLayout == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = root.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.swipeRefreshLayout;
      SwipeRefreshLayout swipeRefresh = root.findViewById(id);
      if (swipeRefresh == null) {
        break missingId;
      }

      return new TileDefaultLayoutBinding((LinearLayoutCompat) root, stateFlipper,
          headerLayout, footerLayout, recyclerView, swipeRefresh);
    }
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
