/*
 * Holds the inputs of a Canada Post address lookup, the search term and country code, plus a list
 * for the suggestions it returns. The base AuthAction is given the CanadaPostAddressLookup type,
 * and null for its fourth and fifth arguments.
 */
package com.veldevan.shop.network.canadapost.action

import com.veldevan.shop.model.CanadaPostAddressSuggestion
import com.veldevan.shop.model.DataObject
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.util.CallingContext
import java.util.Collections

/**
 * Triggers a canadapost address lookup request.
 */

class CanadaPostAddressLookupAction(
    val searchTerm: String,
    val countryCode: String,
    dataObject: DataObject?,
    callingContext: CallingContext?,
    callback: AuthAction.Callback?
) : AuthAction(
    AuthAction.AuthActionType.CanadaPostAddressLookup,
    dataObject,
    callingContext,
    null,
    null,
    callback
) {

    /**
     * The wrapper locks single calls only. Iterating over the list still needs a synchronized
     * block on the list itself.
     */
    private val _suggestions: MutableList<CanadaPostAddressSuggestion> = Collections.synchronizedList(mutableListOf())
    /**
     * This returns the backing list itself, not a copy, so changes through it change the action's
     * state.
     */
    internal val suggestions: MutableList<CanadaPostAddressSuggestion> get() = _suggestions
}
