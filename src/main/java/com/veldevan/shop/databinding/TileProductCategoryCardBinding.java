/*
 * Binds an inflated CardView by finding six required child views by id, stopping at the first that
 * is absent. Each lookup sets id before calling findViewById, so after a break out of the labeled
 * block id names the view that failed. The thrown NullPointerException carries that resource's
 * name. The CardView cast happens only at construction, after all six lookups succeed.
 */
package com.veldevan.shop.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.veldevan.shop.R;

/**
 * The root is a CardView with a category image, a category subtitle, three icons and a text view. All
 * six are required and are checked in field order.
 */
public final class TileProductCategoryCardBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * Found by R.id.categoryImage.
   */
  @NonNull
  public final ImageView banner;

  @NonNull
  public final TextView categoryTitle;

  /**
   * itemOne, itemTwo and itemThree are found by R.id.firstIcon, secondIcon and thirdIcon, in that
   * order.
   */
  @NonNull
  public final ImageView itemOne;

  @NonNull
  public final ImageView itemTwo;

  @NonNull
  public final ImageView itemThree;

  @NonNull
  public final TextView subtitle;

  private TileProductCategoryCardBinding(@NonNull CardView rootView,
      @NonNull ImageView banner, @NonNull TextView categoryTitle,
      @NonNull ImageView itemOne, @NonNull ImageView itemTwo,
      @NonNull ImageView itemThree, @NonNull TextView subtitle) {
    this.rootView = rootView;
    this.banner = banner;
    this.categoryTitle = categoryTitle;
    this.itemOne = itemOne;
    this.itemTwo = itemTwo;
    this.itemThree = itemThree;
    this.subtitle = subtitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static TileProductCategoryCardBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.categoryImage;
      ImageView banner = rootView.findViewById(id);
      if (banner == null) {
        break missingId;
      }

      id = R.id.categoryTitle;
      TextView categoryTitle = rootView.findViewById(id);
      if (categoryTitle == null) {
        break missingId;
      }

      id = R.id.firstIcon;
      ImageView itemOne = rootView.findViewById(id);
      if (itemOne == null) {
        break missingId;
      }

      id = R.id.secondIcon;
      ImageView itemTwo = rootView.findViewById(id);
      if (itemTwo == null) {
        break missingId;
      }

      id = R.id.thirdIcon;
      ImageView itemThree = rootView.findViewById(id);
      if (itemThree == null) {
        break missingId;
      }

      // The subtitle field is the view with id subtitle.
      id = R.id.subtitle;
      TextView subtitle = rootView.findViewById(id);
      if (subtitle == null) {
        break missingId;
      }

      // A root that is not a CardView throws ClassCastException here rather than the
      // NullPointerException used for missing views.
      return new TileProductCategoryCardBinding((CardView) rootView, banner, categoryTitle,
          itemOne, itemTwo, itemThree, subtitle);
    }
    // The first missing id's resource name goes into the NullPointerException message, in the form
    // package:id/itemThree.
    String missingId = rootView.getResources().getResourceName(id);
    // Example: if categoryImage, categoryTitle and firstIcon are found and secondIcon is absent,
    // id holds R.id.secondIcon, so the message ends with id/secondIcon.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
