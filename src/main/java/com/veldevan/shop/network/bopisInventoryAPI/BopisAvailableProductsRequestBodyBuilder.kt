/*
 * Builds the JSON body for the availableproducts request. The root holds Country and
 * InsideBopisFence and a Node array with one entry per store, and each node holds a SKU array with
 * one entry per SKU. The nested wrapper objects are built once in the constructors. Each toJson
 * call then builds new JSONObjects from them, so calling it twice gives two separate but equal
 * trees.
 */
package com.veldevan.shop.network.bopisInventoryAPI

import com.veldevan.shop.model.Region
import com.veldevan.shop.model.Sku
import com.veldevan.shop.model.Store
import org.json.JSONArray
import org.json.JSONObject

class BopisAvailableProductsRequestBodyBuilder(stores: List<Store>, skus: List<Sku>, region: Region) {
    private val storeList = StoreList(stores, skus, region.countryCode)

    fun toJson(): JSONObject {
        return storeList.toJson()
    }

    class StoreList(stores: List<Store>, skus: List<Sku>, private val country: String){
        private val insideBopisFence = "Y"
        /**
         * Every store gets the full skus list, so the body holds stores times skus SKU entries:
         * for example, 2 stores and 3 skus give 6.
         */
        private val nodes: List<BopisStore> = stores.map { store ->
            BopisStore(store, skus)
        }

        fun toJson(): JSONObject {
            val json = JSONObject()
            json.put("Country", country)
            json.put("InsideBopisFence", insideBopisFence)
            val jsonAray = JSONArray()
            for (node in nodes){
                jsonAray.put(node.toJson())
            }
            json.put(BopisAvailableProductsAPI.Field.NodeList, jsonAray)
            return json
        }
    }

    class BopisStore(store: Store, skus: List<Sku>){

        private val nodeId = store.uid
        private val skus: List<BopisSku> = skus.map { BopisSku(it) }

        fun toJson(): JSONObject {
            val json = JSONObject()
            json.put(BopisAvailableProductsAPI.Field.NodeId, nodeId)
            val jsonArray = JSONArray()
            for (bopisSku in skus){
                jsonArray.put(bopisSku.toJson())
            }
            json.put(BopisAvailableProductsAPI.Field.SKUList, jsonArray)
            return json
        }
    }

    class BopisSku(sku: Sku) {
        private val skuId =sku.uid
        private val inventoryOrganizationCode = "LULU_ECOMM"

        fun toJson():JSONObject{
            val json = JSONObject()
            json.put(BopisAvailableProductsAPI.Field.SkuId, skuId)
            json.put("InventoryOrganizationCode", inventoryOrganizationCode)
            // With org.json, putting a null value removes the key, so Availability and
            // BOPISAvailability do not appear in the serialized entry.
            json.put(BopisAvailableProductsAPI.Field.Availability, null)
            json.put(BopisAvailableProductsAPI.Field.BOPISAvailability, null)
            return json
        }

    }
}
