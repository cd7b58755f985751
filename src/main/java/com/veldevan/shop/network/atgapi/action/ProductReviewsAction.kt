/*
 * ProductReviews action that uses the product itself as its data object and has no parent action.
 */
package com.veldevan.shop.network.atgapi.action

import com.veldevan.shop.model.Product
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.util.CallingContext

class ProductReviewsAction(product: Product, callingContext: CallingContext?, callback: AuthAction.Callback?) : AuthAction(AuthAction.AuthActionType.ProductReviews, product, callingContext, null, null, callback)
