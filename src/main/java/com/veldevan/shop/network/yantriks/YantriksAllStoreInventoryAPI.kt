/*
 * Declares an endpoint holder and companion objects that define no members.
 */
package com.veldevan.shop.network.yantriks

class YantriksAllStoreInventoryAPI {

    class EndPoint {
        companion object
    }

    companion object
}
