/*
 * Runs product searches against the search API and writes the results onto the SearchAction.
 * performAction resolves the region's locale, builds a paged query string, signs the request (or
 * sends the key as a header when debug is enabled), sends it inline and parses the JSON: the total
 * count from the SearchResultsPage entry of data, product ids and their color ids from included,
 * and a query id from the first data entry. buildApiUrl puts paths under the configured
 * searchApiPath, and getActionKey keys searches by data object.
 */
package com.veldevan.shop.network.productsearchapi

import android.text.TextUtils
import com.veldevan.kernel.AppError
import com.veldevan.kernel.HttpRequest
import com.veldevan.kernel.JsonUtil
import com.veldevan.kernel.Logger
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.Region
import com.veldevan.shop.model.findByUid
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.AuthAction.AuthActionType
import com.veldevan.shop.network.Authority
import com.veldevan.shop.service.DebugService
import com.veldevan.shop.util.HmacSigner
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.ArrayList

/**
 * Authority that runs product searches through the search API.
 */
open class ProductSearchAuthority : Authority("ProductSearchAuthority") {

    /**
     * ProductSearch is the only type this returns true for.
     */
    override fun shouldIgnore(action: AuthAction): Boolean {
        return when (action.type) {
            AuthActionType.ProductSearch -> true
            else -> false
        }
    }

