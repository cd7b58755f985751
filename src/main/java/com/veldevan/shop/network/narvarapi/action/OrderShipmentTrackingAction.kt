package com.veldevan.shop.network.narvarapi.action

import com.veldevan.shop.model.Order
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.util.CallingContext

/**
 * Fetches the shipment tracking of one order. The order is the action's data object; its server
 * uid (the order number) names the order at Narvar and sets the action key.
 */
class OrderShipmentTrackingAction(
    val order: Order,
    callingContext: CallingContext?,
    callback: AuthAction.Callback?
) : AuthAction(AuthAction.AuthActionType.OrderShipmentTracking, order, callingContext, callback) {

    /**
     * The order number, or null while the order has no server uid yet.
     */
    fun getActionKeyExtras(): String? = order.serverUid
}
