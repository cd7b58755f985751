/*
 * Holds one shared instance in a field; the private constructor stops any other instantiation.
 */
package com.selviren.mobile.sdk.a.p;

public final class c {
    public static final c a = new c();

    private c() {}
}
