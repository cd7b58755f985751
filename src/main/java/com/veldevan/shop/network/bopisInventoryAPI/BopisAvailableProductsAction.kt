/*
 * Action class for BopisInventory requests, which BopisInventoryAuthority sends to the
 * availableproducts endpoint.
 */
package com.veldevan.shop.network.bopisInventoryAPI

import com.veldevan.shop.network.AuthAction

class BopisAvailableProductsAction protected constructor():
        AuthAction(AuthActionType.BopisInventory)
