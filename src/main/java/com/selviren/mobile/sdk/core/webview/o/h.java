/*
 * Declares a memberless final class whose private constructor blocks instantiation from outside.
 */
package com.selviren.mobile.sdk.core.webview.o;

public final class h {
    private h() {}
}
