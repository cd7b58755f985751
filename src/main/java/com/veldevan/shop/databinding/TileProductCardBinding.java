package com.veldevan.shop.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.veldevan.shop.R;

/**
 * productCard and the root are the same CardView. image, price and title must all exist.
 */
public final class TileProductCardBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView image;

  @NonNull
  public final TextView price;

  @NonNull
  public final CardView productCard;

  @NonNull
  public final TextView title;

  private TileProductCardBinding(@NonNull CardView rootView, @NonNull ImageView image,
      @NonNull TextView price, @NonNull CardView productCard, @NonNull TextView title) {
    this.rootView = rootView;
    this.image = image;
    this.price = price;
    this.productCard = productCard;
    this.title = title;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static TileProductCardBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.image;
      ImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      id = R.id.price;
      TextView price = rootView.findViewById(id);
      if (price == null) {
        break missingId;
      }

      // This cast runs before the title lookup. A root that is not a CardView throws
      // ClassCastException before title is checked.
      CardView productCard = (CardView) rootView;

      // title is found by a literal integer id. If it is absent, getResourceName supplies that
      // id's name for the message.
      id = 2131362809;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      return new TileProductCardBinding((CardView) rootView, image, price, productCard, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
