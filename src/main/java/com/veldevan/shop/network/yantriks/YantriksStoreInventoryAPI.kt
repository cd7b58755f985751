/*
 * Holds the path prefix that YantriksAuthority extends into store inventory search URLs.
 */
package com.veldevan.shop.network.yantriks

class YantriksStoreInventoryAPI {

    class EndPoint {
        companion object {
            const val STORE_INVENTORY = "eis-supply/inventory-services/search/"
        }
    }

    companion object
}
