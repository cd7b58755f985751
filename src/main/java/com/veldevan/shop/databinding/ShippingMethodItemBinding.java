/*
 * Wraps an already inflated row view and exposes its title, price, divider and radio button as
 * final fields. Unlike the fragment bindings it has no inflate method. The caller inflates the row
 * itself and passes the root to bind, which finds the four children and builds the binding through
 * the private constructor.
 */
package com.veldevan.shop.databinding;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.veldevan.shop.R;

public final class ShippingMethodItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView titleText;

  /**
   * Looked up under R.id.bottom_border.
   */
  @NonNull
  public final View shippingMethodDivider;

  @NonNull
  public final TextView priceText;

  @NonNull
  public final RadioButton radioButton;

  private ShippingMethodItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView titleText, @NonNull View shippingMethodDivider, @NonNull TextView priceText,
      @NonNull RadioButton radioButton) {
    this.rootView = rootView;
    this.titleText = titleText;
    this.shippingMethodDivider = shippingMethodDivider;
    this.priceText = priceText;
    this.radioButton = radioButton;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Searches only beneath rootView, so a row can be bound whether or not it has been added to a
   * parent.
   */
  @NonNull
  public static ShippingMethodItemBinding bind(@NonNull View rootView) {
    int id;
    // Each id is set before its lookup, so on the first null the block is left with id naming that
    // view and the later ones are skipped.
    missingId: {
      id = R.id.title_text;
      TextView titleText = rootView.findViewById(id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.bottom_border;
      View shippingMethodDivider = rootView.findViewById(id);
      if (shippingMethodDivider == null) {
        break missingId;
      }

      id = R.id.price_text;
      TextView priceText = rootView.findViewById(id);
      if (priceText == null) {
        break missingId;
      }

      id = R.id.radio_button;
      RadioButton radioButton = rootView.findViewById(id);
      if (radioButton == null) {
        break missingId;
      }

      // rootView must be a ConstraintLayout; otherwise this cast throws ClassCastException once
      // all four children are found.
      return new ShippingMethodItemBinding((ConstraintLayout) rootView, titleText, shippingMethodDivider,
          priceText, radioButton);
    }
    // The message names the view, for example "com.veldevan.shop:id/radio_button".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
