/*
 * Wraps a ConstraintLayout root together with a divider view and a LuluKlarnaPaymentView found
 * beneath it, so callers reach them as typed fields. bind is the only way to build one: it looks
 * both children up in order and throws, naming the first missing ID, if either is absent.
 */
package com.veldevan.shop.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.veldevan.shop.ui.view.LuluKlarnaPaymentView;

public final class CheckoutKlarnaBreakdownBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View paymentTypeDivider;

  @NonNull
  public final LuluKlarnaPaymentView klarnaPaymentView;

  private CheckoutKlarnaBreakdownBinding(@NonNull ConstraintLayout rootView,
      @NonNull View paymentTypeDivider, @NonNull LuluKlarnaPaymentView klarnaPaymentView) {
    this.rootView = rootView;
    this.paymentTypeDivider = paymentTypeDivider;
    this.klarnaPaymentView = klarnaPaymentView;
  }

  /**
   * Returns the same object as getRoot, typed as ConstraintLayout.
   */
  @NonNull
  public ConstraintLayout getRootLayout() {
    return rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static CheckoutKlarnaBreakdownBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, so breaking out of this block leaves id holding the ID that was
    // not found.
    missingId: {
      id = 2131362767;
      View paymentTypeDivider = rootView.findViewById(id);
      if (paymentTypeDivider == null) {
        break missingId;
      }

      id = 2131362778;
      LuluKlarnaPaymentView klarnaPaymentView = rootView.findViewById(id);
      if (klarnaPaymentView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the given root is not a ConstraintLayout.
      return new CheckoutKlarnaBreakdownBinding((ConstraintLayout) rootView, paymentTypeDivider,
          klarnaPaymentView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
