/*
 * Carries one assortment request: the fusion id and optional campaign to load, the unfiltered
 * assortment uid, and whether to deselect all options; queryId receives the resulting assortment
 * uid.
 */
package com.veldevan.shop.network.productAssortmentAPI

import com.veldevan.shop.model.DataObject
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.util.CallingContext

class ProductAssortmentAction(
    val fusionId: String,
    val campaignId: String?,
    val unfilteredAssortmentUid: String?,
    val isDeselectAllOptions: Boolean,
    dataObject: DataObject?,
    callingContext: CallingContext?,
    callback: AuthAction.Callback?,
) : AuthAction(AuthAction.AuthActionType.ProductAssortment, dataObject, callingContext, null, null, callback) {
    var queryId: String? = null
}
