package com.veldevan.shop.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.veldevan.shop.R;

/**
 * innerCard and the root are the same CardView. image, priceText and nameText must all exist.
 */
public final class TileProductCardBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView image;

  @NonNull
  public final TextView priceText;

  @NonNull
  public final CardView innerCard;

  @NonNull
  public final TextView nameText;

  private TileProductCardBinding(@NonNull CardView rootView, @NonNull ImageView image,
      @NonNull TextView priceText, @NonNull CardView innerCard, @NonNull TextView nameText) {
    this.rootView = rootView;
    this.image = image;
    this.priceText = priceText;
    this.innerCard = innerCard;
    this.nameText = nameText;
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
      TextView priceText = rootView.findViewById(id);
      if (priceText == null) {
        break missingId;
      }

      // This cast runs before the nameText lookup. A root that is not a CardView throws
      // ClassCastException before nameText is checked.
      CardView innerCard = (CardView) rootView;

      // nameText is found by a literal integer id. If it is absent, getResourceName supplies that
      // id's name for the message.
      id = 2131362809;
      TextView nameText = rootView.findViewById(id);
      if (nameText == null) {
        break missingId;
      }

      return new TileProductCardBinding((CardView) rootView, image, priceText, innerCard, nameText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
