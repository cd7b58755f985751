// Stand-in for play-services-measurement's internal argument checks (obfuscated name; no package
// here serves it): zza checks that a list holds at least the given number of values.
package com.google.android.gms.internal.measurement;

import java.util.List;

public final class zzh {
    private zzh() {
    }

    public static void zza(String name, int count, List<?> values) {
        if (values.size() < count) {
            throw new IllegalArgumentException(name + " operation requires at least " + count + " parameters found " + values.size());
        }
    }
}
