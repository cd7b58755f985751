// Stand-in for Firebase Crashlytics (crash reporting): logs what it is given; reports nothing.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "recorded", throwable);
    }

    public void setUserId(String id) {
        Log.d(TAG, "user id " + id);
    }

    /**
     * Keeps no keys, so the library's limits on key count and value length do not apply.
     */
    public void setCustomKey(String key, String value) {
        Log.d(TAG, key + " = " + value);
    }

    public void setCustomKey(String key, boolean value) {
        Log.d(TAG, key + " = " + value);
    }

    public void setCustomKeys(CustomKeysAndValues keysAndValues) {
        Log.d(TAG, String.valueOf(keysAndValues.keysAndValues));
    }
}
