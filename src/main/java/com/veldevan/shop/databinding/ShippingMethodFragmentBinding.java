/*
 * Inflates shipping_method_fragment and binds three required children, an EmptyStateViewFlipper, a
 * RecyclerView and a Banner, to final fields. The static inflate method builds every instance. It
 * inflates the layout and adds it to the parent on request, then finds each child by id, and only
 * then calls the private constructor. If any lookup returns null, inflate throws instead of
 * returning a partial binding.
 */
package com.veldevan.shop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.veldevan.shop.R;
import com.veldevan.shop.ui.view.Banner;
import com.veldevan.shop.ui.view.EmptyStateViewFlipper;
import com.veldevan.shop.ui.view.SlidingCoordinatorLayout;

public final class ShippingMethodFragmentBinding implements ViewBinding {
  @NonNull
  private final SlidingCoordinatorLayout rootView;

  @NonNull
  public final EmptyStateViewFlipper emptyFlipper;

  @NonNull
  public final RecyclerView shippingList;

  @NonNull
  public final Banner bannerView;

  private ShippingMethodFragmentBinding(@NonNull SlidingCoordinatorLayout rootView,
      @NonNull EmptyStateViewFlipper emptyFlipper, @NonNull RecyclerView shippingList,
      @NonNull Banner bannerView) {
    this.rootView = rootView;
    this.emptyFlipper = emptyFlipper;
    this.shippingList = shippingList;
    this.bannerView = bannerView;
  }

  @Override
  @NonNull
  public SlidingCoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShippingMethodFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the layout root rather than parent; with
    // attachToParent true the caller must supply a non-null parent.
    View rootView = inflater.inflate(R.layout.shipping_method_fragment, parent, false);
    if (attachToParent) {
      parent.addView(rootView);
    }
    int id;
    // Lookups run in field order and stop at the first null, leaving id on that view for the
    // message below.
    missingId: {
      id = R.id.empty_flipper;
      EmptyStateViewFlipper emptyFlipper = rootView.findViewById(id);
      if (emptyFlipper == null) {
        break missingId;
      }

      id = R.id.shipping_list;
      RecyclerView shippingList = rootView.findViewById(id);
      if (shippingList == null) {
        break missingId;
      }

      id = R.id.banner_view;
      Banner bannerView = rootView.findViewById(id);
      if (bannerView == null) {
        break missingId;
      }

      // The layout root must be a SlidingCoordinatorLayout, or this cast throws ClassCastException
      // after all three children were found.
      return new ShippingMethodFragmentBinding((SlidingCoordinatorLayout) rootView, emptyFlipper,
          shippingList, bannerView);
    }
    // The exception carries the resource name, such as "com.veldevan.shop:id/banner_view",
    // instead of the bare integer id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