    override fun performAction(action: AuthAction) {
        when (action.type) {
            AuthActionType.ProductSearch -> {
                if (action is SearchAction) {
                    // The search must be carried by this authority type, since its URL builder and
                    // header helper are used below.
                    if (action.authority !is ProductSearchAuthority) {
                        action.failWithError(AppError(action.sessionKey, "wrong_authority"))
                    } else {
                        val authority = action.authority as ProductSearchAuthority
                        var locale: String? = null
                        // Locale comes from the region named by the data object's context; no
                        // region uid cancels the action, while a region or locale that can't be
                        // found fails it.
                        val regionUid = action.dataObject.context?.regionUid
                        if (regionUid == null) {
                            action.cancel()
                        } else {
                            val region = Region(action.dataObject).findByUid(regionUid)
                            if (region == null) {
                                action.failWithError(AppError(action.sessionKey, "missing_region"))
                                return
                            } else {
                                val regionLocale = region.localeTag
                                if (regionLocale == null) {
                                    action.failWithError(AppError(action.sessionKey, "missing_locale"))
                                    return
                                } else {
                                    locale = "locale=$regionLocale"
                                }
                            }
                        }
                        // locale is null here only when regionUid was absent and the action was
                        // cancelled above; this branch then also reports missing_locale.
                        val paramQuery = if (locale == null) {
                            action.failWithError(AppError(action.sessionKey, "missing_locale"))
                            return
                        } else {
                            "Ntt=${android.net.Uri.encode(action.query)}"
                        }
                        // Example: query "red shoes", pageNumber 2 and locale en-US give
                        // "search?locale=en-US&Ntt=red%20shoes&page[limit]=20&page[offset]=2&type=products";
                        // page 0 leaves the offset out. The offset carries the page number as is.
                        val paramOffset = "page[offset]=${action.pageNumber}"
                        val paramLimit = "page[limit]=20" // number of results returned
                        val paramType = "type=products" // limits search to just product results
                        var path = "search?$locale&$paramQuery&$paramLimit&"
                        if (action.pageNumber > 0) path += (paramOffset + "&")
                        path += paramType
                        val url = authority.buildApiUrl(path)
                        if (url == null) {
                            action.failWithError(AppError(action.sessionKey, "invalid_url", path, true))
                        } else {
                            val request = HttpRequest(url)
                            // Only the base authority headers are applied here, not this class's
                            // addHeaders override, and Accept is then set by hand.
                            authority.addBaseHeaders(request, action)
                            request.setHeader("Accept", "application/json") // required for ordering of suggested results
                            if (DebugService.isDebugEnabled()) {
                                // send the key directly instead of signing the request
                                request.setHeader("x-api-key", Config.instance.searchApiHmacKey)
                            } else {
                                // A false result from the signer ends processing here without
                                // sending the request.
                                if (!HmacSigner.signRequest(action, request, Config.instance.searchApiHmacKey, true)) {
                                    return
                                }
                            }
                            request.send()
                            // Any status other than 200 goes to handleUnexpectedResponse.
                            if (request.responseCode != HttpURLConnection.HTTP_OK) {
                                authority.handleUnexpectedResponse(action, request)
                            } else {
                                val imsResponse = JsonUtil.parseJSONObject(request.responseString)
                                if (imsResponse == null) {
                                    action.failWithError(AppError(action.sessionKey, null, "cant_parse_json_response", "Failed to produce Json Object", request))
                                } else {
                                    val searchResultsPage = JsonUtil.getJSONArray(imsResponse, "data")
                                    if (searchResultsPage != null) {
                                        // Only the first data entry with id "SearchResultsPage"
                                        // sets totalCount; if no entry has that id, totalCount is
                                        // not assigned.
                                        for (i in 0 until searchResultsPage.length()) {
                                            val root = JsonUtil.getJSONObjectAt(searchResultsPage, i)
                                            if ("SearchResultsPage" == JsonUtil.getString(root, "id")) {
                                                action.totalCount = JsonUtil.getIntOrZero(JsonUtil.getJSONObject(root, "attributes"), "total-num-recs")
                                                break
                                            }
                                        }
                                        // suggestions are fetched from the results in the 'included' array
                                        val includedArray = JsonUtil.getJSONArray(imsResponse, "included")
                                        // A response with data but no included array fails, even
                                        // when totalCount was already set.
                                        if (includedArray == null) {
                                            action.failWithError(
                                                AppError(
                                                    authority.getErrorMessage(action),
                                                    null,
                                                    "missing_searched_products",
                                                    "Missing included products.",
                                                    request
                                                )
                                            )
                                            return
                                        }
                                        val suggestions = ArrayList<String>()
                                        val colorIdsMap = mutableMapOf<String, ArrayList<String>>()
                                        // Each included entry with a non-empty product-id adds
                                        // that id to suggestions in response order. Its color ids
                                        // come from the color-id of each sku-style-order entry,
                                        // skipping entries without one; the list is mapped to the
                                        // product id only when sku-style-order exists, and a
                                        // repeated product id overwrites the earlier list.
                                        for (i in 0 until includedArray.length()) {
                                            val productJson = JsonUtil.getJSONObjectAt(includedArray, i)
                                            val productId = JsonUtil.getString(productJson, "product-id")
                                            if (!TextUtils.isEmpty(productId)) {
                                                suggestions.add(productId as String)
                                                val skuStyleOrderArray = JsonUtil.getJSONArray(productJson, "sku-style-order")
                                                val colorIdsList = ArrayList<String>()
                                                if (skuStyleOrderArray != null) {
                                                    for (j in 0 until skuStyleOrderArray.length()) {
                                                        JsonUtil.getString(JsonUtil.getJSONObjectAt(skuStyleOrderArray, j), "color-id")?.let {
                                                            colorIdsList.add(it)
                                                        }
                                                    }
                                                    colorIdsMap[productId] = colorIdsList
                                                }
                                            }
                                        }
                                        action.suggestions = suggestions
                                        // The color-id map is handed back through responseHeaders.
                                        action.responseHeaders = colorIdsMap

                                        // The sort key is the x-fusion-query-id of the first data
                                        // entry whatever its id; it is not assigned when that
                                        // entry is absent.
                                        val sortKeyData = JsonUtil.getJSONObjectAt(searchResultsPage, 0)
                                        sortKeyData?.let { action.sortKey = JsonUtil.getString(it, "x-fusion-query-id") }
                                        action.succeed()
                                        return
                                    }
                                    // Reached only when the response has no data array.
                                    action.failWithError(
                                        AppError(
                                            authority.getErrorMessage(action),
                                            null,
                                            "missing_searched_products",
                                            "Missing search result data.",
                                            request
                                        )
                                    )
                                }
                            }
                        }
                    }
                } else {
                    action.failWithError(AppError(action.sessionKey, "wrong_type", "StaticDBUpdateAction type required for ${action.toString()}"))
                }
            }
            else -> {
                action.failWithError(AppError(action.sessionKey, "wrong_type", "Action is not supported: ${action.toString()}", true))
            }
        }
    }

    // No-op for this authority.
    override fun queueAction(action: AuthAction) {
    }

    /**
     * Search paths are resolved against Config.searchApiPath with a slash between; a malformed
     * result is logged and gives null.
     */
    override fun buildApiUrl(path: String): URL? {
        return try {
            URL("${Config.instance.searchApiPath}/$path")
        } catch (e: MalformedURLException) {
            Logger.e(this, "Failed to create URL", e)
            null
        }
    }

    /**
     * Adds a JSON Accept header to the inherited ones; the search path in performAction uses
     * addBaseHeaders instead.
     */
    override fun addHeaders(request: HttpRequest, action: AuthAction) {
        super.addHeaders(request, action)
        request.setHeader("Accept", "application/json")
    }

    /**
     * Search actions are keyed by type and data object uid, so two searches on the same data
     * object share one key whatever their query.
     */
    override fun getActionKey(action: AuthAction): String {
        return when (action.type) {
            AuthActionType.ProductSearch -> "${action.type}:${action.dataObject.uid}"
            else -> super.getActionKey(action)
        }
    }

    // Applies only the base authority headers, bypassing this class's override
    private fun addBaseHeaders(request: HttpRequest, action: AuthAction) {
        super.addHeaders(request, action)
    }
}
