package com.veldevan.shop.network.storeinventoryapi

import com.veldevan.kernel.AppError
import com.veldevan.kernel.HttpRequest
import com.veldevan.kernel.JsonUtil
import com.veldevan.kernel.Logger
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DataObjectStatus
import com.veldevan.shop.model.Sku
import com.veldevan.shop.model.SkuStoreInventory
import com.veldevan.shop.model.Store
import com.veldevan.shop.model.addToList
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.util.HmacSigner
import java.net.HttpURLConnection
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Executes the StoreInventoryAPI.
 */
object StoreInventoryAPI {

    /**
     * Used to parse the timestamp from the API response. It parses a date
     * of the format yyyy-MM-dd'T'HH:mm:ss.SSS'Z' for the UTC time zone.
     */
    private var dateFormat: SimpleDateFormat? = null

    /**
     * Executes the API request.
     *
     * @param action The action being executed.
     */
    @JvmStatic
    fun execute(action: AuthAction) {
        // Fails fast unless the action is routed through StoreInventoryAuthority, because the URL
        // and headers below come from that authority.
        val authority = action.authority as? StoreInventoryAuthority
            ?: return action.failWithError(AppError(action.errorMessage, "wrong_authority"))

        // The request is keyed by the sku uid, so only Sku data objects can be served.
        val sku = action.dataObject as? Sku
            ?: return action.failWithError(AppError(action.errorMessage, "wrong_type", "Sku type required for $action", true))

        // This path is relative and buildApiUrl prefixes it with the configured base path. For a
        // sku uid of 123 it becomes "v1/Stores/Inventory?origin=shopapp&skuId=123".
        val pathAndQuery = "v1/Stores/Inventory?origin=shopapp&skuId=${sku.uid}"

        val url = authority.buildApiUrl(pathAndQuery)
        if (url == null) {
            action.failWithError(AppError(action.errorMessage, "invalid_url", pathAndQuery, true))
            return
        }

        val request = HttpRequest(url)
        authority.addHeaders(request, action)

        // When signing returns false, nothing is sent and this method neither fails nor succeeds
        // the action.
        if (HmacSigner.signRequest(action, request, Config.instance.storeInventoryApiKey, false)) {
            request.send()

            // Any other code, including other 2xx codes, goes to the authority's
            // unexpected-response handling.
            if (request.responseCode == HttpURLConnection.HTTP_OK) {
                val root: JSONObject? = JsonUtil.parseJSONObject(request.responseString)
                if (root == null) {
                    action.failWithError(AppError(action.errorMessage, null, "cant_parse_json_response", "Failed to produce Json Object", request))
                    return
                }

                // We need to parse properties from the 'status' object inside the root
                val statusObj = JsonUtil.getJSONObject(root, "status")

                // The code in the 'status' object is what will tell us if the API call succeeded
                val statusCode = JsonUtil.getString(statusObj, "code")
                // Only the exact string "OK" counts as success. A missing status object or missing
                // code is treated as an API failure.
                if (statusObj != null && statusCode != null && statusCode == "OK") {
                    // Ensure the timestamp is present
                    val timestampStr = JsonUtil.getString(root, "InventoryTimestamp")

                    // Try to parse into a date object
                    var timestampDate: Date? = null
                    try {
                        // The formatter is built once and then reused for later calls. The 'Z' is
                        // matched literally, so the zone comes from the UTC setting and not from
                        // the string.
                        dateFormat = dateFormat ?: SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()).apply {
                            timeZone = TimeZone.getTimeZone("UTC")
                        }
                        // A missing timestamp string leaves timestampDate null, and the check
                        // below rejects it.
                        timestampDate = timestampStr?.let { dateFormat?.parse(it) }
                    } catch (e: ParseException) {
                        // Runs only if the string cannot be parsed into the timestamp date object
                        Logger.e("StoreInventoryAPI", "Failed to parse date.", e)
                    }

                    // Sanity check: The timestamp needs to not be null, and be parsed into a valid date object
                    if (timestampStr == null || timestampDate == null) {
                        action.failWithError(AppError(authority.getErrorMessage(action), null, "missing_timestamp", "Timestamp not found or in incorrect format", request))
                        return
                    }

                    // A sku with no recorded timestamp compares as the epoch, so its first
                    // response always applies.
                    val lastUpdatedAt = sku.getLatestInventoryTimestamp() ?: Date(0)
                    // A response that is not newer than the sku's stored timestamp writes nothing,
                    // but the action still succeeds.
                    if (lastUpdatedAt < timestampDate) {
                        // Remove this sku's store inventory that is older than the timestamp.
                        val skuStoreInventory = SkuStoreInventory(sku)
                        // Rows older than the response timestamp are deleted first, so stores
                        // missing from this response lose their old inventory.
                        val whereClause = StringBuilder("WHERE timestamp < ?")
                        val whereParams = ArrayList<Any?>()
                        whereParams.addToList(timestampDate)
                        val skuUid = sku.uid
                        if (skuUid != null) {
                            // The sku filter is added only when the sku has a uid.
                            whereClause.append(if (whereClause.length > 0) " AND" else " WHERE")
                            whereClause.append(" sku_uid = ?")
                            whereParams.add(skuUid)
                        }
                        val sql = "DELETE FROM main.sku_store_inventory $whereClause"
                        // If there is no model context or database, the delete is skipped without
                        // an error.
                        skuStoreInventory.context?.getDatabaseFor(skuStoreInventory)?.execute(sql, whereParams)

                        var didUpdateAnyInventory = false
                        // Update the actual store inventory for any store matching a sku
                        val inventories: JSONArray? = JsonUtil.getJSONArray(root, "stores")
                        if (inventories != null) {
                            for (i in 0 until inventories.length()) {
                                val inventory = JsonUtil.getJSONObjectAt(inventories, i)

                                // Parse store, inventory and quantity information
                                val storeId = JsonUtil.getString(inventory, "storeId")
                                val inventoryArray = JsonUtil.getJSONArray(inventory, "inventory")
                                // Only the first entry of each store's inventory array is read.
                                val quantity = JsonUtil.getInteger(JsonUtil.getJSONObjectAt(inventoryArray, 0), "quantity")

                                // A malformed store entry is logged and skipped, and the remaining
                                // stores are still applied.
                                if (storeId == null || inventoryArray == null || quantity == null) {
                                    Logger.e("StoreInventoryAPI", "storeId, inventory or quantity is missing or has a wrong format in the inventory API response")
                                    continue
                                }

                                // Get the matching store record
                                val store = Store(sku).getRelated(storeId) as Store
                                // Reuses the existing row for this sku and store, or creates one
                                // if none exists.
                                val storeInventory = SkuStoreInventory(sku).getBySkuAndStore(sku, store)

                                // Update the quantity
                                storeInventory.updateQuantity(quantity, timestampDate, action.callingContext, true)

                                didUpdateAnyInventory = true
                            }
                        }
                        // Listeners are notified only when at least one store row was written.
                        if (didUpdateAnyInventory) {
                            DataObjectStatus.notifyStatus(sku, null)
                        }
                    }

                    // This is also reached when the response was older than the stored data.
                    action.succeed()
                } else {
                    // API did not return 'OK' code in 'status' object
                    action.failWithError(AppError(authority.getErrorMessage(action), "api_returned_failure", request))
                }
            } else {
                authority.handleUnexpectedResponse(action, request)
            }
        }
    }
}
