/*
 * Broadcasts model context events, such as a logout context change or a region load, to registered
 * listeners. Listeners live in one static Notifier shared by the whole process. notifyStatus wraps
 * the status type in a new ModelContextStatus and hands that one instance to each registered
 * target. Each target reads the type through getStatus.
 */
package com.veldevan.shop.model;

import androidx.annotation.NonNull;

import com.veldevan.kernel.Notifier;

public class ModelContextStatus {
    public interface ModelContextStatusListener {
        void onStatusChanged(@NonNull ModelContextStatus status);
    }

    /**
     * Static, so every add, remove and notify call goes through this single registry.
     */
    private static final Notifier<ModelContextStatusListener> listeners = new Notifier<>();

    public enum StatusType {
        LOGOUT_MODEL_CONTEXT_CHANGE("logout_model_context_changed"),
        REGION_LOADED("region_loaded");

        private String mValue;
        StatusType(@NonNull String value) {
            mValue = value;
        }
    }

    /**
     * Private, so instances are made only inside notifyStatus.
     */
    private ModelContextStatus(@NonNull StatusType status) {
        this.status = status;
    }

    public static void notifyStatus(@NonNull StatusType status) {
        final ModelContextStatus _modelContextStatus = new ModelContextStatus(status);

        // Every target is cast to ModelContextStatusListener, so only objects registered through
        // addListener should be in this notifier.
        listeners.notifyTargets(new Notifier.NotificationRunnable() {
            @Override
            public void onNotify(@NonNull Object target) {
                ((ModelContextStatusListener) target).onStatusChanged(_modelContextStatus);
            }
        });
    }

    public static void addListener(@NonNull ModelContextStatusListener listener) {
        listeners.register(listener);
    }

    public static void removeListener(@NonNull ModelContextStatusListener listener) {
        listeners.unregister(listener);
    }

    @NonNull
    public StatusType getStatus() {
        return status;
    }

    private StatusType status;
}
