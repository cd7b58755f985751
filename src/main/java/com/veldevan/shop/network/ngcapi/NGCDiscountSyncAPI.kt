/*
 * Holds only an empty companion object, open to extension functions.
 */
package com.veldevan.shop.network.ngcapi

class NGCDiscountSyncAPI {
    companion object
}
