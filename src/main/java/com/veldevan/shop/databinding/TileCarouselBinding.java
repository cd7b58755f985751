/*
 * Wraps a view that is itself a RecyclerView as a binding without any child lookups; bind casts
 * the given root and stores it in both fields.
 */
package com.veldevan.shop.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

/**
 * The layout is a single RecyclerView, so the root and carouselList are the same object.
 */
public final class TileCarouselBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView carouselList;

  private TileCarouselBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView carouselList) {
    this.rootView = rootView;
    this.carouselList = carouselList;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static TileCarouselBinding bind(@NonNull View rootView) {
    // A null root fails here with a NullPointerException whose message is rootView, before the
    // cast; a non-null root that is not a RecyclerView throws ClassCastException instead.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    RecyclerView carouselList = (RecyclerView) rootView;

    return new TileCarouselBinding((RecyclerView) rootView, carouselList);
  }
}
