/*
 * Sends signed POST requests for store inventory and writes the returned per-store quantities into
 * BopisSkuStoreInventory records on the action's data object. performAction accepts only
 * BopisInventory actions and picks a branch by the action's concrete class. A
 * BopisAvailableProductsAction posts to availableproducts, and a BopisProductAvailabilityAction
 * posts its skus and stores to productavailability. Each branch resolves the authority, the URL
 * and the selected region, then builds the body, signs it through addHeaders, sends it and walks
 * the nested Node and SKU arrays of a 200 response. The action then ends with succeed,
 * failWithError or handleUnexpectedResponse.
 */
package com.veldevan.shop.network.bopisInventoryAPI

import com.veldevan.kernel.AppError
import com.veldevan.kernel.HttpRequest
import com.veldevan.kernel.JsonUtil
import com.veldevan.shop.model.BopisSkuStoreInventory
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.Region
import com.veldevan.shop.model.Sku
import com.veldevan.shop.model.Store
import com.veldevan.shop.model.findByUid
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.Authority
import com.veldevan.shop.network.atgapi.api.ATGAPI
import com.veldevan.shop.util.HmacSigner
import org.json.JSONArray
import java.net.HttpURLConnection
import java.util.Date

/**
 * Handles network requests for looking up product availability within a store.
 */
class BopisInventoryAuthority : Authority("BopisInventoryAuthority") {

    /** Whether this authority should be asked to perform the specified action. */
    override fun shouldIgnore(action: AuthAction): Boolean {
        return when (action.type) {
            AuthAction.AuthActionType.BopisInventory -> true
            else -> false
        }
    }

