/*
 * Declares an empty public utility class with no fields or methods.
 */
package com.selmezo.inappsdk.common.utils;

@SuppressWarnings("unused")
public class SDKCardUtils {
}
