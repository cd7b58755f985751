package com.veldevan.shop.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.emoji2.widget.EmojiTextView;
import androidx.viewbinding.ViewBinding;

import com.okta.oidc.R;

/**
 * Binds two text views under a LinearLayoutCompat root.
 */
public final class TileTitleSubtitleBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final EmojiTextView firstText;

  @NonNull
  public final EmojiTextView titleText;

  private TileTitleSubtitleBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull EmojiTextView firstText, @NonNull EmojiTextView titleText) {
    this.rootView = rootView;
    this.firstText = firstText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Binds a view that is already inflated. rootView must be the LinearLayoutCompat root itself,
   * not its parent. A missing view throws NullPointerException naming the first absent id.
   */
  @NonNull
  public static TileTitleSubtitleBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = 2131363135;
      EmojiTextView firstText = rootView.findViewById(id);
      if (firstText == null) {
        break missingId;
      }

      id = R.id.title;
      EmojiTextView titleText = rootView.findViewById(id);
      if (titleText == null) {
        break missingId;
      }

      return new TileTitleSubtitleBinding((LinearLayoutCompat) rootView, firstText, titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
