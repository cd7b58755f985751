/*
 * Inflates an authorization screen rooted at a ConstraintLayout and exposes its progress indicator
 * and payment view. inflate attaches the new layout to parent only on request. It then looks up
 * the indicator and the payment view in that order and throws with the resource name of the first
 * one absent.
 */
package com.veldevan.shop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.veldevan.shop.ui.view.LuluKlarnaPaymentView;

public final class KlarnaAuthorizationFragmentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LuluKlarnaPaymentView paymentView;

  @NonNull
  public final CircularProgressIndicator progressIndicator;

  private KlarnaAuthorizationFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull CircularProgressIndicator progressIndicator,
      @NonNull LuluKlarnaPaymentView paymentView) {
    this.rootView = rootView;
    this.progressIndicator = progressIndicator;
    this.paymentView = paymentView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KlarnaAuthorizationFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // As in the other inflate methods, parent supplies layout params without attaching;
    // attachToParent set to true with a null parent fails at addView.
    View root = inflater.inflate(2131558554, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = 2131362209;
      CircularProgressIndicator progressIndicator = root.findViewById(id);
      if (progressIndicator == null) {
        break missingId;
      }

      id = 2131362507;
      LuluKlarnaPaymentView paymentView = root.findViewById(id);
      if (paymentView == null) {
        break missingId;
      }

      // The constructor receives the indicator before the payment view, matching the lookup order
      // rather than the field order; the root must be a ConstraintLayout for the cast.
      return new KlarnaAuthorizationFragmentBinding((ConstraintLayout) root, progressIndicator,
          paymentView);
    }
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
