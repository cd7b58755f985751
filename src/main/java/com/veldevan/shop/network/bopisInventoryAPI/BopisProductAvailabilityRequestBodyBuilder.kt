/*
 * Builds the JSON body for the productavailability request, nested the other way round from the
 * available-products body. The root holds Country and InsideBopisFence and a SKU array with one
 * entry per SKU, and each SKU holds a Node array with one entry per store. The wrappers are
 * created in the constructors, and each toJson call builds new JSON objects from them.
 */
package com.veldevan.shop.network.bopisInventoryAPI

import com.veldevan.shop.model.Region
import com.veldevan.shop.model.Sku
import com.veldevan.shop.model.Store
import org.json.JSONArray
import org.json.JSONObject

class BopisProductAvailabilityRequestBodyBuilder(skus: List<Sku>, stores: List<Store>, region: Region) {
    private val skuList = SkuList(skus, stores, region.countryCode)

    fun toJson(): JSONObject {
        return skuList.toJson()
    }

    class SkuList(skus: List<Sku>, stores: List<Store>, private val country: String){
        private val inventoryFence = "Y"
        /**
         * Each SKU receives the whole stores list, so 3 skus and 2 stores give 6 Node entries in
         * total. An empty skus list yields an empty SKU array.
         */
        private val skus: List<BopisSku> = skus.map { BopisSku(it, stores) }

        fun toJson(): JSONObject {
            val json = JSONObject()

            json.put("Country", country)
            json.put("InsideBopisFence", inventoryFence)

            val jsonArray = JSONArray()
            skus.forEach {
                jsonArray.put(it.toJson())
            }
            json.put("SKU", jsonArray)
            return json
        }

    }

    class BopisSku(sku: Sku, stores: List<Store>) {
        private val skuId = sku.uid
        private val inventoryOrganizationCode = "LULU_ECOMM"
        private val stores: List<BopisStore> = stores.map { BopisStore(it) }


        fun toJson(): JSONObject {
            val json = JSONObject()

            json.put("SKUID", skuId)
            json.put("InventoryOrganizationCode", inventoryOrganizationCode)

            val storeArray = JSONArray()
            stores.forEach {
                storeArray.put(it.toJson())
            }
            json.put("Node", storeArray)
            return json
        }

    }

    class BopisStore(store: Store) {
        private val nodeId = store.uid

        fun toJson(): JSONObject {
            val json = JSONObject()

            json.put("NodeID", nodeId)
            // Putting null removes the key in org.json, so each serialized node carries only
            // NodeID.
            json.put("Availability", null)
            json.put("BOPISAvailability", null)

            return json
        }
    }
}
