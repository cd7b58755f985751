/*
 * ShoppingBagSync action whose requiresLogin flag is fixed at construction, with no parent action.
 */
package com.veldevan.shop.network.atgapi.action

import com.veldevan.shop.model.DataObject
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.util.CallingContext

class ShoppingBagSyncAction(val requiresLogin: Boolean, dataObject: DataObject?, callingContext: CallingContext?, callback: AuthAction.Callback?) : AuthAction(AuthAction.AuthActionType.ShoppingBagSync, dataObject, callingContext, null, null, callback)
