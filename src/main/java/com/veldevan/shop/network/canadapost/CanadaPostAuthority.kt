/*
 * Runs the two Canada Post address actions. A lookup is handed to
 * CanadaPostLookupAPI.addressLookup through submitOffQueue. A retrieve runs inline: it checks the
 * config flag, the authority and the action type, builds a proxy URL, signs it in addHeaders,
 * sends it, and turns the JSON "Items" array into CanadaPostAddress entries on the action. Every
 * failing step calls failWithError and returns at once, so an action concludes only once. The
 * request must be signed before send, because signing can itself conclude the action.
 * Config.instance supplies the enable flag, the proxy path and the HMAC key.
 */
package com.veldevan.shop.network.canadapost

import android.net.Uri
import com.veldevan.kernel.AppError
import com.veldevan.kernel.HttpRequest
import com.veldevan.kernel.JsonUtil
import com.veldevan.kernel.Logger
import com.veldevan.shop.model.CanadaPostAddress
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.get
import com.veldevan.shop.model.addToList
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.Authority
import com.veldevan.shop.network.atgapi.api.ATGAPI
import com.veldevan.shop.network.canadapost.action.CanadaPostAddressRetrieveAction
import com.veldevan.shop.network.canadapost.api.CanadaPostAPI
import com.veldevan.shop.network.canadapost.api.CanadaPostLookupAPI
import com.veldevan.shop.util.HmacSigner
import java.net.MalformedURLException
import java.net.URL

/**
 * CanadaPost Authority auth the action request and handles the request results. Appropriate model updates are made.
 */
class CanadaPostAuthority : Authority(CanadaPostAuthority::class.java.simpleName) {
    override fun failWithResponse(
        action: AuthAction,
        request: HttpRequest,
        errorMessage: String?,
        logResponseBody: Boolean
    ) {
        // A null errorMessage falls back to getErrorMessage(action), and the code is always
        // "unexpected_response_code". The logResponseBody argument is not used here.
        val e = AppError(errorMessage ?: getErrorMessage(action), "unexpected_response_code", request)
        action.failWithError(e)
    }

    override fun shouldIgnore(action: AuthAction): Boolean {
        // For the two Canada Post action types this returns the autocomplete flag, and for every
        // other type it returns false.
        when (action.type) {
            AuthAction.AuthActionType.CanadaPostAddressLookup, AuthAction.AuthActionType.CanadaPostAddressRetrieve ->
                return Config.instance.isAddressAutocompleteEnabled
            else -> {}
        }

        return false
    }

