// Stand-in for an enum of play-services-measurement's internal list checks (obfuscated name; no
// package here serves it): only its constant names are read.
package com.google.android.gms.internal.measurement;

public enum zzbl {
    LIST
}
