/*
 * Retrieves the shopper's server cart, creates one when none exists, and stores it on an
 * NGCSynchable. syncCart calls fetchCarts only while the synchable has no cart. fetchCarts builds
 * a locale-qualified carts URL, applies the headers and sends the request. On a 404 or an empty
 * cart list it falls through to createCart, which sends a minimal new cart document. After each
 * call that may fail the action, the code checks action.isConcluded and stops on a reported error;
 * a successful path ends with action.succeed().
 */
package com.veldevan.shop.network.ngcapi

import com.veldevan.kernel.AppError
import com.veldevan.kernel.HttpRequest
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.ngc.CartAttributes
import com.veldevan.shop.model.ngc.CartMap
import com.veldevan.shop.model.ngc.JsonToStringListAdapter
import com.veldevan.shop.model.ngc.NgcDateAdapter
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.buildMoshi
import com.veldevan.shop.network.atgapi.ATGAuthority
import com.veldevan.shop.network.ngcapi.actions.GetCartAction
import java.net.HttpURLConnection.HTTP_BAD_REQUEST
import java.net.HttpURLConnection.HTTP_CREATED
import java.net.HttpURLConnection.HTTP_NOT_FOUND
import java.net.HttpURLConnection.HTTP_OK

class NGCGetCartAPI {
    companion object {
        /**
         * Date and string-list adapters shared by the request encoder and by every response decode
         * in this class.
         */
        val adapters = listOf(NgcDateAdapter(), JsonToStringListAdapter())

        /**
         * succeed is only set inside the GetCartAction callback, so true comes back only if that
         * callback runs before fetchCarts returns; with a cart already present nothing is sent and
         * false is returned.
         */
        fun syncCart(shoppingBag: Order, action: AuthAction, synchable: NGCSynchable, raiseError: Boolean = true): Boolean {
            var succeed = false
            if (synchable.cart == null) {
                fetchCarts(GetCartAction(shoppingBag, action.callingContext) { _, success, raisedError ->
                    if (raiseError && !success) {
                        action.conclude(success, raisedError, null)
                    }
                    succeed = success
                }, synchable)
            }
            return succeed
        }

        fun createCart(
            action: GetCartAction, synchable: NGCSynchable?, authority: ATGAuthority, localeQueryString: String
        ) {
            val urlPath = "carts?$localeQueryString"
            val url = authority.buildNgcUrl(urlPath, NGCAPI.relationshipNames, HashMap())
            if (url == null) {
                action.failWithError(AppError(action.sessionKey, "error.app.ngc", "invalid_url", urlPath, true))
                return
            }

            val upsertCart = HttpRequest(url).apply {
                // The body is a minimal cart of type "carts" with one attribute set to "default";
                // every other attribute and the relationships are null.
                val cartResponse = NGCAPI.SingleCartResponse(
                    data = CartMap(
                        CartAttributes(null, "default", null, null, null, null, null, null, null, null, null),
                        null,
                        "carts"
                    ),
                    errors = null,
                    links = null,
                    meta = null
                )
                try {
                    body = buildMoshi(adapters)
                        .adapter(NGCAPI.SingleCartResponse::class.java)
                        .toJson(cartResponse)
                        ?.toByteArray()
                } catch (e: Throwable) {
                    // An encoding failure leaves body unset, and the isConcluded check that
                    // follows is what keeps the request from being sent.
                    action.failWithError(AppError(action.sessionKey, "error.app.ngc", "cant_encode_object", e.localizedMessage, this))
                }
            }

            if (action.isConcluded) return

            authority.applyNgcHeaders(upsertCart, action)

            if (action.isConcluded) return

            upsertCart.send()
            // Only 201 Created goes on to parsing; 400 gets its own ngc_bad_request code, and
            // every other status goes to handleUnexpectedResponse.
            when (upsertCart.responseCode) {
                HTTP_CREATED -> {}
                HTTP_BAD_REQUEST -> {
                    action.failWithError(AppError(action.sessionKey, "error.app.ngc", "ngc_bad_request"))
                    return
                }
                else -> {
                    authority.handleUnexpectedResponse(action, upsertCart)
                    return
                }
            }

            // Parsed as the with-included shape, although only data is used below.
            val responseDoc = NGCAPI.parseDocument(NGCAPI.SingleCartResponseWithIncluded::class.java, upsertCart, action, adapters)
            if (action.isConcluded) return
            if (responseDoc == null) {
                action.failWithError(AppError(action.sessionKey, "error.app.ngc", "missing_data_in_response"))
                return
            }
            // With a null synchable the created cart is not stored anywhere, yet the action still
            // succeeds; fetchCarts always passes a non-null one.
            synchable?.cart = responseDoc.data
            synchable?.setIncluded(null)
            action.succeed()
        }

        fun fetchCarts(action: GetCartAction, synchable: NGCSynchable?) {
            // Without a caller-supplied synchable, a fresh NGCSynchableObject receives the cart,
            // so the result never reaches the caller's objects.
            val synch = synchable ?: NGCSynchableObject()
            val authority = action.authority
            if (authority !is ATGAuthority) {
                action.failWithError(AppError(action.sessionKey, "error.app.ngc", "wrong_authority"))
                return
            }

            val localeQueryString = authority.buildLocaleQuery(action, null, false, false)

            if (localeQueryString == null) {
                // buildLocaleQuery may already have failed the action, so missing_locale is
                // reported only when it has not.
                if (!action.isConcluded) {
                    action.failWithError(AppError(action.sessionKey, "error.app.ngc", "missing_locale"))
                }
                return
            }

            val urlPath = "carts?$localeQueryString"
            // Unlike createCart, the listing adds a filter entry of "cartType" to the URL
            // parameters.
            val url = authority.buildNgcUrl(urlPath, NGCAPI.relationshipNames, mapOf("filter" to "cartType"))
            if (url == null) {
                action.failWithError(AppError(action.sessionKey, "error.app.ngc", "invalid_url", urlPath, true))
                return
            }

            val fetchCartRequest = HttpRequest(url)
            authority.applyNgcHeaders(fetchCartRequest, action)
            if (action.isConcluded) return
            fetchCartRequest.send()
            when (fetchCartRequest.responseCode) {
                HTTP_OK -> {}
                // A 404 means no cart exists yet, so control passes to createCart with the same
                // locale query and ends there.
                HTTP_NOT_FOUND -> {
                    createCart(action, synch, authority, localeQueryString)
                    return
                }
                else -> {
                    authority.handleUnexpectedResponse(action, fetchCartRequest)
                    return
                }
            }

            val responseDoc = NGCAPI.parseDocument(NGCAPI.CartsResponse::class.java, fetchCartRequest, action, adapters)
            if (action.isConcluded) return
            val carts = responseDoc?.data
            if (carts == null) {
                action.failWithError(AppError(action.sessionKey, "error.app.ngc", "missing_data_in_response"))
                return
            }

            // For example, a 200 reply whose data is [] creates a cart rather than failing.
            if (carts.isEmpty()) {
                createCart(action, synch, authority, localeQueryString)
                return
            }

            // When several carts come back, only the first is kept.
            synch.cart = carts.first()
            responseDoc!!.let {
                synch.let { sync -> sync.setIncluded(null) }
            }
            action.succeed()
        }
    }
}
