/*
 * Declares an empty final class that has no members and cannot be subclassed.
 */
package com.selviren.mobile.sdk.a.p;

public final class k {}
