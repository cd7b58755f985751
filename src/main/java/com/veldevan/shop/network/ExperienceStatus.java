/*
 * Keeps one static Notifier for the whole class, so any code can register or unregister
 * ExperienceStatusListener instances; addListener and removeListener only manage registration and
 * send no notification.
 */
package com.veldevan.shop.network;

import androidx.annotation.NonNull;

import com.veldevan.kernel.Notifier;

/**
 * Experience status.
 */
public class ExperienceStatus {
    /** Experience status listener. **/
    public interface ExperienceStatusListener {
        void onStatusChanged(@NonNull ExperienceStatus status);
    }

    private static final Notifier<ExperienceStatusListener> listeners = new Notifier<>();

    public static void addListener(@NonNull ExperienceStatusListener listener) {
        listeners.register(listener);
    }

    public static void removeListener(@NonNull ExperienceStatusListener listener) {
        listeners.unregister(listener);
    }
}
