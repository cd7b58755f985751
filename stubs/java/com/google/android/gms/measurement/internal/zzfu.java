// Stand-in for the host of Google Analytics for Firebase's measurement service (an internal,
// obfuscated class of play-services-measurement, which no package here serves): only its logger,
// whose warning (zzb), error (zze) and info (zzk) levels write to the Android log.
package com.google.android.gms.measurement.internal;

import android.util.Log;

public class zzfu {
    private static final String TAG = "FA";

    private final Logger logger = new Logger();

    public Logger zzau() {
        return logger;
    }

    public static class Logger {
        public Level zzb() {
            return new Level(Log.WARN);
        }

        public Level zze() {
            return new Level(Log.ERROR);
        }

        public Level zzk() {
            return new Level(Log.INFO);
        }
    }

    public static class Level {
        private final int priority;

        Level(int priority) {
            this.priority = priority;
        }

        public void zza(String message) {
            Log.println(priority, TAG, message);
        }
    }
}
