/*
 * ShipInventory action that carries the list of SKUs to ship alongside its data object, with no
 * parent action.
 */
package com.veldevan.shop.network.atgapi.action

import com.veldevan.shop.model.DataObject
import com.veldevan.shop.model.Sku
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.util.CallingContext

class ShipInventoryAction(val skus: List<Sku>, dataObject: DataObject?, callingContext: CallingContext?, callback: AuthAction.Callback?) : AuthAction(AuthAction.AuthActionType.ShipInventory, dataObject, callingContext, null, null, callback)
