/*
 * Declares an empty class with no members.
 */
package com.veldevan.shop.network.atgapi.api;

public class ATGGetAuthTokenAPI {}
