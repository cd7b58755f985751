package com.veldevan.shop.network.bopisInventoryAPI

import com.veldevan.shop.model.DataObject
import com.veldevan.shop.model.Sku
import com.veldevan.shop.model.Store
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.util.CallingContext

/**
 * AuthAction used to perform an API request to check inventory levels for the given Skus in several physical stores.
 * When this action has finished successfully, inventory data can be retrieved via BopisSkuStoreInventory.
 */
class BopisProductAvailabilityAction(
    val stores: List<Store>,
    val skus: List<Sku>,
    dataObject: DataObject?,
    callingContext: CallingContext?,
    callback: Callback?
) : AuthAction(AuthActionType.BopisInventory, dataObject, callingContext, listener = callback){
    /**
     * Convenience form for a single store, which is wrapped in a one-element list.
     */
    constructor(store: Store, skus: List<Sku>, dataObject: DataObject?, callingContext: CallingContext?, callback: Callback?): this(listOf(store), skus, dataObject = dataObject, callingContext = callingContext, callback)


}
