/*
 * A ViewBinding with no fields or bind step; getRoot returns null.
 */
package com.veldevan.shop.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class DebugColorBinding implements ViewBinding {
  @NonNull
  @Override
  public View getRoot() {
    return null;
  }
}
