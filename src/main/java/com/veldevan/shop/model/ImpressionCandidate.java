/*
 * Mutable holder for one impression check: a nullable uid, a visibility flag and an optional
 * timestamp.
 */
package com.veldevan.shop.model;

import androidx.annotation.Nullable;

public class ImpressionCandidate {
    @Nullable
    public String uid;

    public boolean visible;

    @Nullable
    public Long timestamp;
}
