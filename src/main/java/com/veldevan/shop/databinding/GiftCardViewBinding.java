/*
 * Binds an existing gift card row rooted at a LinearLayout, exposing its title, checkbox, delete
 * button, divider, message text and a nested error layout. bind looks up six child ids in order
 * and throws naming the first missing one. The fifth child is itself bound through
 * CardErrorLayoutBinding.bind before the lookup continues, so its own children go through that
 * binding's checks too.
 */
package com.veldevan.shop.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class GiftCardViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button gcDeleteButton;

  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final View gcDivider;

  /**
   * Holds a child binding rather than a plain view, so callers reach the error layout's children
   * through the fields of that binding.
   */
  @NonNull
  public final CardErrorLayoutBinding errorLayout;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final TextView titleText;

  /**
   * Parameter order follows the lookups in bind, while the fields are declared in a different
   * order, so match arguments by name when editing.
   */
  private GiftCardViewBinding(@NonNull LinearLayout rootView, @NonNull TextView titleText,
      @NonNull CheckBox checkBox, @NonNull Button gcDeleteButton, @NonNull View gcDivider,
      @NonNull CardErrorLayoutBinding errorLayout, @NonNull TextView messageText) {
    this.rootView = rootView;
    this.gcDeleteButton = gcDeleteButton;
    this.checkBox = checkBox;
    this.gcDivider = gcDivider;
    this.errorLayout = errorLayout;
    this.messageText = messageText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GiftCardViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = 2131362416;
      TextView titleText = rootView.findViewById(id);
      if (titleText == null) {
        break missingId;
      }

      id = 2131362417;
      CheckBox checkBox = rootView.findViewById(id);
      if (checkBox == null) {
        break missingId;
      }

      id = 2131362418;
      Button gcDeleteButton = rootView.findViewById(id);
      if (gcDeleteButton == null) {
        break missingId;
      }

      id = 2131362419;
      View gcDivider = rootView.findViewById(id);
      if (gcDivider == null) {
        break missingId;
      }

      id = 2131362420;
      View errorLayout = rootView.findViewById(id);
      if (errorLayout == null) {
        break missingId;
      }
      // Runs the nested bind at this point, so any failure inside it surfaces before messageText
      // is ever looked up.
      CardErrorLayoutBinding binding_errorLayout = CardErrorLayoutBinding.bind(errorLayout);

      id = 2131362421;
      TextView messageText = rootView.findViewById(id);
      if (messageText == null) {
        break missingId;
      }

      // Requires rootView to be a LinearLayout for this cast to succeed.
      return new GiftCardViewBinding((LinearLayout) rootView, titleText, checkBox, gcDeleteButton,
          gcDivider, binding_errorLayout, messageText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
