/*
 * Declares empty companions on the class and its nested ErrorCode type.
 */
package com.veldevan.shop.network.ngcapi

class NGCShoppingBagSyncAPI {
    class ErrorCode {
        companion object
    }

    companion object
}
