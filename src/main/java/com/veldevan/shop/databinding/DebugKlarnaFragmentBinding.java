/*
 * Inflates a fixed layout resource and exposes its ConstraintLayout root, three AppCompatButtons,
 * a LuluKlarnaPaymentView and an info text as typed fields. inflate creates the view tree,
 * optionally adds it to parent, then resolves the five children in order. If any child is absent,
 * it throws a NullPointerException naming that ID. getRootLayout and getRoot return the same root
 * object.
 */
package com.veldevan.shop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.veldevan.shop.ui.view.LuluKlarnaPaymentView;

public final class DebugKlarnaFragmentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton firstButton;

  @NonNull
  public final AppCompatButton secondButton;

  @NonNull
  public final AppCompatButton thirdButton;

  @NonNull
  public final LuluKlarnaPaymentView klarnaPaymentView;

  @NonNull
  public final TextView infoText;

  private DebugKlarnaFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton firstButton, @NonNull AppCompatButton secondButton,
      @NonNull AppCompatButton thirdButton, @NonNull LuluKlarnaPaymentView klarnaPaymentView,
      @NonNull TextView infoText) {
    this.rootView = rootView;
    this.firstButton = firstButton;
    this.secondButton = secondButton;
    this.thirdButton = thirdButton;
    this.klarnaPaymentView = klarnaPaymentView;
    this.infoText = infoText;
  }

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
  public static DebugKlarnaFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout's own root rather than parent, which
    // the ConstraintLayout cast below depends on; parent, if given, still supplies layout params.
    View root = inflater.inflate(2131558498, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly. The view is attached before the lookups, so a missing-view exception leaves it
    // already in parent.
    if (attachToParent) {
      parent.addView(root);
    }
    int id;
    missingId: {
      id = 2131362236;
      AppCompatButton firstButton = root.findViewById(id);
      if (firstButton == null) {
        break missingId;
      }

      id = 2131362237;
      AppCompatButton secondButton = root.findViewById(id);
      if (secondButton == null) {
        break missingId;
      }

      id = 2131362238;
      AppCompatButton thirdButton = root.findViewById(id);
      if (thirdButton == null) {
        break missingId;
      }

      id = 2131362239;
      LuluKlarnaPaymentView klarnaPaymentView = root.findViewById(id);
      if (klarnaPaymentView == null) {
        break missingId;
      }

      id = 2131362240;
      TextView infoText = root.findViewById(id);
      if (infoText == null) {
        break missingId;
      }

      return new DebugKlarnaFragmentBinding((ConstraintLayout) root, firstButton, secondButton,
          thirdButton, klarnaPaymentView, infoText);
    }
    // id still holds the value from the failed lookup; for example, a null infoText makes the
    // message name the last ID tried.
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
