/*
 * Holds JSON field names and expected values used when parsing Yantriks inventory responses, such
 * as the store location type and the on-hand supply type.
 */
package com.veldevan.shop.network.yantriks

class YantriksAPI {

    class Field {
        companion object {
            const val LOCATION_ID = "locationId"
            const val LOCATION_TYPE = "locationType"
            const val QUANTITY = "quantity"
            const val SUPPLY_TYPE = "supplyType"
        }
    }

    class Value {
        companion object {
            const val LOCATION_TYPE_STORE = "STORE"
            const val SUPPLY_TYPE_ONHAND = "Onhand"
        }
    }
}