    /** Performs an action. */
    override fun performAction(action: AuthAction) {
        // Any type other than BopisInventory falls to the outer else and fails with wrong_type.
        // Within BopisInventory, the concrete action class decides which request is built.
        when (action.type) {
            AuthAction.AuthActionType.BopisInventory -> {

                // The as? casts yield null instead of throwing. The available-products check runs
                // first, and an action of neither class reaches the inner wrong_type failure.
                val availableProductsAction = action as? BopisAvailableProductsAction
                val  productAvailabilityAction = action as? BopisProductAvailabilityAction


                if (availableProductsAction != null){
                    // The action's own authority, not this instance, supplies the URL, the headers
                    // and the handling of unexpected responses below. If the action's authority is
                    // some other Authority, the action fails with wrong_authority and nothing is
                    // sent.
                    val authority =
                        availableProductsAction.authority as? BopisInventoryAuthority
                            ?: return action.failWithError(
                                AppError(action.sessionKey, "wrong_authority")
                            )

                    // buildApiUrl receives the endpoint name. A null URL fails the action with
                    // invalid_url, passing the endpoint name and true as extra AppError arguments.
                    val url = authority.buildApiUrl("availableproducts")
                        ?: return action.failWithError(
                            AppError(action.sessionKey, "invalid_url", "availableproducts", true)
                        )

                    // The region supplies the country code that goes into the request body. With
                    // no selected region, the action fails before any request is built.
                    val region = Region(availableProductsAction.dataObject).selectedRegion
                        ?:
                        return action.failWithError(
                            AppError(action.sessionKey, "missing_region")
                        )

                    val bopisAvailableProductsBodyJson =
                        BopisAvailableProductsRequestBodyBuilder(
                            emptyList(),
                            emptyList(),
                            region).toJson().toString()
                    val bopisAvailableProductsBodyBody = bopisAvailableProductsBodyJson.toByteArray()


                    // The method and body are set before addHeaders runs, so the signing step
                    // inside addHeaders is given the finished request.
                    val request = HttpRequest(url).apply {
                        setMethod("POST")
                        body = bopisAvailableProductsBodyBody
                    }
                    authority.addHeaders(request, availableProductsAction) //signs the httprequest
                    request.send()

                    // Only HTTP 200 is parsed. Any other status, other 2xx codes included, goes to
                    // handleUnexpectedResponse on the resolved authority.
                    if (request.responseCode == HttpURLConnection.HTTP_OK){ // success
                        // A null or zero-length body fails with no_json_in_response before any
                        // parsing is attempted.
                        if (request.responseBytes == null || request.responseBytes!!.isEmpty()) {
                            return action.failWithError(
                                AppError(action.sessionKey, "no_json_in_response")
                            )
                        }
                        // When parseJsonObject returns null, the method returns here without
                        // calling succeed or failWithError itself.
                        val responseJson = ATGAPI.parseJsonObject(request, action)
                            ?: return

                        // This response nests SKU entries inside each Node entry, which is the
                        // reverse of the productavailability response below.
                        var nodeArray = JsonUtil.getJSONArray(responseJson, BopisAvailableProductsAPI.Field.NodeList)
                        if (nodeArray == null) {
                            // There was only one Node in the list and it was serialized as a single
                            // object. Convert to an array containing a single element.
                            val nodeObject = JsonUtil.getJSONObject(responseJson, BopisAvailableProductsAPI.Field.NodeList)
                            if (nodeObject == null) {
                                return action.failWithError(
                                    AppError(action.sessionKey, "missing_sku_node")
                                )
                            } else {
                                nodeArray = JSONArray()
                                nodeArray.put(nodeObject)
                            }
                        }
                        // Each Node entry must carry a NodeID string. The first entry without one
                        // stops all processing with cant_encode_object.
                        for (i in 0 until nodeArray.length()) {
                            val nodeId = JsonUtil.getJSONObjectAt(nodeArray, i)
                            val nodeID = JsonUtil.getString(nodeId, BopisAvailableProductsAPI.Field.NodeId)
                                ?: return action.failWithError(
                                    AppError(action.sessionKey, "cant_encode_object")
                                )
                            var skuArray = JsonUtil.getJSONArray(nodeId, BopisAvailableProductsAPI.Field.SKUList)
                            if (skuArray == null) {
                                // There was only one SKU in the list and it was serialized as a single
                                // object. Convert to an array containing a single element.
                                val nodeObject = JsonUtil.getJSONObject(nodeId, BopisAvailableProductsAPI.Field.SKUList)
                                if (nodeObject == null) {
                                    return action.failWithError(
                                        AppError(action.sessionKey, "missing_sku")
                                    )
                                } else {
                                    skuArray = JSONArray()
                                    skuArray.put(nodeObject)
                                }
                            }
                            // Here BOPISAvailability is read as a string and parsed further down.
                            // Both it and SKUID must be present, or processing stops with
                            // missing_bopis_availability.
                            for (j in 0 until skuArray.length()) {
                                val skuObject = JsonUtil.getJSONObjectAt(skuArray, j)
                                val skuId = JsonUtil.getString(skuObject, BopisAvailableProductsAPI.Field.SkuId)
                                val bopisQuantity = JsonUtil.getString(skuObject, BopisAvailableProductsAPI.Field.BOPISAvailability)

                                if (skuId == null || bopisQuantity == null) {
                                    return action.failWithError(
                                        AppError(action.sessionKey, "missing_bopis_availability")
                                    )
                                }

                                // Unlike the productavailability branch, both the SKU and the
                                // store must already be known by uid to the data object. An
                                // unknown id fails the action with missing_sku_uid or
                                // missing_store, and no record is created.
                                val sku = Sku(action.dataObject).findByUid(skuId)
                                    ?: return action.failWithError(
                                        AppError(action.sessionKey, "missing_sku_uid")
                                    )
                                val store = Store(action.dataObject).findByUid(nodeID)
                                    ?: return action.failWithError(
                                        AppError(action.sessionKey, "missing_store")
                                    )

                                // findOrCreate is keyed by the SKU uid and the store uid. If the
                                // response repeats a pair, it is written twice and the later
                                // quantity is applied last.
                                val storeInventory = BopisSkuStoreInventory(action.dataObject)
                                val skuStoreInventory = storeInventory.findOrCreate(sku.uid, store.uid)
                                // Quantity text that is not a plain integer becomes 0. For
                                // example, "7" gives 7, while "7.0" or "" throws
                                // NumberFormatException and stores 0. The timestamp is the current
                                // time when the entry is parsed.
                                skuStoreInventory.setQuantityAndTimestamp(
                                    try { Integer.parseInt(bopisQuantity) } catch (e: NumberFormatException) {0},
                                    Date(),
                                    action.callingContext
                                )

                            }
                        }
                        // succeed is reached only after every node and SKU entry has been written.
                        // Any earlier failure returns before this point, and nothing here undoes
                        // quantities already set for prior entries.
                        action.succeed()
                    }else{
                            authority.handleUnexpectedResponse(action, request)
                    }
                } else
                    if (productAvailabilityAction != null){
                        // As in the other branch, the authority must be a BopisInventoryAuthority,
                        // or the action fails with wrong_authority.
                        val authority = productAvailabilityAction.authority as? BopisInventoryAuthority
                            ?: return action.failWithError(
                                AppError(action.sessionKey, "wrong_authority")
                            )
                        val url = authority.buildApiUrl("productavailability")
                            ?: return action.failWithError(
                                AppError(action.sessionKey, "invalid_url", "productavailability", true)
                            )
                    val region = Region(productAvailabilityAction.dataObject).selectedRegion
                            ?: return action.failWithError(
                                AppError(action.sessionKey, "missing_region")
                            )
                        // This builder takes skus first and stores second, the opposite order to
                        // BopisAvailableProductsRequestBodyBuilder.
                        val jsonBody = BopisProductAvailabilityRequestBodyBuilder(
                            productAvailabilityAction.skus,
                            productAvailabilityAction.stores,
                            region
                        ).toJson()
                    val bytes = jsonBody.toString().toByteArray()
                    val request = HttpRequest(url).apply {
                        setMethod("POST")
                        body = bytes
                    }
                    // addHeaders adds the JSON content type and signs with the same proxy key used
                    // in the other branch.
                    authority.addHeaders(request, action)

                    request.send()
                    if (request.responseCode == HttpURLConnection.HTTP_OK) {
                        // This branch reads the parsed body from request.responseJson instead of
                        // parseJsonObject, and a null value fails with no_json_in_response.
                        val json = request.responseJson ?: return action.failWithError(
                            AppError(action.sessionKey, "no_json_in_response")
                        )
                    // Here the response nests Node entries inside each SKU entry, matching the
                    // request body's shape.
                    var skuArray = JsonUtil.getJSONArray(json, "SKU")
                    if (skuArray == null) {
                        // There was only one SKU in the list and it was serialized as a single
                        // object. Convert to an array containing a single element.
                        val skuObject = JsonUtil.getJSONObject(json, "SKU")
                        if (skuObject == null) {
                            return action.failWithError(
                                AppError(action.sessionKey, "missing_sku")
                            )
                        } else {
                            skuArray = JSONArray()
                            skuArray.put(skuObject)
                        }
                    }

                    for (i in 0 until skuArray.length()) {
                        val skuObject = JsonUtil.getJSONObjectAt(skuArray, i)

                        // A SKU entry without SKUID stops processing with missing_sku_uid. Entries
                        // handled before it keep their written quantities.
                        val skuId = JsonUtil.getString(skuObject, "SKUID") ?: return action.failWithError(
                            AppError(action.sessionKey, "missing_sku_uid")
                        )

                        var nodeArray = JsonUtil.getJSONArray(skuObject, "Node")
                        if (nodeArray == null) {
                            // There was only one Node in the list and it was serialized as a
                            // single object. Convert to an array containing a single element.
                            val nodeObject = JsonUtil.getJSONObject(skuObject, "Node")
                            if (nodeObject == null) {
                                return action.failWithError(
                                    AppError(action.sessionKey, "missing_sku_node")
                                )
                            } else {
                                nodeArray = JSONArray()
                                nodeArray.put(nodeObject)
                            }
                        }

                        for (j in 0 until nodeArray.length()) {
                            val nodeObject = JsonUtil.getJSONObjectAt(nodeArray, j)
                            val nodeId = JsonUtil.getString(nodeObject, "NodeID")
                            // The quantity is read with getInteger, so the parseInt fallback to 0
                            // used in the other branch does not apply. A null result fails with
                            // missing_bopis_availability.
                            val bopisQuantity = JsonUtil.getInteger(nodeObject, "BOPISAvailability")

                            if (nodeId == null || bopisQuantity == null) {
                                return action.failWithError(
                                    AppError(action.sessionKey, "missing_bopis_availability")
                                )
                            }

                            // SKU and node ids from the response go straight to findOrCreate.
                            // Unlike the other branch, no check is made that the data object
                            // already holds that SKU or store.
                            val storeInventory = BopisSkuStoreInventory(action.dataObject)
                            val skuStoreInventory = storeInventory.findOrCreate(skuId, nodeId)
                            skuStoreInventory.setQuantityAndTimestamp(
                                bopisQuantity,
                                Date(),
                                action.callingContext
                            )
                        }
                    }
                    action.succeed()
                    } else {
                        // A non-200 status is passed to handleUnexpectedResponse, together with
                        // the action and the request.
                        authority.handleUnexpectedResponse(productAvailabilityAction, request)
                    }
                } else {
                    // Reached by a BopisInventory action that is neither of the two handled
                    // classes.
                    action.failWithError(AppError(
                        action.sessionKey,
                        "wrong_type",
                        "Action is not supported: $action",
                        true
                    ))
                }
            }
            else -> {
                action.failWithError(AppError(
                    action.sessionKey,
                    "wrong_type",
                    "Action is not supported: $action",
                    true
                ))
            }
        }
    }

    /**
     * Adds a JSON content type on top of the base headers, then signs with omsProxyProxyKey from
     * Config. Signing runs last, after the base headers and Content-Type are set.
     */
    override fun addHeaders(request: HttpRequest, action: AuthAction) {
        super.addHeaders(request, action)
        request.setHeader("Content-Type", "application/json")
        HmacSigner.signRequest(action, request, Config.instance.omsProxyProxyKey, true)
    }

    /**
     * Returns the base URL for all API requests.
     */
    override fun getBaseUrl(): String? = Config.instance.omsProxyProxyPath

    /**
     * Returns a key for an AuthAction, built from its type and the uid of its data object.
     *
     * @param action An action to determine the key for.
     * @return A String which represents the action.
     */
    override fun getActionKey(action: AuthAction): String {
        // For BopisInventory, the key is the type's string form, a colon and the data object's
        // uid; uid 42, for example, gives the type string followed by ":42". Stores and skus are
        // not part of the key, so two such actions on one data object share a key.
        when (action.type) {
            AuthAction.AuthActionType.BopisInventory -> return action.type.toString() + ":" +
                    action.dataObject.uid
            else -> return super.getActionKey(action)
        }
    }

}
