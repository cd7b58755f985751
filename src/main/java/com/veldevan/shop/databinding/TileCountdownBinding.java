package com.veldevan.shop.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.veldevan.shop.R;

/**
 * The root is a LinearLayout with two required text views. bind throws NullPointerException naming
 * whichever one is missing first.
 */
public final class TileCountdownBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatTextView countdownTextView;

  @NonNull
  public final AppCompatTextView title;

  private TileCountdownBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatTextView countdownTextView, @NonNull AppCompatTextView title) {
    this.rootView = rootView;
    this.countdownTextView = countdownTextView;
    this.title = title;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static TileCountdownBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.countdownTextView;
      AppCompatTextView countdownTextView = rootView.findViewById(id);
      if (countdownTextView == null) {
        break missingId;
      }

      // This id comes from another package's R class. findViewById compares only the integer.
      id = com.okta.oidc.R.id.title;
      AppCompatTextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new TileCountdownBinding((LinearLayout) rootView, countdownTextView, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
