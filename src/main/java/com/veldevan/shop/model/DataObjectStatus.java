/*
 * Broadcasts changes to data objects. notifyStatus wraps an object and an optional calling context
 * in a status and passes it to every listener held by one static Notifier. markChanged only
 * forwards to notifyStatus. scheduleDelete first deletes the object and then sends the same
 * notice. Listeners register and unregister through static methods, so one set of listeners is
 * shared by all callers.
 */
package com.veldevan.shop.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.Notifier;
import com.veldevan.shop.util.CallingContext;

public class DataObjectStatus {
    private CallingContext callingContext;
    private DataObject dataObject;

    public DataObjectStatus(@NonNull final DataObject dataObject, @Nullable CallingContext callingContext) {
        super();

        this.dataObject = dataObject;
        this.callingContext = callingContext;
    }

    /*--------------------------------------------------------------------------*
     * Static Methods
     *--------------------------------------------------------------------------*/

    private final static Notifier<DataObjectStatusListener> listeners = new Notifier<>();

    public static void notifyStatus(@NonNull final DataObject dataObject, @Nullable CallingContext callingContext) {
        // All listeners of this notification receive the same status instance.
        final DataObjectStatus status = new DataObjectStatus(dataObject, callingContext);

        listeners.notifyTargets(new Notifier.NotificationRunnable() {
            @Override
            public void onNotify(@NonNull Object listener) {
                ((DataObjectStatusListener) listener).onStatusChanged(status);
            }
        });
    }

    public static void markChanged(@NonNull final DataObject dataObject, @Nullable CallingContext callingContext) {
        notifyStatus(dataObject, callingContext);
    }

    /*--------------------------------------------------------------------------*
     * Listeners
     *--------------------------------------------------------------------------*/
    public interface DataObjectStatusListener {

        void onStatusChanged(@NonNull DataObjectStatus dataObjectStatus);

    }

    /** Deletes the object locally and tells the listeners. */
    public static void scheduleDelete(@NonNull final DataObject dataObject, @Nullable CallingContext callingContext) {
        // Deletion runs before the notice, so listeners get the object after it has been deleted.
        dataObject.delete();
        notifyStatus(dataObject, callingContext);
    }

    public static void addListener(@NonNull final DataObjectStatusListener listener) {
        listeners.register(listener);
    }

    public static void removeListener(@NonNull final DataObjectStatusListener listener) {
        listeners.unregister(listener);
    }

    @Nullable
    public CallingContext getContext() {
        return callingContext;
    }

    @NonNull
    public DataObject getDataObject() {
        return dataObject;
    }
}
