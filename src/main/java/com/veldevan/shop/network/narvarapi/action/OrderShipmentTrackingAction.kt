package com.veldevan.shop.network.narvarapi.action

import com.veldevan.shop.network.AuthAction

/**
 * Takes no arguments of its own; AuthAction always receives null.
 */
class OrderShipmentTrackingAction protected constructor() : AuthAction(null)
