/*
 * Wraps the views of one row layout in typed fields so callers avoid repeated lookups. Callers
 * either call inflate, which creates the layout and hands the root to bind, or call bind on a view
 * that already exists. bind looks up five required child ids in a fixed order, throws naming the
 * first absent one, and otherwise builds the binding through the private constructor.
 */
package com.veldevan.shop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.veldevan.shop.R;

public final class DebugTileRowBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView details;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView value;

  @NonNull
  public final TextView title;

  private DebugTileRowBinding(@NonNull RelativeLayout rootView, @NonNull TextView details,
      @NonNull ImageView icon, @NonNull View view, @NonNull TextView title,
      @NonNull TextView value) {
    this.rootView = rootView;
    this.details = details;
    this.icon = icon;
    this.title = title;
    this.value = value;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DebugTileRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout params from parent
    // without attaching the root; attaching happens below only when asked, and then parent must
    // not be null.
    View root = inflater.inflate(2131558501, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DebugTileRowBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = 2131362275;
      TextView details = rootView.findViewById(id);
      if (details == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = rootView.findViewById(id);
      if (icon == null) {
        break missingId;
      }

      id = 2131362961;
      View view = rootView.findViewById(id);
      if (view == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      id = 2131363237;
      TextView value = rootView.findViewById(id);
      if (value == null) {
        break missingId;
      }

      return new DebugTileRowBinding((RelativeLayout) rootView, details, icon, view, title,
          value);
    }
    // getResourceName gives the id's full name in package:type/entry form, so the message says
    // which child of the layout is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
