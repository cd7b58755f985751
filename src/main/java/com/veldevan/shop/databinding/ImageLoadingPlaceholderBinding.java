/*
 * Declares a view binding with no fields or factory methods; its getRoot returns null.
 */
package com.veldevan.shop.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class ImageLoadingPlaceholderBinding implements ViewBinding {
  @NonNull
  @Override
  public View getRoot() {
    return null;
  }
}
