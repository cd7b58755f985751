/*
 * Holds no state: the package-private constructor accepts a uid, a name and an image list and
 * keeps none of them.
 */
package com.veldevan.shop.model;

import androidx.annotation.NonNull;

import java.util.List;

public class HubCategory {
    HubCategory(@NonNull String uid, @NonNull String name, @NonNull List<String> images) {
    }
}
