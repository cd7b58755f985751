/*
 * Declares a memberless final class whose private constructor blocks instantiation from outside.
 */
package com.selviren.mobile.sdk.core.communication.g;

public final class i {
    private i() {}
}
