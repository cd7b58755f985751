/*
 * Declares a ViewBinding implementation that holds no views, and its getRoot returns null.
 */
package com.veldevan.shop.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class ProductColorItemBinding implements ViewBinding {
    @Override
    @NonNull
    public View getRoot() {
        return null;
    }
}
