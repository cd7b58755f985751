/*
 * Implements ViewBinding with no view fields or factory method; getRoot returns null.
 */
package com.veldevan.shop.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class VisualNavFragmentBinding implements ViewBinding {
    @Override
    public @NonNull
    View getRoot() {
        return null;
    }
}
