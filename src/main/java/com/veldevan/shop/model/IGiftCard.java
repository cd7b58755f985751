/*
 * Gift card contract exposing a nullable code and a nullable balance, with the balance given as a
 * string.
 */
package com.veldevan.shop.model;

import androidx.annotation.Nullable;

public interface IGiftCard {
    @Nullable
    public String getCode();

    @Nullable
    String getBalance();
}
