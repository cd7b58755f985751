/*
 * Inflates a gift message form rooted at a ScrollView and exposes its message, recipient and
 * sender text fields. inflate creates the layout and attaches it to parent only when asked. It
 * then looks up the three fields in order and throws naming the first one missing, or builds the
 * binding through the private constructor.
 */
package com.veldevan.shop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.veldevan.shop.ui.view.LuluEditText;

public final class GiftingMessageBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LuluEditText messageEditText;

  @NonNull
  public final LuluEditText recipientEditText;

  @NonNull
  public final LuluEditText senderEditText;

  private GiftingMessageBinding(@NonNull ScrollView rootView, @NonNull LuluEditText messageEditText,
      @NonNull LuluEditText recipientEditText, @NonNull LuluEditText senderEditText) {
    this.rootView = rootView;
    this.messageEditText = messageEditText;
    this.recipientEditText = recipientEditText;
    this.senderEditText = senderEditText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static GiftingMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false still lets the inflater size the root from parent's
    // layout params; attachToParent set to true requires a non-null parent for the addView call.
    View root = inflater.inflate(2131558548, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = 2131362583;
      LuluEditText messageEditText = root.findViewById(id);
      if (messageEditText == null) {
        break missingId;
      }

      id = 2131362862;
      LuluEditText recipientEditText = root.findViewById(id);
      if (recipientEditText == null) {
        break missingId;
      }

      id = 2131362960;
      LuluEditText senderEditText = root.findViewById(id);
      if (senderEditText == null) {
        break missingId;
      }

      // The inflated root must be a ScrollView for this cast to succeed.
      return new GiftingMessageBinding((ScrollView) root, messageEditText, recipientEditText,
          senderEditText);
    }
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
