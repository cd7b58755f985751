package com.veldevan.shop.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.veldevan.shop.R;

/**
 * The root is a CardView holding an image and two text views. All three are required and are
 * checked in field order.
 */
public final class TileCarouselItemBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView carouselItemImage;

  @NonNull
  public final TextView carouselItemPrimaryText;

  @NonNull
  public final TextView carouselItemTitle;

  private TileCarouselItemBinding(@NonNull CardView rootView,
      @NonNull ImageView carouselItemImage, @NonNull TextView carouselItemPrimaryText,
      @NonNull TextView carouselItemTitle) {
    this.rootView = rootView;
    this.carouselItemImage = carouselItemImage;
    this.carouselItemPrimaryText = carouselItemPrimaryText;
    this.carouselItemTitle = carouselItemTitle;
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
      // The image and title ids come from library R classes. For findViewById, only the integer
      // value matters.
      id = R.id.image;
      ImageView carouselItemImage = rootView.findViewById(id);
      if (carouselItemImage == null) {
        break missingId;
      }

      // carouselItemPrimaryText is the view with id subtitle. carouselItemTitle below is the view
      // with id title.
      id = R.id.subtitle;
      TextView carouselItemPrimaryText = rootView.findViewById(id);
      if (carouselItemPrimaryText == null) {
        break missingId;
      }

      id = R.id.title;
      TextView carouselItemTitle = rootView.findViewById(id);
      if (carouselItemTitle == null) {
        break missingId;
      }

      return new TileCarouselItemBinding((CardView) rootView, carouselItemImage,
          carouselItemPrimaryText, carouselItemTitle);
    }
    // Reports the first missing view by its resource name. The CardView cast happens only after
    // all three lookups succeed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
