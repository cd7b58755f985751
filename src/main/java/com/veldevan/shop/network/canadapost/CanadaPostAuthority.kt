package com.veldevan.shop.network.canadapost

import android.net.Uri
import com.selviren.mobile.sdk.a.d.h.b_2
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
    /**
     * Whatever the cause, this always reports "unexpected_response_code", using the action's
     * default message when none is given.
     */
    override fun failWithResponse(
        action: AuthAction,
        request: HttpRequest,
        errorMessage: String?,
        logResponseBody: Boolean
    ) {
        val e = AppError(errorMessage ?: getErrorMessage(action), "unexpected_response_code", request)
        action.failWithError(e)
    }

    override fun shouldIgnore(action: AuthAction): Boolean {
        when (action.type) {
            AuthAction.AuthActionType.CanadaPostAddressLookup, AuthAction.AuthActionType.CanadaPostAddressRetrieve ->
                return Config.instance.isAddressAutocompleteEnabled
            else -> {}
        }

        // Every action type other than the two Canada Post ones is never ignored here.
        return false
    }

    /**
     * auth an api request from cfg
     */
    override fun performAction(action: AuthAction) {
        when (action.type) {
            // A concluded lookup is not resubmitted; the request runs off the queue through
            // CanadaPostLookupAPI.
            AuthAction.AuthActionType.CanadaPostAddressLookup -> if (!action.isConcluded) {
                action.authority.submitOffQueue(action, CanadaPostLookupAPI::addressLookup)
            }

            AuthAction.AuthActionType.CanadaPostAddressRetrieve -> {
                // Each guard fails the action and returns before any request is built, so a failed
                // guard never sends a request.
                if (!Config.instance.isAddressAutocompleteEnabled) {
                    action.failWithError(AppError(action.errorMessage, "error.app.canadapost", "configuration_disabled"))
                    return
                }
                val canadaPostAuthority = action.authority as? CanadaPostAuthority ?: run {
                    action.failWithError(AppError(action.errorMessage, "error.app.canadapost", "wrong_authority"))
                    return
                }
                val retrieveAction = action as? CanadaPostAddressRetrieveAction ?: run {
                    action.failWithError(AppError(action.errorMessage, "wrong_type", "CanadaPostAddressRetrieveAction type required for $action", true))
                    return
                }
                val addressId = retrieveAction.addressId ?: run {
                    action.failWithError(AppError(action.errorMessage, "error.app.canadapost", "missing_address_id"))
                    return
                }
                val url = canadaPostAuthority.buildProxyUrl("retrieve", mapOf("Id" to addressId)) ?: run {
                    action.failWithError(AppError(action.errorMessage, "error.app.canadapost", "invalid_url", "Url required for endpoint retrieve", true))
                    return
                }
                val request = HttpRequest(url)
                // If the HMAC key is missing, this fails the action, and no request is sent.
                canadaPostAuthority.addHeaders(request, action)
                if (action.isConcluded) {
                    return
                }

                request.send()

                // Only exactly 200 counts as success; any other code, including other 2xx, fails
                // the action.
                if (request.responseCode == HTTP_OK) {
                    val responseObj = ATGAPI.parseJsonObject(request, action)
                    if (responseObj != null) {
                        // A response without "Items" fails the action, while an empty "Items" list
                        // succeeds with no addresses.
                        val addressList = b_2.A(responseObj, "Items") ?: run {
                            action.failWithError(AppError(action.errorMessage, "error.app.canadapost", "missing_address_details_in_response", request))
                            return
                        }

                        // If length is 1, might be error
                        val error = if (addressList.length() == 1) {
                            // A single item that errorFrom does not treat as an error falls
                            // through and is stored as an address.
                            CanadaPostAPI.errorFrom(JsonUtil.getJSONObjectAt(addressList, 0), action.errorMessage)
                        } else null

                        if (error != null) {
                            action.failWithError(error)
                        } else {
                            // Clearing first keeps a repeated perform from adding results on top
                            // of an earlier run.
                            retrieveAction.addresses.clear()
                            val length = addressList.length()

                            // The do-while runs only when there is at least one item; j walks
                            // 0..length-1, so length 3 visits 0, 1 and 2.
                            if (length > 0) {
                                var i = 0
                                do {
                                    val j = i++
                                    val addressObj = JsonUtil.getJSONObjectAt(addressList, j)

                                    val id = b_2.o0(addressObj, "Id")
                                    val language = b_2.o0(addressObj, "Language")

                                    // Items missing Id or Language are skipped silently, and the
                                    // action still succeeds.
                                    val address = if (id != null && language != null) {
                                        // For Id "42" and Language "en" this gives "42|en", so one
                                        // Id in two languages yields two distinct keys.
                                        val idLang = "$id|$language"
                                        CanadaPostAddress(action.dataObject).get(idLang).apply {
                                            // Only some of the response fields are kept on the address
                                            b_2.o0(addressObj, "AdminAreaCode")
                                            b_2.o0(addressObj, "AdminAreaName")
                                            b_2.o0(addressObj, "Barcode")
                                            b_2.o0(addressObj, "Block")
                                            b_2.o0(addressObj, "BuildingName")
                                            b_2.o0(addressObj, "BuildingNumber")
                                            city = b_2.o0(addressObj, "City")
                                            b_2.o0(addressObj, "Company")
                                            b_2.o0(addressObj, "CountryIso2")
                                            b_2.o0(addressObj, "CountryIso3")
                                            b_2.m0(addressObj, "CountryIsoNumber")
                                            b_2.o0(addressObj, "CountryName")
                                            b_2.o0(addressObj, "DataLevel")
                                            b_2.o0(addressObj, "Department")
                                            b_2.o0(addressObj, "District")
                                            b_2.o0(addressObj, "DomesticId")
                                            b_2.o0(addressObj, "Label")
                                            // "this." is required because the local val language
                                            // shadows the property.
                                            this.language = language
                                            b_2.o0(addressObj, "LanguageAlternatives")
                                            line1 = b_2.o0(addressObj, "Line1")
                                            line2 = b_2.o0(addressObj, "Line2")
                                            line3 = b_2.o0(addressObj, "Line3")
                                            line4 = b_2.o0(addressObj, "Line4")
                                            b_2.o0(addressObj, "Line5")
                                            b_2.o0(addressObj, "Neighbourhood")
                                            b_2.o0(addressObj, "POBoxNumber")
                                            postalCode = b_2.o0(addressObj, "PostalCode")
                                            b_2.o0(addressObj, "Province")
                                            b_2.o0(addressObj, "SecondaryStreet")
                                            b_2.o0(addressObj, "SortingNumber1")
                                            b_2.o0(addressObj, "SortingNumber2")
                                            country = b_2.o0(addressObj, "ProvinceCode")
                                            b_2.o0(addressObj, "ProvinceName")
                                            b_2.o0(addressObj, "Street")
                                            b_2.o0(addressObj, "SubBuilding")
                                            b_2.o0(addressObj, "Type")
                                        }
                                    } else {
                                        null
                                    }

                                    address?.let {
                                        retrieveAction.addresses.addToList(it)
                                    }
                                } while (j + 1 < length)
                            }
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
                action.failWithError(AppError(action.errorMessage, "wrong_type", "Action is not supported: $action", true))
            }
        }
    }

    /**
     * Returns null when the proxy path is not configured or the built string is not a valid URL.
     */
    fun buildProxyUrl(endpoint: String, parameters: Map<String, String>): URL? {
        val proxyPath = Config.instance.getCanadaPostApiProxyPath() ?: run {
            Logger.error("Missing Canada Post proxy API path")
            return null
        }

        val uriBuilder = Uri.Builder().apply {
            // The path is inserted unencoded, and the builder sets no scheme, so proxyPath must
            // start with a protocol or URL() throws and this returns null.
            encodedPath("$proxyPath/$endpoint")
            // An empty map adds no query string at all.
            if (parameters.isNotEmpty()) {
                // Sorting by key makes the same parameters always give the same query string;
                // appendQueryParameter then encodes the '+', so a space is sent as %2B.
                parameters.toList().sortedBy { it.first }.forEach { (key, value) ->
                    appendQueryParameter(key, value.replace(" ", "+"))
                }
            }
        }

        var url: URL? = null
        try {
            url = URL(uriBuilder.build().toString())
        } catch (e: MalformedURLException) {
            Logger.error(e.message)
        }

        return url
    }

    override fun addHeaders(request: HttpRequest, action: AuthAction) {
        // The base headers are set first, then Content-Type, and signing comes last, after every
        // header is in place.
        super.addHeaders(request, action)

        request.setHeader("Content-Type", "application/json")

        // A missing key fails the action and leaves the request unsigned.
        val signKey = Config.instance.getCanadaPostApiHmacKey() ?: run {
            action.failWithError(AppError(action.errorMessage, "missing_hmac_key", request))
            return
        }

        HmacSigner.signRequest(action, request, signKey, true)
    }

    /**
     * This is the same configured proxy path that buildProxyUrl starts from.
     */
    override fun getBaseUrl(): String? {
        return Config.instance.getCanadaPostApiProxyPath()
    }

    companion object {
        private const val HTTP_OK = 200
    }
}
