/*
 * Wraps an already inflated view by looking up two emoji-capable text views by id and exposing
 * them as public final fields alongside the root. The constructor is private, so bind is the only
 * way to get an instance. bind checks the subtitle first, then the title, and throws a
 * NullPointerException naming the first missing id, so a returned binding never holds a null
 * field.
 */
package com.veldevan.shop.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.emoji2.widget.EmojiTextView;
import androidx.viewbinding.ViewBinding;

import com.veldevan.shop.R;

public final class TileTitleSubtitleBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final EmojiTextView subtitle;

  @NonNull
  public final EmojiTextView title;

  private TileTitleSubtitleBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull EmojiTextView subtitle, @NonNull EmojiTextView title) {
    this.rootView = rootView;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static TileTitleSubtitleBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = 2131363135;
      EmojiTextView subtitle = rootView.findViewById(id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      EmojiTextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The cast requires the view passed to bind to be a LinearLayoutCompat; any other view type
      // throws ClassCastException here, after both lookups have succeeded.
      return new TileTitleSubtitleBinding((LinearLayoutCompat) rootView, subtitle, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
