/*
 * Gives typed access to a LinearLayout-rooted card form: a divider, a submit button, card number,
 * expiry and title texts, a save radio button, and a nested error-layout binding. bind resolves
 * the seven children in a fixed order and builds the binding only when all are present. Otherwise
 * it throws a NullPointerException that names the first missing ID. The error layout is wrapped in
 * its own CardErrorLayoutBinding during the same pass.
 */
package com.veldevan.shop.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class CreditCardViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View dividerView;

  @NonNull
  public final Button submitButton;

  /**
   * Child binding for the included error layout, created from the view found under its ID rather
   * than stored as a plain view reference.
   */
  @NonNull
  public final CardErrorLayoutBinding errorLayout;

  @NonNull
  public final TextView cardNumberText;

  @NonNull
  public final TextView expiryText;

  @NonNull
  public final RadioButton saveRadioButton;

  @NonNull
  public final TextView titleText;

  private CreditCardViewBinding(@NonNull LinearLayout rootView, @NonNull View dividerView,
      @NonNull Button submitButton, @NonNull CardErrorLayoutBinding errorLayout,
      @NonNull TextView cardNumberText, @NonNull TextView expiryText,
      @NonNull RadioButton saveRadioButton, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.dividerView = dividerView;
    this.submitButton = submitButton;
    this.errorLayout = errorLayout;
    this.cardNumberText = cardNumberText;
    this.expiryText = expiryText;
    this.saveRadioButton = saveRadioButton;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static CreditCardViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = 2131362039;
      View dividerView = rootView.findViewById(id);
      if (dividerView == null) {
        break missingId;
      }

      id = 2131362040;
      Button submitButton = rootView.findViewById(id);
      if (submitButton == null) {
        break missingId;
      }

      id = 2131362042;
      // Looked up as a plain View because it is handed to CardErrorLayoutBinding.bind next instead
      // of being stored directly.
      View errorLayout = rootView.findViewById(id);
      if (errorLayout == null) {
        break missingId;
      }
      // Runs before the remaining lookups, so the nested bind happens even if a later view turns
      // out to be missing.
      CardErrorLayoutBinding binding_errorLayout = CardErrorLayoutBinding.bind(errorLayout);

      id = 2131362044;
      TextView cardNumberText = rootView.findViewById(id);
      if (cardNumberText == null) {
        break missingId;
      }

      id = 2131362045;
      TextView expiryText = rootView.findViewById(id);
      if (expiryText == null) {
        break missingId;
      }

      id = 2131362046;
      RadioButton saveRadioButton = rootView.findViewById(id);
      if (saveRadioButton == null) {
        break missingId;
      }

      id = 2131362047;
      TextView titleText = rootView.findViewById(id);
      if (titleText == null) {
        break missingId;
      }

      return new CreditCardViewBinding((LinearLayout) rootView, dividerView, submitButton,
          binding_errorLayout, cardNumberText, expiryText, saveRadioButton, titleText);
    }
    // Only reached via break, when id holds the ID of the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
