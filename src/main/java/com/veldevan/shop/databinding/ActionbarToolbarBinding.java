/*
 * Satisfies the ViewBinding interface through a single getRoot method, which returns null.
 */
package com.veldevan.shop.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class ActionbarToolbarBinding implements ViewBinding {
  @NonNull
  @Override
  public View getRoot() {
    return null;
  }
}