    /**
     * auth an api request from cfg
     */
    override fun performAction(action: AuthAction) {
        when (action.type) {
            // A concluded lookup is skipped. Otherwise the work runs off the queue, and this
            // method returns without waiting for it.
            AuthAction.AuthActionType.CanadaPostAddressLookup -> if (!action.isConcluded) {
                action.authority.submitOffQueue(action, CanadaPostLookupAPI::addressLookup)
            }

            AuthAction.AuthActionType.CanadaPostAddressRetrieve -> {
                if (!Config.instance.isAddressAutocompleteEnabled) {
                    action.failWithError(AppError(action.errorMessage, "error.app.canadapost", "configuration_disabled"))
                    return
                }
                // The cast is needed because buildProxyUrl and the overridden addHeaders are
                // called on this type, not on the base Authority.
                val canadaPostAuthority = action.authority as? CanadaPostAuthority ?: run {
                    action.failWithError(AppError(action.errorMessage, "error.app.canadapost", "wrong_authority"))
                    return
                }
                val retrieveAction = action as? CanadaPostAddressRetrieveAction ?: run {
                    action.failWithError(AppError(action.errorMessage, "wrong_type", "CanadaPostAddressRetrieveAction type required for $action", true))
                    return
                }
                // A null addressId fails before any URL is built, so no request is ever sent
                // without an Id.
                val addressId = retrieveAction.addressId ?: run {
                    action.failWithError(AppError(action.errorMessage, "error.app.canadapost", "missing_address_id"))
                    return
                }
                // The path is the configured proxy path plus "/retrieve", with the single query
                // parameter Id. For example, addressId "A1" gives ".../retrieve?Id=A1".
                val url = canadaPostAuthority.buildProxyUrl("retrieve", mapOf("Id" to addressId)) ?: run {
                    action.failWithError(AppError(action.errorMessage, "error.app.canadapost", "invalid_url", "Url required for endpoint retrieve", true))
                    return
                }
                val request = HttpRequest(url)
                // If the HMAC key is missing, this fails the action, and no request is sent.
                canadaPostAuthority.addHeaders(request, action)
                // addHeaders does not report failure by return value, so this check is the only
                // thing that stops an unsigned request from being sent.
                if (action.isConcluded) {
                    return
                }

                request.send()

                // Only status 200 is parsed. Every other code fails with the request attached.
                if (request.responseCode == HTTP_OK) {
                    // A null result means the body could not be read as a JSON object, and it
                    // leads to the "cant_parse_json_response" branch.
                    val responseObj = ATGAPI.parseJsonObject(request, action)
                    if (responseObj != null) {
                        val addressList = JsonUtil.getJSONArray(responseObj, "Items") ?: run {
                            action.failWithError(AppError(action.errorMessage, "error.app.canadapost", "missing_address_details_in_response", request))
                            return
                        }

                        // If length is 1, might be error
                        val error = if (addressList.length() == 1) {
                            // errorFrom gets the only element. A non-null result fails the action.
                            // A null result means the single item is handled as an ordinary
                            // address.
                            CanadaPostAPI.errorFrom(JsonUtil.getJSONObjectAt(addressList, 0), action.errorMessage)
                        } else null

                        if (error != null) {
                            action.failWithError(error)
                        } else {
                            // The list is cleared first, so performing the same action again
                            // replaces the earlier results instead of adding to them.
                            retrieveAction.addresses.clear()
                            val length = addressList.length()

                            // The guard is needed because the do-while body runs at least once,
                            // and index 0 of an empty array must not be read.
                            if (length > 0) {
                                var i = 0
                                do {
                                    // j is the current index and i has already moved past it. The
                                    // loop stops when j + 1 reaches length. With length 3, j takes
                                    // 0, 1 and 2.
                                    val j = i++
                                    val addressObj = JsonUtil.getJSONObjectAt(addressList, j)

                                    val id = JsonUtil.getString(addressObj, "Id")
                                    val language = JsonUtil.getString(addressObj, "Language")

                                    // An item missing either Id or Language yields null and is
                                    // left out, so the final list can be shorter than Items.
                                    val address = if (id != null && language != null) {
                                        // For example, Id "X" and Language "ENG" give the key
                                        // "X|ENG". The same Id in two languages therefore gives
                                        // two keys.
                                        val idLang = "$id|$language"
                                        CanadaPostAddress(action.dataObject).get(idLang).apply {
                                            // Only some of the response fields are kept on the address
                                            JsonUtil.getString(addressObj, "AdminAreaCode")
                                            JsonUtil.getString(addressObj, "AdminAreaName")
                                            JsonUtil.getString(addressObj, "Barcode")
                                            JsonUtil.getString(addressObj, "Block")
                                            JsonUtil.getString(addressObj, "BuildingName")
                                            JsonUtil.getString(addressObj, "BuildingNumber")
                                            city = JsonUtil.getString(addressObj, "City")
                                            JsonUtil.getString(addressObj, "Company")
                                            JsonUtil.getString(addressObj, "CountryIso2")
                                            JsonUtil.getString(addressObj, "CountryIso3")
                                            JsonUtil.getInteger(addressObj, "CountryIsoNumber")
                                            JsonUtil.getString(addressObj, "CountryName")
                                            JsonUtil.getString(addressObj, "DataLevel")
                                            JsonUtil.getString(addressObj, "Department")
                                            JsonUtil.getString(addressObj, "District")
                                            JsonUtil.getString(addressObj, "DomesticId")
                                            JsonUtil.getString(addressObj, "Label")
                                            // The qualifier is needed because the local val
                                            // language shadows the property of the same name.
                                            this.language = language
                                            JsonUtil.getString(addressObj, "LanguageAlternatives")
                                            line1 = JsonUtil.getString(addressObj, "Line1")
                                            line2 = JsonUtil.getString(addressObj, "Line2")
                                            line3 = JsonUtil.getString(addressObj, "Line3")
                                            line4 = JsonUtil.getString(addressObj, "Line4")
                                            JsonUtil.getString(addressObj, "Line5")
                                            JsonUtil.getString(addressObj, "Neighbourhood")
                                            JsonUtil.getString(addressObj, "POBoxNumber")
                                            postalCode = JsonUtil.getString(addressObj, "PostalCode")
                                            JsonUtil.getString(addressObj, "Province")
                                            JsonUtil.getString(addressObj, "SecondaryStreet")
                                            JsonUtil.getString(addressObj, "SortingNumber1")
                                            JsonUtil.getString(addressObj, "SortingNumber2")
                                            country = JsonUtil.getString(addressObj, "ProvinceCode")
                                            JsonUtil.getString(addressObj, "ProvinceName")
                                            JsonUtil.getString(addressObj, "Street")
                                            JsonUtil.getString(addressObj, "SubBuilding")
                                            JsonUtil.getString(addressObj, "Type")
                                        }
                                    } else {
                                        null
                                    }

                                    address?.let {
                                        // Only non-null addresses are added.
                                        retrieveAction.addresses.addToList(it)
                                    }
                                } while (j + 1 < length)
                            }
                            // The action succeeds even when no address was kept, for example when
                            // Items is empty or every item lacked Id or Language.
                            action.succeed()
                        }
                    } else {
                        action.failWithError(AppError(action.errorMessage, "error.app.canadapost", "cant_parse_json_response", "Json could not be parsed.", true))
                    }
                } else {
                    action.failWithError(AppError(action.errorMessage, "error.app.canadapost", "unexpected_response_code", request))
                }
            }

            else -> {
                // Any action type other than the two Canada Post types is refused, and no request
                // is made.
                action.failWithError(AppError(action.errorMessage, "wrong_type", "Action is not supported: $action", true))
            }
        }
    }

