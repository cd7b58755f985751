/*
 * Two-value gender enum whose constants each carry a string resource id for a display label; parse
 * maps text to a constant by comparing it with the constant names.
 */
package com.veldevan.shop.model;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.veldevan.shop.R;

public enum Gender {
    FEMALE(R.string.gender_female),
    MALE(R.string.gender_male);

    private int mDisplayResId;

    Gender(@StringRes int displayResId) {
        mDisplayResId = displayResId;
    }

    @Nullable
    public static Gender parse(@Nullable String value) {
        if(FEMALE.toString().equalsIgnoreCase(value)) {
            return FEMALE;
        }

        if(MALE.toString().equalsIgnoreCase(value)) {
            return MALE;
        }

        return null;
    }
}
