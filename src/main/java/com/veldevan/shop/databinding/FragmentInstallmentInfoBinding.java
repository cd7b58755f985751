/*
 * Inflates an installment information screen rooted at a ScrollView and exposes its two payment
 * buttons and three text labels as typed fields. Unlike bindings that split inflate and bind,
 * inflate here does the lookup itself. It checks nine required child ids in order, throws naming
 * the first missing one, and otherwise passes all nine to the private constructor. Only five of
 * those children, plus the root, are kept in fields.
 */
package com.veldevan.shop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

public final class FragmentInstallmentInfoBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView amountLabel;

  @NonNull
  public final TextView feeLabel;

  @NonNull
  public final AppCompatButton btAfterpay;

  @NonNull
  public final AppCompatButton btKlarna;

  @NonNull
  public final TextView termLabel;

  /**
   * Parameter order follows the lookup order in inflate; the last four text views are required by
   * that lookup, but no field keeps them.
   */
  private FragmentInstallmentInfoBinding(@NonNull ScrollView rootView,
      @NonNull AppCompatButton btAfterpay, @NonNull AppCompatButton btKlarna,
      @NonNull TextView amountLabel, @NonNull TextView termLabel, @NonNull TextView feeLabel,
      @NonNull TextView view, @NonNull TextView secondView, @NonNull TextView thirdView,
      @NonNull TextView fourthView) {
    this.rootView = rootView;
    this.btAfterpay = btAfterpay;
    this.btKlarna = btKlarna;
    this.amountLabel = amountLabel;
    this.termLabel = termLabel;
    this.feeLabel = feeLabel;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentInstallmentInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attach set to false gives the root layout params from parent;
    // the addView call below then attaches it only on request, which requires a non-null parent.
    View root = inflater.inflate(2131558541, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // All nine lookups run before anything is built; for a layout missing the seventh id, the
    // first six succeed and id holds the seventh value when the block is left.
    missingId: {
      id = 2131361986;
      AppCompatButton btAfterpay = root.findViewById(id);
      if (btAfterpay == null) {
        break missingId;
      }

      id = 2131361987;
      AppCompatButton btKlarna = root.findViewById(id);
      if (btKlarna == null) {
        break missingId;
      }

      id = 2131363220;
      TextView amountLabel = root.findViewById(id);
      if (amountLabel == null) {
        break missingId;
      }

      id = 2131363223;
      TextView termLabel = root.findViewById(id);
      if (termLabel == null) {
        break missingId;
      }

      id = 2131363224;
      TextView feeLabel = root.findViewById(id);
      if (feeLabel == null) {
        break missingId;
      }

      id = 2131363225;
      TextView view = root.findViewById(id);
      if (view == null) {
        break missingId;
      }

      id = 2131363226;
      TextView secondView = root.findViewById(id);
      if (secondView == null) {
        break missingId;
      }

      id = 2131363227;
      TextView thirdView = root.findViewById(id);
      if (thirdView == null) {
        break missingId;
      }

      id = 2131363228;
      TextView fourthView = root.findViewById(id);
      if (fourthView == null) {
        break missingId;
      }

      // The cast requires the inflated layout's root to be a ScrollView; with no bind method for
      // existing views, every instance comes from a fresh inflation.
      return new FragmentInstallmentInfoBinding((ScrollView) root, btAfterpay,
          btKlarna, amountLabel, termLabel, feeLabel, view, secondView, thirdView,
          fourthView);
    }
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
