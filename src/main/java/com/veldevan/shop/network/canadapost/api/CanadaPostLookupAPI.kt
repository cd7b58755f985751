/*
 * Runs a Canada Post "find" address search for a CanadaPostAddressLookupAction and stores the
 * results as suggestions on that action. The steps run one after another: the authority and action
 * types are checked, the search term, country and an optional region language become parameters,
 * the authority builds the proxy URL and adds headers, and the request is sent. A 200 response
 * must parse as JSON with an Items array. Each failure calls failWithError and returns, while
 * success clears and refills suggestions before succeed.
 */
package com.veldevan.shop.network.canadapost.api

import com.veldevan.kernel.AppError
import com.veldevan.kernel.HttpRequest
import com.veldevan.kernel.JsonUtil
import com.veldevan.shop.model.CanadaPostAddressSuggestion
import com.veldevan.shop.model.Region
import com.veldevan.shop.model.addToList
import com.veldevan.shop.model.findByUid
import com.veldevan.shop.model.get
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.atgapi.api.ATGAPI
import com.veldevan.shop.network.canadapost.CanadaPostAuthority
import com.veldevan.shop.network.canadapost.action.CanadaPostAddressLookupAction
import java.net.HttpURLConnection

/**
 * High level API which parses the responses from CanadaPostLookup API
 */
object CanadaPostLookupAPI {
    private fun runAddressLookup(action: AuthAction, retried: Boolean, error: AppError?) {

        // Validate action
        val authority = action.authority as? CanadaPostAuthority
        val searchAction = action as? CanadaPostAddressLookupAction

        // The authority is checked before the action type, so an action that fails both checks
        // reports wrong_authority.
        if (authority == null) {
            action.failWithError(AppError(action.sessionKey, CanadaPostAPI.Failure.Unknown, "wrong_authority"))
            return
        }

        if (searchAction == null) {
            action.failWithError(AppError(action.sessionKey, "wrong_type", "CanadaPostAddressLookupAction type required for $action", true))
            return
        }

        // A cancelled action fails without an error, and no request is built.
        if (searchAction.isCancelled) {
            searchAction.fail()
            return
        }

        // Collect the information we need to perform search
        val search = searchAction.searchTerm
        val country = searchAction.countryCode
        val regionId = searchAction.dataObject.context?.regionUid
        // The region is looked up by the uid in the data object's context; when that uid or a
        // matching region is missing, no LanguagePreference is sent.
        val region = Region(searchAction.dataObject).findByUid(regionId)

        // Fill out the params dictionary
        var params = hashMapOf(
                "SearchTerm" to search,
                "Country" to country,
                "MaxResults" to "10",
                "MaxSuggestions" to "10")

        // If we have a region, add its language preference as a param
        if (regionId != null && region != null) {
            params["LanguagePreference"] = region.languageCode
        }

        // proxy url with using alias find
        val proxyUrl = authority.buildProxyUrl("find", params)

        if (proxyUrl == null) {
            action.failWithError(AppError(action.sessionKey, CanadaPostAPI.Failure.Unknown, "invalid_url", "Url required for endpoint find", true))
            return
        }

        // Initialize and send request
        val request = HttpRequest(proxyUrl)
        authority.addHeaders(request, searchAction)
        // addHeaders may conclude the action, and once it has, the request is not sent.
        if (searchAction.isConcluded) {
            return
        }
        request.send()

        // A cancel that arrives while the request is in flight leaves the action as it is, with
        // neither success nor failure reported.
        if (searchAction.isCancelled) {
            // no further work
        } else if (request.responseCode == HttpURLConnection.HTTP_OK) {
            val responseData = ATGAPI.parseJsonObject(request, searchAction)

            if (responseData == null) {
                // API failure
                action.failWithError(AppError(action.sessionKey, CanadaPostAPI.Failure.Unknown, "cant_parse_json_response", request))
                return
            }

            // If we have 'Items' model it or quit with an error
            val addressSuggestions = JsonUtil.getJSONArray(responseData, "Items")
            if (addressSuggestions == null) {
                // API failure
                action.failWithError(AppError(action.sessionKey, CanadaPostAPI.Failure.Unknown, "missing_address_suggestion_in_response", request))
                return
            } else {
                // A single item may be an error description: report it and quit
                val error = if (addressSuggestions.length() == 1) CanadaPostAPI.errorFrom(JsonUtil.getJSONObjectAt(addressSuggestions, 0), action.sessionKey) else null
                if (error != null) {
                    action.failWithError(error)
                    return
                }
            }

            // Parse response and report success if everything ok
            searchAction.suggestions.clear()
            // Items without an Id, without Next, or whose Next is "Find" produce no suggestion;
            // for example, three items with Next values "Retrieve", "Find" and absent yield one
            // suggestion.
            for (i in 0 .. addressSuggestions.length() - 1) {
                val item = JsonUtil.getJSONObjectAt(addressSuggestions, i)
                var type = JsonUtil.getString(item, "Id")
                val next = if (type != null) JsonUtil.getString(item, "Next") else null
                var suggestion: CanadaPostAddressSuggestion? = null

                if (type != null && next != null && next != "Find") {
                    JsonUtil.getInteger(item, "Cursor")
                    val description = JsonUtil.getString(item, "Description")
                    JsonUtil.getString(item, "Highlight")
                    val text = JsonUtil.getString(item, "Text")

                    // The Id is passed to get on a suggestion bound to the action's data object,
                    // and the Id, Description and Text are then stored in city, street and
                    // province.
                    suggestion = CanadaPostAddressSuggestion(searchAction.dataObject).get(type)
                    suggestion.city = type
                    suggestion.street = description
                    suggestion.province = text
                }

                if (suggestion != null) {
                    searchAction.suggestions.addToList(suggestion)
                }
            }

            // succeed is called even when no item qualified, which leaves an empty suggestion
            // list.
            searchAction.succeed()
        } else {
            // When api http call fails
            action.failWithError(AppError(action.sessionKey, CanadaPostAPI.Failure.Unknown, "unexpected_response_code", request))
            return
        }
    }

    /**
     * Public entry point that forwards all arguments unchanged to runAddressLookup.
     */
    fun addressLookup(action: AuthAction, retried: Boolean, error: AppError?) {
        runAddressLookup(action, retried, error)
    }
}
