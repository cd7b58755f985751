/*
 * Binds an already inflated discount code view to typed fields for its add and remove buttons,
 * text field, amount and label texts, and loading indicator. Only bind creates instances: it looks
 * up seven required child ids in order, stops at the first one missing and throws with that id's
 * resource name, and otherwise passes all seven to the private constructor. The root must itself
 * be a DiscountCodeView, because the result casts it.
 */
package com.veldevan.shop.databinding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.veldevan.shop.ui.view.DiscountCodeView;
import com.veldevan.shop.ui.view.LuluEditText;

public final class DiscountCodeViewBinding implements ViewBinding {
  @NonNull
  private final DiscountCodeView rootView;

  @NonNull
  public final AppCompatButton discountAdd;

  @NonNull
  public final LuluEditText discountEditText;

  @NonNull
  public final AppCompatButton discountRemove;

  @NonNull
  public final TextView discountAmount;

  @NonNull
  public final TextView discountLabel;

  @NonNull
  public final ProgressBar discountLoading;

  /**
   * Parameter order matches the lookup order in bind, not the order of the field declarations, so
   * a new child has to be added consistently in both places.
   */
  private DiscountCodeViewBinding(@NonNull DiscountCodeView rootView,
      @NonNull AppCompatButton discountAdd, @NonNull TextView discountAmount, @NonNull View view,
      @NonNull LuluEditText discountEditText, @NonNull TextView discountLabel,
      @NonNull ProgressBar discountLoading, @NonNull AppCompatButton discountRemove) {
    this.rootView = rootView;
    this.discountAdd = discountAdd;
    this.discountAmount = discountAmount;
    this.discountEditText = discountEditText;
    this.discountLabel = discountLabel;
    this.discountLoading = discountLoading;
    this.discountRemove = discountRemove;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static DiscountCodeViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = 2131362285;
      AppCompatButton discountAdd = rootView.findViewById(id);
      if (discountAdd == null) {
        break missingId;
      }

      id = 2131362286;
      TextView discountAmount = rootView.findViewById(id);
      if (discountAmount == null) {
        break missingId;
      }

      id = 2131362290;
      // The third child is checked for presence like the others, so a layout lacking it fails here
      // even though no field of the binding exposes it.
      View view = rootView.findViewById(id);
      if (view == null) {
        break missingId;
      }

      id = 2131362291;
      LuluEditText discountEditText = rootView.findViewById(id);
      if (discountEditText == null) {
        break missingId;
      }

      id = 2131362292;
      TextView discountLabel = rootView.findViewById(id);
      if (discountLabel == null) {
        break missingId;
      }

      id = 2131362293;
      ProgressBar discountLoading = rootView.findViewById(id);
      if (discountLoading == null) {
        break missingId;
      }

      id = 2131362294;
      AppCompatButton discountRemove = rootView.findViewById(id);
      if (discountRemove == null) {
        break missingId;
      }

      return new DiscountCodeViewBinding((DiscountCodeView) rootView, discountAdd, discountAmount, view,
          discountEditText, discountLabel, discountLoading, discountRemove);
    }
    // Because id still holds the last value tried, the message names exactly the first absent
    // child; for example, a missing loading indicator leaves id at the sixth lookup, and the five
    // children before it are known to be present.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
