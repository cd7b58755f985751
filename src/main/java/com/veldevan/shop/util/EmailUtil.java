package com.veldevan.shop.util;

/**
 * Declares no fields or methods, so it offers nothing to call.
 */
public class EmailUtil {

}
