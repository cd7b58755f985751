/*
 * Empty holder classes whose companion objects have no members.
 */
package com.veldevan.shop.network.bopisInventoryAPI

class BopisProductAvailabilityAPI {
    companion object

    class Field {
        companion object
    }
}
