/*
 * Extends ViewFlipper with pages that come from an inflated layout: page 0 shows an empty-state
 * message with an optional icon and action button, and page 2 shows a count. Construction inflates
 * that layout, caches its children, starts a rotation animation on the loading view and installs
 * linear fade-in and fade-out animations, so each page switch cross-fades. After construction,
 * views added through the one- or two-argument addView go into the content container rather than
 * becoming new pages. showEmptyState and showCount fill their page and then flip to it.
 */
package com.veldevan.shop.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;

import com.veldevan.shop.Controller;
import com.veldevan.shop.R;

/**
 * A ViewFlipper suitable for EmptyState fields, that supports displaying a loading indicator or
 * a {@link View View(s)}.
 */
public class EmptyStateViewFlipper extends ViewFlipper {
  /**
   * Target for children added after init; it is null until init has looked it up, which is what
   * the addView overrides test.
   */
  private ViewGroup contentContainer;
  private ImageView iconView;
  private TextView titleView;
  private TextView countView;
  private Button actionButton;

  public EmptyStateViewFlipper(Context context) {
    super(context);
    init(context);
  }

  public EmptyStateViewFlipper(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  private void init(Context context) {
    ViewFlipper.inflate(context, R.layout.empty_state_view_flipper_layout, this);
    contentContainer = findViewById(R.id.empty_state_view_flipper_content_container);
    iconView = findViewById(R.id.empty_state_view_flipper_icon_view);
    titleView = findViewById(R.id.empty_state_view_flipper_title_view);
    actionButton = findViewById(R.id.empty_state_view_flipper_action_button);
    countView = findViewById(R.id.empty_state_view_flipper_count_view);

    // Both fades use the platform medium animation time and a linear interpolator, so the in and
    // out transitions run for the same time.
    final int ANIMATION_DURATION = getResources().getInteger(android.R.integer.config_mediumAnimTime);
    Animation fadeInAnim = new AlphaAnimation(0f, 1f);
    fadeInAnim.setInterpolator(new LinearInterpolator());
    fadeInAnim.setDuration(ANIMATION_DURATION);
    setInAnimation(fadeInAnim);
    Animation fadeOutAnim = new AlphaAnimation(1f, 0f);
    fadeOutAnim.setInterpolator(new LinearInterpolator());
    fadeOutAnim.setDuration(ANIMATION_DURATION);
    setOutAnimation(fadeOutAnim);

    View loadingView = findViewById(R.id.empty_state_view_flipper_loading_view);
    // Started once here, and loaded with the Controller instance as the Context.
    Animation rotateAnimation = AnimationUtils.loadAnimation(Controller.getInstance(),
      R.anim.clockwise_rotation_anim);
    loadingView.startAnimation(rotateAnimation);
  }

  /**
   * While contentContainer is null, as during the inflation in init, children go to the flipper
   * itself and become pages; afterwards they are placed inside the content container. Other
   * addView overloads are not redirected.
   */
  @Override
  public void addView(View child) {
    if (contentContainer != null) {
      contentContainer.addView(child);
    } else {
      super.addView(child);
    }
  }

  @Override
  public void addView(View child, ViewGroup.LayoutParams params) {
    if (contentContainer != null) {
      contentContainer.addView(child, params);
    } else {
      super.addView(child, params);
    }
  }

  /**
   * The action button appears only when both a button title and a listener are given, and a null
   * title or null icon hides its view. The child index is set only when it differs, so calling
   * this again while page 0 is shown does not re-run the flip.
   */
  public void showEmptyState(@Nullable String title, @Nullable String buttonTitle,
                      @Nullable View.OnClickListener buttonListener, @Nullable Drawable iconDrawable) {
    titleView.setText(title);
    titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
    if (buttonTitle == null || buttonListener == null) {
      actionButton.setVisibility(View.GONE);
    } else {
      actionButton.setVisibility(View.VISIBLE);
      actionButton.setText(buttonTitle);
      actionButton.setOnClickListener(buttonListener);
    }
    iconView.setImageDrawable(iconDrawable);
    iconView.setVisibility(iconDrawable == null ? View.GONE : View.VISIBLE);
    if (getDisplayedChild() != 0) {
      setDisplayedChild(0);
    }
  }

  /**
   * A count of zero or below hides the count text but still flips to page 2; for example,
   * showCount(0) shows that page without a number.
   */
  public void showCount(int count) {
    if (count > 0) {
      countView.setText(count);
      countView.setVisibility(View.VISIBLE);
    } else {
      countView.setVisibility(View.GONE);
    }

    if (getDisplayedChild() != 2) {
      setDisplayedChild(2);
    }
  }
}
