/*
 * Binds an inflated CardView item by finding three required child views, image, subtitle and
 * title, in that order through a labeled block. The first missing one breaks out with its id kept
 * in id, which becomes the resource name in the NullPointerException message. The CardView cast
 * happens only when all three are found.
 */
package com.veldevan.shop.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.veldevan.shop.R;

public final class TileCarouselItemBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView image;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView titleText;

  private TileCarouselItemBinding(@NonNull CardView rootView,
      @NonNull ImageView image, @NonNull TextView subtitle,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.image = image;
    this.subtitle = subtitle;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static TileCarouselItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.image;
      ImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      // subtitle is the view with id subtitle. titleText below is the view
      // with id title.
      id = R.id.subtitle;
      TextView subtitle = rootView.findViewById(id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView titleText = rootView.findViewById(id);
      if (titleText == null) {
        break missingId;
      }

      // A root that is not a CardView throws ClassCastException here, after every lookup has
      // succeeded.
      return new TileCarouselItemBinding((CardView) rootView, image,
          subtitle, titleText);
    }
    // Example: if image is found and subtitle is not, id is R.id.subtitle here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
