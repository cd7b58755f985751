/*
 * Holds the JSON key names that the availableproducts request builder and the response parsing in
 * BopisInventoryAuthority both use.
 */
package com.veldevan.shop.network.bopisInventoryAPI

class BopisAvailableProductsAPI {
    companion object

    class Field {
        companion object {
            const val SkuId = "SKUID"
            const val NodeId = "NodeID"
            const val BOPISAvailability = "BOPISAvailability"
            const val Availability = "Availability"

            const val NodeList = "Node"
            const val SKUList = "SKU"
        }
    }
}
