/*
 * A package-private notification runnable that casts each target it is handed to
 * ExperienceStatusListener and calls its onStatusChanged.
 */
package com.veldevan.shop.network;

import androidx.annotation.NonNull;

import com.veldevan.kernel.Notifier;

class ExperienceStatusNotification extends Notifier.NotificationRunnable {
    @Override
    public void onNotify(@NonNull Object listenerObj) {
        ((ExperienceStatus.ExperienceStatusListener)listenerObj).onStatusChanged(null);
    }
}
