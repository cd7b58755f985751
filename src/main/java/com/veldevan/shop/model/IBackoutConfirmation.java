/*
 * Callback contract that reports whether leaving needs confirmation and receives the action to run
 * once backing out is confirmed.
 */
package com.veldevan.shop.model;

public interface IBackoutConfirmation {
    boolean shouldBackout();

    void onBackout(Runnable onBackoutConfirmed);
}
