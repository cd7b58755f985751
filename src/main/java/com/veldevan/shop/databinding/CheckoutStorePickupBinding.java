/*
 * Holds a CardView root plus the store name, address and hours texts and a name container found
 * inside it. bind looks up seven views by ID in a fixed order and only constructs the binding when
 * every one is present. Otherwise it throws a NullPointerException naming the first missing ID.
 * The binding keeps references only and sets no text itself.
 */
package com.veldevan.shop.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class CheckoutStorePickupBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView storeNameText;

  @NonNull
  public final ConstraintLayout checkoutPickupNameContainer;

  @NonNull
  public final TextView addressText;

  @NonNull
  public final TextView hoursText;

  private CheckoutStorePickupBinding(@NonNull CardView rootView, @NonNull View dividerView,
      @NonNull TextView cardTitleText, @NonNull TextView pickupInstructionsText,
      @NonNull TextView storeNameText, @NonNull ConstraintLayout checkoutPickupNameContainer,
      @NonNull TextView addressText, @NonNull TextView hoursText) {
    this.rootView = rootView;
    this.storeNameText = storeNameText;
    this.checkoutPickupNameContainer = checkoutPickupNameContainer;
    this.addressText = addressText;
    this.hoursText = hoursText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static CheckoutStorePickupBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: any null lookup breaks here to the error path with id still set to the ID
    // just searched. For example, if the storeNameText lookup fails, the message names that ID
    // rather than an earlier one.
    missingId: {
      id = 2131362092;
      View dividerView = rootView.findViewById(id);
      if (dividerView == null) {
        break missingId;
      }

      id = 2131362093;
      TextView cardTitleText = rootView.findViewById(id);
      if (cardTitleText == null) {
        break missingId;
      }

      id = 2131362095;
      TextView pickupInstructionsText = rootView.findViewById(id);
      if (pickupInstructionsText == null) {
        break missingId;
      }

      id = 2131362096;
      TextView storeNameText = rootView.findViewById(id);
      if (storeNameText == null) {
        break missingId;
      }

      id = 2131362097;
      ConstraintLayout checkoutPickupNameContainer = rootView.findViewById(id);
      if (checkoutPickupNameContainer == null) {
        break missingId;
      }

      id = 2131362098;
      TextView addressText = rootView.findViewById(id);
      if (addressText == null) {
        break missingId;
      }

      id = 2131362099;
      TextView hoursText = rootView.findViewById(id);
      if (hoursText == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed; the cast requires the bound root itself to
      // be a CardView.
      return new CheckoutStorePickupBinding((CardView) rootView, dividerView, cardTitleText,
          pickupInstructionsText, storeNameText, checkoutPickupNameContainer, addressText, hoursText);
    }
    // Converts the failing ID into its resource name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
