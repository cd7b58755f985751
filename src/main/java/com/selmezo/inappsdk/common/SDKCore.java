/*
 * Holds one process-wide weak reference to an Android Context, which SDKUtils reads to reach the
 * app's assets.
 */
package com.selmezo.inappsdk.common;

import android.content.Context;

import java.lang.ref.WeakReference;

final public class SDKCore {

    /**
     * Stays null until setContextRef runs, so callers that dereference it must run after that.
     */
    private static WeakReference<Context> contextRef;

    public static WeakReference<Context> getContextRef() {
        return contextRef;
    }

    public static void setContextRef(WeakReference<Context> contextRef) {
        SDKCore.contextRef = contextRef;
    }
}
