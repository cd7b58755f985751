/*
 * Maps each experience constant to the string value it is stored under; fromValue does the reverse
 * lookup.
 */
package com.veldevan.shop.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum Experience {
    shopHomeTile("shop_home_experience_uid"),
    shopHomeTab("shop_home_tab");

    private String mValue;

    Experience(@NonNull String value) {
        mValue = value;
    }

    @Nullable
    public static Experience fromValue(@Nullable String value) {
        // Searches all constants in turn. Null or an unknown string yields null, because equals on
        // a stored value is false for both. Example: "shop_home_tab" gives shopHomeTab.
        for (Experience experience : Experience.values()) {
            if (experience.mValue.equals(value)) {
                return experience;
            }
        }
        return null;
    }

    public String getValue() {
        return mValue;
    }
}
