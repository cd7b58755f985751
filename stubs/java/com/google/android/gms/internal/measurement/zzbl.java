// Stand-in for a kind of play-services-measurement's internal list operations (obfuscated name;
// no package here serves it): only its name is read.
package com.google.android.gms.internal.measurement;

public final class zzbl {
    private final String name;

    public zzbl(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
