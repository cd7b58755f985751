/*
 * Wraps an already inflated view that holds an image and an ExoPlayer PlayerView, looked up by id
 * and kept in public final fields. bind is the only factory. It checks the image before the player
 * and throws a NullPointerException naming the first missing id, so callers get either a fully
 * filled binding or an exception.
 */
package com.veldevan.shop.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.google.android.exoplayer2.ui.PlayerView;
import com.veldevan.shop.R;

public final class TileVideoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView image;

  @NonNull
  public final PlayerView player;

  private TileVideoBinding(@NonNull RelativeLayout rootView, @NonNull ImageView image,
      @NonNull PlayerView player) {
    this.rootView = rootView;
    this.image = image;
    this.player = player;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static TileVideoBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.image;
      ImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      id = 2131362797;
      PlayerView player = rootView.findViewById(id);
      if (player == null) {
        break missingId;
      }

      // The cast requires the view passed to bind to be a RelativeLayout; otherwise a
      // ClassCastException is thrown.
      return new TileVideoBinding((RelativeLayout) rootView, image, player);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
