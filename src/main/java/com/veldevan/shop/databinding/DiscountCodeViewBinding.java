package com.veldevan.shop.databinding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.veldevan.shop.ui.view.DiscountCodeView;
import com.veldevan.shop.ui.view.LuluEditText;

/**
 * Holds the views of a DiscountCodeView. There is no inflate method, so bind takes a view that
 * already exists.
 */
public final class DiscountCodeViewBinding implements ViewBinding {
  @NonNull
  private final DiscountCodeView rootView;

  @NonNull
  public final AppCompatButton applyButton;

  @NonNull
  public final LuluEditText codeInput;

  @NonNull
  public final AppCompatButton cancelButton;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final ProgressBar progressBar;

  private DiscountCodeViewBinding(@NonNull DiscountCodeView rootView,
      @NonNull AppCompatButton applyButton, @NonNull TextView errorText, @NonNull View view,
      @NonNull LuluEditText codeInput, @NonNull TextView messageText,
      @NonNull ProgressBar progressBar, @NonNull AppCompatButton cancelButton) {
    this.rootView = rootView;
    this.applyButton = applyButton;
    this.errorText = errorText;
    this.codeInput = codeInput;
    this.messageText = messageText;
    this.progressBar = progressBar;
    this.cancelButton = cancelButton;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Seven lookups run in order. The first missing id stops the search and is reported by its
   * resource name.
   */
  @NonNull
  public static DiscountCodeViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = 2131362285;
      AppCompatButton applyButton = rootView.findViewById(id);
      if (applyButton == null) {
        break missingId;
      }

      id = 2131362286;
      TextView errorText = rootView.findViewById(id);
      if (errorText == null) {
        break missingId;
      }

      id = 2131362290;
      // This view is required like the others, so if it is absent binding fails even though it is
      // not kept.
      View view = rootView.findViewById(id);
      if (view == null) {
        break missingId;
      }

      id = 2131362291;
      LuluEditText codeInput = rootView.findViewById(id);
      if (codeInput == null) {
        break missingId;
      }

      id = 2131362292;
      TextView messageText = rootView.findViewById(id);
      if (messageText == null) {
        break missingId;
      }

      id = 2131362293;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = 2131362294;
      AppCompatButton cancelButton = rootView.findViewById(id);
      if (cancelButton == null) {
        break missingId;
      }

      // Throws ClassCastException unless rootView is a DiscountCodeView.
      return new DiscountCodeViewBinding((DiscountCodeView) rootView, applyButton, errorText, view,
          codeInput, messageText, progressBar, cancelButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
