/*
 * Holds the address Id for a Canada Post retrieve and collects the addresses that
 * CanadaPostAuthority parses from the response. The authority clears and refills this list each
 * time it performs the action.
 */
package com.veldevan.shop.network.canadapost.action

import com.veldevan.shop.model.CanadaPostAddress
import com.veldevan.shop.model.DataObject
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.util.CallingContext
import java.util.Collections

/**
 * Triggers a canadapost address retrieve request.
 */

class CanadaPostAddressRetrieveAction(
    val addressId: String?,
    dataObject: DataObject?,
    callingContext: CallingContext?,
    callback: AuthAction.Callback?
) : AuthAction(
    AuthAction.AuthActionType.CanadaPostAddressRetrieve,
    dataObject,
    callingContext,
    null,
    null,
    callback
) {

    /**
     * Single calls are locked. Iteration still needs to be synchronized on this list.
     */
    private val _addresses: MutableList<CanadaPostAddress> = Collections.synchronizedList(mutableListOf())
    /**
     * Callers get the live list that the authority clears and fills, not a copy of it.
     */
    val addresses: MutableList<CanadaPostAddress> get() = _addresses
}
