package com.veldevan.shop.network.yantriks

import com.veldevan.shop.network.AuthAction

/**
 * AuthAction for the Yantriks BOPIS inventory API.
 */
class YantriksBopisInventoryAction protected constructor() : AuthAction(AuthAction.AuthActionType.BopisInventory)
