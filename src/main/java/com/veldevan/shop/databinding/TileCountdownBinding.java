/*
 * Binds an inflated LinearLayout by finding two required AppCompatTextView children,
 * countdownTextView and then title, and exposing them as countdownText and title. A missing view
 * breaks out of the labeled block with its id still in id, and the thrown NullPointerException
 * names that resource.
 */
package com.veldevan.shop.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.veldevan.shop.R;

public final class TileCountdownBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatTextView countdownText;

  @NonNull
  public final AppCompatTextView title;

  private TileCountdownBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatTextView countdownText, @NonNull AppCompatTextView title) {
    this.rootView = rootView;
    this.countdownText = countdownText;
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
      AppCompatTextView countdownText = rootView.findViewById(id);
      if (countdownText == null) {
        break missingId;
      }

      id = R.id.title;
      AppCompatTextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The LinearLayout cast is last, so a root of another type throws ClassCastException only
      // after both lookups succeed.
      return new TileCountdownBinding((LinearLayout) rootView, countdownText, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
