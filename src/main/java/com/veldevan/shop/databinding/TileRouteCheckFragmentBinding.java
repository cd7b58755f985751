/*
 * Inflates one layout and resolves six child views by id into public final fields, so callers get
 * typed access through a single object. The constructor is private, so the static inflate method
 * is the only way to build an instance. inflate inflates without attaching, adds the root to the
 * parent if asked, then looks the children up in a fixed order. If any lookup fails it throws
 * instead of returning a partly filled binding, so every field of a returned instance is non-null.
 */
package com.veldevan.shop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.veldevan.shop.ui.view.EmptyStateViewFlipper;

public final class TileRouteCheckFragmentBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot; inflate casts the inflated view to this
   * type, so the layout's top-level element must be a LinearLayoutCompat or a ClassCastException
   * follows.
   */
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final AppCompatButton button;

  @NonNull
  public final EmptyStateViewFlipper flipper;

  @NonNull
  public final LinearLayout firstLayout;

  @NonNull
  public final LinearLayout secondLayout;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  private TileRouteCheckFragmentBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull AppCompatButton button, @NonNull EmptyStateViewFlipper flipper,
      @NonNull LinearLayout firstLayout, @NonNull LinearLayout secondLayout,
      @NonNull RecyclerView recyclerView, @NonNull SwipeRefreshLayout swipeRefresh) {
    this.rootView = rootView;
    this.button = button;
    this.flipper = flipper;
    this.firstLayout = firstLayout;
    this.secondLayout = secondLayout;
    this.recyclerView = recyclerView;
    this.swipeRefresh = swipeRefresh;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static TileRouteCheckFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false so the returned view is the layout root itself rather than
    // the parent, which the lookups and the cast below rely on; attaching happens separately just
    // after.
    View root = inflater.inflate(2131558765, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, or this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = 2131362235;
      AppCompatButton button = root.findViewById(id);
      if (button == null) {
        break missingId;
      }

      id = 2131362403;
      EmptyStateViewFlipper flipper = root.findViewById(id);
      if (flipper == null) {
        break missingId;
      }

      id = 2131362406;
      LinearLayout firstLayout = root.findViewById(id);
      if (firstLayout == null) {
        break missingId;
      }

      id = 2131362448;
      LinearLayout secondLayout = root.findViewById(id);
      if (secondLayout == null) {
        break missingId;
      }

      id = 2131362864;
      RecyclerView recyclerView = root.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      id = 2131363140;
      SwipeRefreshLayout swipeRefresh = root.findViewById(id);
      if (swipeRefresh == null) {
        break missingId;
      }

      return new TileRouteCheckFragmentBinding((LinearLayoutCompat) root, button, flipper,
          firstLayout, secondLayout, recyclerView, swipeRefresh);
    }
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
