package com.veldevan.shop.network.storeinventoryapi

import com.veldevan.shop.network.AuthAction

/**
 * AuthAction for retrieving store inventory
 */
class StoreInventoryAction protected constructor() : AuthAction(AuthAction.AuthActionType.StoreInventory)
