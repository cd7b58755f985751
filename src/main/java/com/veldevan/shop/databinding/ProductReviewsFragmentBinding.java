/*
 * Inflates the product_reviews_fragment layout and resolves its required child views into final
 * fields, failing at once when one is absent. inflate is the only way to build an instance. It
 * inflates the layout and optionally adds it to the parent, then looks up each id in turn and
 * hands the found views to the private constructor. getRoot then returns the layout's root, which
 * must be an EmptyStateViewFlipper.
 */
package com.veldevan.shop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.veldevan.shop.R;
import com.veldevan.shop.ui.view.EmptyStateViewFlipper;

public final class ProductReviewsFragmentBinding implements ViewBinding {
  @NonNull
  private final EmptyStateViewFlipper rootView;

  /**
   * Found under R.id.empty_container, not under an id matching the field name.
   */
  @NonNull
  public final FrameLayout loadingMoreFooter;

  /**
   * Same object as rootView: inflate casts the layout root instead of searching for a child.
   */
  @NonNull
  public final EmptyStateViewFlipper emptyFlipper;

  @NonNull
  public final RecyclerView reviewsList;

  @NonNull
  public final RatingBar reviewsRatingBar;

  @NonNull
  public final TextView reviewsRatingText;

  private ProductReviewsFragmentBinding(@NonNull EmptyStateViewFlipper rootView,
      @NonNull FrameLayout loadingMoreFooter, @NonNull EmptyStateViewFlipper emptyFlipper,
      @NonNull RelativeLayout header, @NonNull View headerDivider,
      @NonNull RecyclerView reviewsList, @NonNull RatingBar reviewsRatingBar,
      @NonNull TextView reviewsRatingText) {
    this.rootView = rootView;
    this.loadingMoreFooter = loadingMoreFooter;
    this.emptyFlipper = emptyFlipper;
    this.reviewsList = reviewsList;
    this.reviewsRatingBar = reviewsRatingBar;
    this.reviewsRatingText = reviewsRatingText;
  }

  @Override
  @NonNull
  public EmptyStateViewFlipper getRoot() {
    return rootView;
  }

  @NonNull
  public static ProductReviewsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the new layout root rather than parent, so the lookups
    // and casts below act on the right view; attaching is then done by hand, and attachToParent
    // true needs a non-null parent.
    View rootView = inflater.inflate(R.layout.product_reviews_fragment, parent, false);
    if (attachToParent) {
      parent.addView(rootView);
    }
    int id;
    // Each step stores its id before searching, so breaking out leaves id naming the first missing
    // view for the error below, and later views are not searched.
    missingId: {
      id = R.id.empty_container;
      FrameLayout loadingMoreFooter = rootView.findViewById(id);
      if (loadingMoreFooter == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not an EmptyStateViewFlipper; this is
      // reached only after empty_container was found.
      EmptyStateViewFlipper emptyFlipper = (EmptyStateViewFlipper) rootView;

      // header and header_divider are required too: a missing one aborts inflation like any other
      // view.
      id = R.id.header;
      RelativeLayout header = rootView.findViewById(id);
      if (header == null) {
        break missingId;
      }

      id = R.id.header_divider;
      View headerDivider = rootView.findViewById(id);
      if (headerDivider == null) {
        break missingId;
      }

      id = R.id.reviews_list;
      RecyclerView reviewsList = rootView.findViewById(id);
      if (reviewsList == null) {
        break missingId;
      }

      id = R.id.rating_bar;
      RatingBar reviewsRatingBar = rootView.findViewById(id);
      if (reviewsRatingBar == null) {
        break missingId;
      }

      id = R.id.summary_text;
      TextView reviewsRatingText = rootView.findViewById(id);
      if (reviewsRatingText == null) {
        break missingId;
      }

      return new ProductReviewsFragmentBinding((EmptyStateViewFlipper) rootView, loadingMoreFooter,
          emptyFlipper, header, headerDivider, reviewsList, reviewsRatingBar, reviewsRatingText);
    }
    // Gives the full resource name for the error message, for example
    // "com.veldevan.shop:id/rating_bar".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
