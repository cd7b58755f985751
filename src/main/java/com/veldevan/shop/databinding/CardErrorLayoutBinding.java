package com.veldevan.shop.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class CardErrorLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final TextView messageText;

  private CardErrorLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout contentLayout, @NonNull TextView messageText) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.messageText = messageText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Only the message text is looked up. A missing one is reported by resource name.
   */
  @NonNull
  public static CardErrorLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = 2131362041;
      TextView messageText = rootView.findViewById(id);
      if (messageText == null) {
        break missingId;
      }

      // The root doubles as contentLayout, so both fields refer to the same LinearLayout. Any
      // other root type throws ClassCastException.
      LinearLayout contentLayout = (LinearLayout) rootView;

      return new CardErrorLayoutBinding(contentLayout, contentLayout, messageText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
