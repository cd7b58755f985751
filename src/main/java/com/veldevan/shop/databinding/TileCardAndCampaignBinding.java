/*
 * Binds an already inflated CardView layout by checking required child views by id in a fixed
 * order inside a labeled block, then exposing them as final fields. A null lookup breaks out with
 * id still holding the failing resource id, which getResourceName turns into the
 * NullPointerException message. The root is cast to CardView partway through the lookups and again
 * at construction.
 */
package com.veldevan.shop.databinding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.google.android.exoplayer2.ui.PlayerView;
import com.veldevan.shop.R;
import com.veldevan.shop.ui.view.FixedRatioImageView;

public final class TileCardAndCampaignBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * Found by R.id.actionButton, not by an id named after the field.
   */
  @NonNull
  public final TextView captionText;

  @NonNull
  public final RelativeLayout actionContainer;

  @NonNull
  public final FixedRatioImageView image;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView subtitle;

  /**
   * Found by R.id.subtitleRoot.
   */
  @NonNull
  public final RelativeLayout widgetContainer;

  private TileCardAndCampaignBinding(@NonNull CardView rootView, @NonNull TextView captionText,
      @NonNull RelativeLayout actionContainer, @NonNull FixedRatioImageView image,
      @NonNull CardView layout, @NonNull PlayerView playerView, @NonNull ProgressBar progress,
      @NonNull TextView subtitle, @NonNull RelativeLayout titleRoot,
      @NonNull RelativeLayout widgetContainer) {
    this.rootView = rootView;
    this.captionText = captionText;
    this.actionContainer = actionContainer;
    this.image = image;
    this.playerView = playerView;
    this.progress = progress;
    this.subtitle = subtitle;
    this.widgetContainer = widgetContainer;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static TileCardAndCampaignBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.actionButton;
      TextView captionText = rootView.findViewById(id);
      if (captionText == null) {
        break missingId;
      }

      id = R.id.action_container;
      RelativeLayout actionContainer = rootView.findViewById(id);
      if (actionContainer == null) {
        break missingId;
      }

      id = R.id.image;
      FixedRatioImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      // This cast runs before the playerView lookup, so a root that is not a CardView throws
      // ClassCastException before the remaining five views are checked.
      CardView layout = (CardView) rootView;

      id = R.id.playerView;
      PlayerView playerView = rootView.findViewById(id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progress = rootView.findViewById(id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = rootView.findViewById(id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.titleRoot;
      RelativeLayout titleRoot = rootView.findViewById(id);
      if (titleRoot == null) {
        break missingId;
      }

      id = R.id.subtitleRoot;
      RelativeLayout widgetContainer = rootView.findViewById(id);
      if (widgetContainer == null) {
        break missingId;
      }

      // The second CardView cast here cannot fail, because the same cast already succeeded before
      // the playerView lookup.
      return new TileCardAndCampaignBinding((CardView) rootView, captionText, actionContainer,
          image, layout, playerView, progress, subtitle, titleRoot, widgetContainer);
    }
    // Example: if actionButton and action_container are found but image is not, id holds
    // R.id.image at the break, so the message ends with that resource's name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