    /**
     * Returns null if the proxy path is not configured or the built string is not a valid URL.
     * Both cases are logged.
     */
    fun buildProxyUrl(endpoint: String, parameters: Map<String, String>): URL? {
        val proxyPath = Config.instance.getCanadaPostApiProxyPath() ?: run {
            Logger.error("Missing Canada Post proxy API path")
            return null
        }

        val uriBuilder = Uri.Builder().apply {
            encodedPath("$proxyPath/$endpoint")
            if (parameters.isNotEmpty()) {
                // Parameters are sorted by key, so the query order does not depend on the map's
                // iteration order. Spaces in each value become "+" before appendQueryParameter
                // encodes it.
                parameters.toList().sortedBy { it.first }.forEach { (key, value) ->
                    appendQueryParameter(key, value.replace(" ", "+"))
                }
            }
        }

        var url: URL? = null
        try {
            // If the URL constructor throws, url stays null, and callers treat that as
            // "invalid_url".
            url = URL(uriBuilder.build().toString())
        } catch (e: MalformedURLException) {
            Logger.error(e.message)
        }

        return url
    }

    /**
     * The base headers are added first. The JSON content type is set before the key check, so it
     * is present even when signing fails.
     */
    override fun addHeaders(request: HttpRequest, action: AuthAction) {
        super.addHeaders(request, action)

        request.setHeader("Content-Type", "application/json")

        // A missing key fails the action and returns without signing. The caller must check
        // isConcluded before sending.
        val signKey = Config.instance.getCanadaPostApiHmacKey() ?: run {
            action.failWithError(AppError(action.errorMessage, "missing_hmac_key", request))
            return
        }

        HmacSigner.signRequest(action, request, signKey, true)
    }

    /**
     * This reads the same config value that buildProxyUrl uses for its path.
     */
    override fun getBaseUrl(): String? {
        return Config.instance.getCanadaPostApiProxyPath()
    }

    companion object {
        /**
         * The only status code treated as success by the retrieve branch.
         */
        private const val HTTP_OK = 200
    }
}
