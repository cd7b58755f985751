package com.veldevan.kernel;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.veldevan.shop.service.ProfilerService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A class that holds weak references to those who register for notifications, so that they
 * can still be garbage-collected. Entries in the list whose objects have been collected are
 * purged whenever the list is traversed.
 */
public class Notifier<T>
{

    /**
     * A runnable that is run with the 'value' of a weak reference, possibly posted on a handler.
     */
    public abstract static class NotificationRunnable
    {
        /**
         * The method that will be executed for each registered target.
         */
        public abstract void onNotify(@NonNull Object value);

    }


    /**
     * A Notifier-specific class used as elements of the target list. Associates weakly
     * referenced target objects with handlers that can be used to post messages to those objects.
     */
    private class Target
    {

        /**
         * A weak-reference to the target that wants notifications.
         */
        private final  WeakReference<T> ref;

        /**
         * Delivers messages to the target; null if the target is notified directly.
         */
        private final Handler handler;

        /**
         * Construct a target object.
         *
         * @param   target           the object that will receive notifications
         */
        Target(@NonNull T target)
        {
            // Wrap the target in a weak reference.
            ref = new WeakReference<>(target);

            // If we're on the main thread and not in debug mode,
            // create a Handler on which notifications are posted.

            if (Looper.getMainLooper().getThread() == Thread.currentThread()
                    && !KernelSingletons.getEnvironment().isDebug()) {
                // new Handler() binds to the current thread's looper, here the main one.
                // Notifications to this target are then posted and run after notifyTargets
                // returns. In debug builds, or when registered off the main thread, onNotify runs
                // synchronously.
                handler = new Handler();
            }
            else {
                handler = null;
            }
        }
    }

    /**
     * All reads and writes go through synchronized (targets).
     */
    private final ArrayList<Target> targets;  // accessed from arbitrary threads


    /**
     * Constructs a Notifier.
     *
     */
    public Notifier() {
        targets = new ArrayList<>();
    }


    /**
     * Returns the number of targets.
     *
     * @return number of targets
     */
    public int countTargets() {
        int targetCount;

        synchronized (targets) {
            // Traverse the list backwards in case we need to remove
            // elements.  Some targets may be dead (because they're
            // weakly-referenced objects that have been collected).
            for (int i = targets.size(); i > 0; --i) {
                // Get the target.
                Target target = targets.get(i - 1);

                // If the weak reference's object is dead,
                // remove this target.
                if (target.ref.get() == null) {
                    // Walking backwards means a removal shifts only entries that were already
                    // visited.
                    targets.remove(i - 1);
                }
            }

            // The count is taken after dead entries are purged, so it only counts live targets.
            targetCount = targets.size();
        }

        return targetCount;
    }


    /**
     * Notifies everybody who has registered for the purpose.
     *
     * @param runnable  a command to notify the receiving Target
     */
    public void notifyTargets(
            @NonNull NotificationRunnable runnable)
    {
        ProfilerService.mark();
        synchronized (targets) {
            // Traverse the list backwards in case we need to remove
            // elements.  Some targets may be dead (because they're
            // weakly-referenced objects that have been collected).
            for (int i = targets.size(); i > 0; --i) {
                // Get the target.
                Target target = targets.get(i - 1);

                // If the weak reference's object is dead,
                // remove this target.
                // Otherwise, if the target has a handler, post the notification on it.
                // Otherwise, notify the target directly.

                Object value = target.ref.get();

                if (value == null) {
                    // Removing here is safe for the loop, since only entries already visited
                    // shift.
                    targets.remove(i - 1);
                }
                else if (target.handler != null) {
                    target.handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ProfilerService.mark();
                            // The captured value is a strong reference, so the target stays
                            // reachable until this posted runnable has run.
                            runnable.onNotify(value);
                            ProfilerService.mark();
                        }
                    });
                }
                else {
                    // This runs on the calling thread with the lock held, so register and
                    // unregister from other threads wait until it returns.
                    runnable.onNotify(value);
                }
            }
        }
    }


    /**
     * Registers a target to be notified. Registering a target that is already registered
     * has no effect.
     */
    public void register(@NonNull T layer)
    {
        synchronized (targets) {
            // Traverse the list backwards in case we need to remove
            // elements.  Some targets may be dead (because they're
            // weakly-referenced objects that have been collected.
            for (int i = targets.size(); i > 0; --i) {
                // Get the target.
                Target target = targets.get(i - 1);

                Object value;

                // If the weak reference's object is dead,
                // remove this target.
                if ((value = target.ref.get()) == null) {
                    targets.remove(i - 1);
                }
                else if (value.equals(layer)) {
                    // The target already exists; just return.
                    return;
                }
            }

            // Construct a new target object and add it to our list.
            targets.add(new Target(layer));
        }
    }


    /**
     * Unregisters a target that was previously registered using {@link #register}.
     *
     * You should ensure that calls to this method are symmetrical to calls to register().
     */
    public void unregister(@NonNull T layer)
    {
        synchronized (targets) {
            // Traverse the list backwards in case we need to remove
            // elements.  Some targets may be dead (because they're
            // weakly-referenced objects that have been collected.
            for (int i = targets.size(); i > 0; --i) {
                // Get the target.
                Target target = targets.get(i - 1);

                // Are we looking at the target we're trying to remove?
                T targetLayer = target.ref.get();

                // Every equal entry is removed, and dead entries are purged in the same pass.
                if (targetLayer == null  ||  targetLayer.equals(layer)) {
                    // Yes; remove the item.  Don't just return because
                    // there may be other dead targets that were also removed.
                    targets.remove(i - 1);
                }
            }
        }
    }

}
