/*
 * Binds a LinearLayout root and one required text view. The root serves as both the binding's root
 * and its errorView. bind throws NullPointerException naming the missing ID when the text view is
 * absent; otherwise it returns a binding whose fields never change.
 */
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
  public final LinearLayout errorView;

  /** The name some callers use for errorView. */
  @NonNull
  public final LinearLayout errorContainer;

  @NonNull
  public final TextView errorText;

  private CardErrorLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout errorView, @NonNull TextView errorText) {
    this.rootView = rootView;
    this.errorView = errorView;
    // Both names reach the one view, so a change made through either, such as visibility, is seen
    // through the other.
    this.errorContainer = errorView;
    this.errorText = errorText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static CardErrorLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = 2131362041;
      TextView errorText = rootView.findViewById(id);
      if (errorText == null) {
        break missingId;
      }

      // The root doubles as errorView, so both fields refer to the same LinearLayout. Any
      // other root type throws ClassCastException.
      LinearLayout errorView = (LinearLayout) rootView;

      return new CardErrorLayoutBinding(errorView, errorView, errorText);
    }
    // Reached only through the break, when errorText was not found; id still holds that text
    // view's ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
