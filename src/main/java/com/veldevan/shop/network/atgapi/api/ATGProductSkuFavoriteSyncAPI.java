/*
 * Declares an empty public class with no fields or methods.
 */
package com.veldevan.shop.network.atgapi.api;

public class ATGProductSkuFavoriteSyncAPI {
}
