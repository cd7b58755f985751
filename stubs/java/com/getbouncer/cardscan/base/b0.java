package com.getbouncer.cardscan.base;

import android.content.Context;

/**
 * Stand-in for the card scanning library's scanner set-up (the library is not served; its
 * published build names this class b0). There is no recognition model to warm up here.
 */
public final class b0 {

    private static boolean warmedUp;

    private b0() {
    }

    /**
     * C only sets a private flag and returns at once; it loads nothing.
     */
    public static void C(Context context) {
        warmedUp = true;
    }
}
