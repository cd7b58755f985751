/*
 * Binds a LinearLayout root to typed fields for its two text views, button, radio button, divider
 * and nested error layout. bind looks up each child by ID in a fixed order. At the first one not
 * found, it throws NullPointerException naming that ID's resource. Otherwise it wraps all the
 * views in a binding whose fields never change. The nested layout is bound through
 * CardErrorLayoutBinding.bind, so that layout's own required child must be present too.
 */
package com.veldevan.shop.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class AddressViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button actionButton;

  @NonNull
  public final CardErrorLayoutBinding cardError;

  @NonNull
  public final View ccDivider;

  @NonNull
  public final TextView firstText;

  @NonNull
  public final RadioButton radioButton;

  @NonNull
  public final TextView secondText;

  private AddressViewBinding(@NonNull LinearLayout rootView, @NonNull Button actionButton,
      @NonNull CardErrorLayoutBinding cardError, @NonNull View ccDivider,
      @NonNull TextView firstText, @NonNull RadioButton radioButton, @NonNull TextView secondText) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.cardError = cardError;
    this.ccDivider = ccDivider;
    this.firstText = firstText;
    this.radioButton = radioButton;
    this.secondText = secondText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static AddressViewBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block gives every lookup one shared failure exit. id always holds the ID last
    // searched, which on a break is the missing one.
    missingId: {
      id = 2131361879;
      TextView firstText = rootView.findViewById(id);
      if (firstText == null) {
        break missingId;
      }

      id = 2131361880;
      TextView secondText = rootView.findViewById(id);
      if (secondText == null) {
        break missingId;
      }

      id = 2131361881;
      Button actionButton = rootView.findViewById(id);
      if (actionButton == null) {
        break missingId;
      }

      id = 2131361882;
      View cardError = rootView.findViewById(id);
      if (cardError == null) {
        break missingId;
      }
      // This can throw its own NullPointerException for its child, or ClassCastException if the
      // found view is not a LinearLayout.
      CardErrorLayoutBinding binding_cardError = CardErrorLayoutBinding.bind(cardError);

      id = 2131361884;
      RadioButton radioButton = rootView.findViewById(id);
      if (radioButton == null) {
        break missingId;
      }

      id = 2131362039;
      View ccDivider = rootView.findViewById(id);
      if (ccDivider == null) {
        break missingId;
      }

      // The root cast assumes a LinearLayout; any other root throws ClassCastException here, after
      // every child was found.
      return new AddressViewBinding((LinearLayout) rootView, actionButton, binding_cardError,
          ccDivider, firstText, radioButton, secondText);
    }
    // getResourceName turns the numeric ID back into its resource name for the message, so the
    // failure names the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
