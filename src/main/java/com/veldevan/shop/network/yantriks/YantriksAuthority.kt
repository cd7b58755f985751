/*
 * Runs Yantriks EIS store inventory for one SKU: it fetches per-location supply, writes each
 * store's on-hand quantity into SkuStoreInventory records, and zeroes records for stores the
 * response leaves out. The other overrides set per-type throttling, report which action types are
 * ignored, add JSON and API-key headers, and build action keys from the type and data-object uids.
 * Queueing any action other than EstimatedDeliveryDate also requeues an EstimatedDeliveryDate
 * action for the same data object. shouldIgnore reports store inventory as ignored while the EIS
 * store inventory flag is on, the reverse of StoreInventoryAuthority.
 */
package com.veldevan.shop.network.yantriks

import com.veldevan.kernel.AppError
import com.veldevan.kernel.HttpRequest
import com.veldevan.kernel.HttpUtil
import com.veldevan.kernel.JsonUtil
import com.veldevan.kernel.Logger
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.Sku
import com.veldevan.shop.model.SkuStoreInventory
import com.veldevan.shop.model.Store
import com.veldevan.shop.model.findByUid
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.AuthAction.AuthActionType
import com.veldevan.shop.network.Authority
import com.veldevan.shop.network.atgapi.action.ShipInventoryAction
import com.veldevan.shop.network.atgapi.api.ATGAPI
import com.veldevan.shop.util.joinToString
import java.net.HttpURLConnection
import java.util.Date
import org.json.JSONObject

/**
 * Authority for supporting Yantriks EIS APIs.
 */
class YantriksAuthority : Authority("YantriksAuthority") {

    /**
     * Inventory action types are throttled by the configured EIS seconds, e.g. 5 seconds gives
     * 5000 ms. Multiplying by 1000L makes the product a Long. Every other type has no throttle.
     */
    override fun getThrottleMillis(action: AuthAction): Long {
        return when (action.type) {
            AuthActionType.BopisInventory,
            AuthActionType.ProductSkuOnlineInventory,
            AuthActionType.ShipInventory,
            AuthActionType.SkuAvailability,
            AuthActionType.StoreInventory -> Config.instance.eisThrottleSeconds * 1000L
            else -> 0L
        }
    }

    /**
     * EstimatedDeliveryDate is always reported as ignored, and StoreInventory is reported as
     * ignored when the EIS store inventory flag is on.
     */
    override fun shouldIgnore(action: AuthAction): Boolean = when (action.type) {
        AuthActionType.BopisInventory -> false
        AuthActionType.EstimatedDeliveryDate -> true
        AuthActionType.ProductSkuOnlineInventory,
        AuthActionType.ShipInventory,
        AuthActionType.SkuAvailability -> false
        AuthActionType.StoreInventory -> Config.instance.isEisStoreInventoryEnabled
        else -> false
    }

