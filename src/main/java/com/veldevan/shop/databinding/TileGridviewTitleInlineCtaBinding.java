/*
 * Binds an inflated LinearLayout by finding an AppCompatButton with id button and an
 * AppCompatTextView with id title, both required. A null lookup exits the labeled block with id
 * still set, and getResourceName on that id forms the NullPointerException message. With both
 * found, the root is cast and the binding built.
 */
package com.veldevan.shop.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.veldevan.shop.R;

/**
 * The root is a LinearLayout with a ctaButton and a titleText. Both are required, and the ctaButton is
 * checked first.
 */
public final class TileGridviewTitleInlineCtaBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton ctaButton;

  @NonNull
  public final AppCompatTextView titleText;

  private TileGridviewTitleInlineCtaBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton ctaButton, @NonNull AppCompatTextView titleText) {
    this.rootView = rootView;
    this.ctaButton = ctaButton;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static TileGridviewTitleInlineCtaBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.button;
      AppCompatButton ctaButton = rootView.findViewById(id);
      if (ctaButton == null) {
        break missingId;
      }

      id = R.id.title;
      AppCompatTextView titleText = rootView.findViewById(id);
      if (titleText == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, after both lookups
      // succeed.
      return new TileGridviewTitleInlineCtaBinding((LinearLayout) rootView, ctaButton, titleText);
    }
    // Example: with button present but title absent, id is R.id.title here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