    override fun performAction(action: AuthAction) {
        when (action.type) {
            AuthActionType.StoreInventory -> {
                val authority = action.authority as? YantriksAuthority
                if (authority == null) {
                    action.failWithError(AppError(action.errorMessage, "error.app.yantriks", "wrong_authority"))
                    return
                }
                val sku = action.dataObject as? Sku
                if (sku == null) {
                    action.failWithError(AppError(action.errorMessage, "error.app.yantriks", "wrong_type",
                            "Sku type required for ${action.type.actionName}", true))
                    return
                }
                val skuUid = sku.uid
                // For organization code ORG and SKU uid 123 the path is
                // eis-supply/inventory-services/search/ORG/123/EACH/.
                val url = authority.buildApiUrl(YantriksStoreInventoryAPI.EndPoint.STORE_INVENTORY +
                        "${Config.instance.inventoryOrganizationCode}/$skuUid/EACH/")
                if (url == null) {
                    action.failWithError(AppError(action.errorMessage, "error.app.yantriks", "invalid_url"))
                    return
                }

                // Store inventory already known for this sku, keyed by uid
                val filter = DataObjectFilter()
                filter.skuUid = sku.uid
                // Each record matched in the response is removed from this map, so whatever
                // remains afterwards belongs to stores the response did not list.
                val existingInventory = SkuStoreInventory(sku).queryMap<SkuStoreInventory>(filter)

                val request = HttpRequest(url)
                authority.addHeaders(request, action)
                // If adding headers has already concluded the action, no request is sent.
                if (action.isConcluded) {
                    return
                }

                // Captured once before sending, so every quantity written for this response
                // carries the same timestamp.
                val date = Date()
                request.send()
                when (request.responseCode) {
                    HttpURLConnection.HTTP_OK -> {
                        val root = ATGAPI.parseJsonObject(request, action)
                        if (root == null) {
                            action.failWithError(AppError(action.errorMessage, "error.app.yantriks", "cant_parse_json_response"))
                            return
                        }
                        val physicalInventory = JsonUtil.getJSONArray(root, "physicalInventory")
                        if (physicalInventory != null) {
                            for (i in 0 until physicalInventory.length()) {
                                val inventoryObj = JsonUtil.getJSONObjectAt(physicalInventory, i)
                                val locations = JsonUtil.getJSONArray(inventoryObj, "locations")
                                // Only entries whose location type is STORE and that carry a
                                // locations array are read; other location types are skipped.
                                if (JsonUtil.getString(inventoryObj, YantriksAPI.Field.LOCATION_TYPE) == YantriksAPI.Value.LOCATION_TYPE_STORE
                                        && locations != null) {
                                    for (j in 0 until locations.length()) {
                                        val location = JsonUtil.getJSONObjectAt(locations, j)
                                        val locationId = JsonUtil.getString(location, YantriksAPI.Field.LOCATION_ID)
                                        val store = Store(sku).findByUid(locationId)
                                        val supplyTypes = JsonUtil.getJSONArray(location, "supplyTypes")
                                        // Locations with no id, no matching local Store or no
                                        // supplyTypes are skipped, so any existing record for them
                                        // stays in the map and is zeroed below.
                                        if (locationId != null && store != null && supplyTypes != null) {
                                            // Find the first on-hand supply entry
                                            val isOnHandSupply: (JSONObject?) -> Boolean = {
                                                JsonUtil.getString(it, YantriksAPI.Field.SUPPLY_TYPE) == YantriksAPI.Value.SUPPLY_TYPE_ONHAND
                                            }
                                            var onHandSupply: JSONObject? = null
                                            for (k in 0 until supplyTypes.length()) {
                                                val supply = JsonUtil.getJSONObjectAt(supplyTypes, k)
                                                if (isOnHandSupply(supply)) {
                                                    onHandSupply = supply
                                                    break
                                                }
                                            }
                                            // A missing Onhand entry or quantity counts as 0. For
                                            // supplyTypes [{supplyType: Reserved}, {supplyType:
                                            // Onhand, quantity: 5}] the loop stops at the second
                                            // entry and writes 5.
                                            val quantity = onHandSupply?.let { JsonUtil.getInteger(it, YantriksAPI.Field.QUANTITY) } ?: 0
                                            val inventory = SkuStoreInventory(sku).getBySkuAndStore(sku, store)
                                            inventory.updateQuantity(quantity, date, action.callingContext, true)
                                            // Dropping the updated record keeps the final loop
                                            // from overwriting it with 0.
                                            existingInventory.remove(inventory.uid)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A 204 parses nothing, so every existing record stays in the map and is set
                    // to 0 below.
                    HttpURLConnection.HTTP_NO_CONTENT -> {}
                    else -> {
                        // On any other code, existing records are marked stale rather than zeroed,
                        // and the action fails before the zeroing loop runs.
                        for (inventory in existingInventory.values) {
                            inventory.markStale()
                        }
                        action.failWithError(AppError(action.errorMessage, "error.app.yantriks", "api_returned_failure", request))
                        return
                    }
                }

                // Stores not present in the response have no inventory
                for (entry in existingInventory.entries) {
                    entry.value.updateQuantity(0, date, action.callingContext, true)
                }
                action.succeed()
            }
            else -> Logger.error("Action type is not supported: ${action.type.actionName}")
        }
    }

    override fun queueAction(action: AuthAction) {
        // Refresh the estimated delivery date after any other action
        when (action.type) {
            // The empty branch keeps an EstimatedDeliveryDate action from requeueing another of
            // its own type.
            AuthActionType.EstimatedDeliveryDate -> {}
            else -> AuthAction(AuthActionType.EstimatedDeliveryDate, action.dataObject, null, null).requeue()
        }
        super.queueAction(action)
    }

    override fun addHeaders(request: HttpRequest, action: AuthAction) {
        super.addHeaders(request, action)

        // Add the accept and content-type headers
        request.setHeader("Accept", "application/json")
        request.setHeader("Content-Type", "application/json")

        // Add the api key
        when (action.type) {
            AuthActionType.EstimatedDeliveryDate -> {
                request.setHeader("x-apikey", Config.instance.estimatedDeliveryDateApiKey)
                HttpUtil.getCookie(COOKIE_KEY_CORRELATION_ID)?.let {
                    request.setHeader("x-lll-ecom-correlation-id", it)
                }
            }
            else -> {
                request.setHeader("x-apikey", Config.instance.yantriksApiKey)
            }
        }
    }

    override fun getActionKey(action: AuthAction): String {
        // The base key gets a per-type suffix, so actions of the same type for different objects
        // get distinct keys.
        var key = super.getActionKey(action)
        // Ensure key is unique based on additional properties
        key += when (action.type) {
            AuthActionType.BopisInventory -> ":${action.dataObject.uid}"
            // Sorting the uids makes the key independent of SKU order, e.g. SKUs B and A give
            // :A,B. An action that is not a ShipInventoryAction falls back to the data object uid.
            AuthActionType.ProductSkuOnlineInventory -> (action as? ShipInventoryAction)?.let { shipAction ->
                ":" + shipAction.skus.map { it.uid }.sorted().joinToString(",")
            } ?: ":${action.dataObject.uid}"
            AuthActionType.ShipInventory -> ":${action.dataObject.uid}"
            AuthActionType.SkuAvailability -> ":${action.dataObject.uid}"
            AuthActionType.StoreInventory -> ":${action.dataObject.uid}"
            else -> ""
        }

        return key
    }

    override fun getBaseUrl(): String? = Config.instance.yantriksApiPath

    companion object {
        const val COOKIE_KEY_CORRELATION_ID = "lll-ecom-correlation-id"
    }
}
