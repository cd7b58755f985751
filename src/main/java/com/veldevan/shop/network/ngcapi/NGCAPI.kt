/*
 * Defines the JSON:API document shapes for cart responses and a shared decoder that turns an HTTP
 * response body into one of them. Callers pass a document class and a list of custom adapters to
 * parseDocument. parseDocument reports each failure on the given AuthAction and returns null, so
 * callers check both the result and whether the action has concluded. The nested EndPoint, Value,
 * Query, Resource and Included types have no members here. Included is the parameter type of
 * NGCSynchable.setIncluded.
 */
package com.veldevan.shop.network.ngcapi

import com.veldevan.kernel.AppError
import com.veldevan.kernel.HttpRequest
import com.veldevan.shop.model.ngc.CartLinks
import com.veldevan.shop.model.ngc.CartMap
import com.veldevan.shop.model.ngc.CartMeta
import com.veldevan.shop.model.ngc.JsonStringList
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.CoercingJSONDecoder
import com.veldevan.shop.network.jsonapi.JsonApiDocument
import com.veldevan.shop.network.jsonapi.JsonApiErrorObject
import com.veldevan.shop.network.jsonapi.JsonIncluded
import com.squareup.moshi.Json

class NGCAPI {
    class EndPoint {
        companion object
    }
    class Value {
        companion object
    }
    class Query {
        companion object
    }
    object Resource
    class Included

    /**
     * Cart document used to encode the create-cart request body; all its fields are private, so
     * code outside the class reads nothing back from it.
     */
    data class SingleCartResponse(
            private val data: CartMap?,
            private val errors: List<JsonApiErrorObject>?,
            private val links: CartLinks?,
            private val meta: CartMeta?
    ) : JsonApiDocument<CartMap, CartLinks, CartMeta>

    /**
     * Single-cart reply whose data is public for callers; included is declared as a list of
     * strings, marked for the string-list adapter passed in customAdapters.
     */
    data class SingleCartResponseWithIncluded(
            val data: CartMap?,
            private val errors: List<JsonApiErrorObject>?,
            private val links: CartLinks?,
            private val meta: CartMeta?,
            @JsonStringList @Json(name = "included") override val included: List<String>?
    ) : JsonApiDocument<CartMap, CartLinks, CartMeta>, JsonIncluded

    /**
     * Reply from the carts listing; data is a list, and callers treat an empty list differently
     * from a null one.
     */
    data class CartsResponse(
            val data: List<CartMap>?,
            private val errors: List<JsonApiErrorObject>?,
            private val links: CartLinks?,
            private val meta: CartMeta?,
            @JsonStringList @Json(name = "included") override val included: List<String>?
    ) : JsonApiDocument<List<CartMap>, CartLinks, CartMeta>, JsonIncluded

    companion object {
        /**
         * Relationship names handed to buildNgcUrl by both the cart fetch and the cart create.
         */
        val relationshipNames = listOf("lineItems", "payments", "promotions", "shippingAddresses", "shippingMethods")

        // Decodes the response body into [type]; empty or unparsable bodies are reported on [action].
        fun <T : JsonApiDocument<*, *, *>> parseDocument(
                type: Class<T>, request: HttpRequest, action: AuthAction, customAdapters: List<Any>
        ): T? {
            val bytes = request.responseBytes
            // Null and zero-length bodies are both reported as empty_api_response, and no decode
            // is attempted.
            if (bytes == null || bytes.isEmpty()) {
                action.failWithError(AppError(action.sessionKey, "error.app.ngc", "empty_api_response", request))
                return null
            }

            try {
                // A null decode and a thrown exception both map to cant_parse_response; only the
                // thrown case carries the exception message as detail.
                val parsed = CoercingJSONDecoder().decode(type, bytes, customAdapters)
                if (parsed == null) {
                    action.failWithError(AppError(action.sessionKey, "error.app.ngc", "cant_parse_response", null, request))
                } else {
                    if (parsed is JsonIncluded) {
                        val includedAsStrings = parsed.included
                        if (includedAsStrings.isNullOrEmpty()) {
                        }
                    }

                    return parsed
                }
            } catch (e: Throwable) {
                action.failWithError(AppError(action.sessionKey, "error.app.ngc", "cant_parse_response", e.localizedMessage, request))
            }
            // Reached only after failWithError has been called, so a null return here always
            // follows a reported error.
            return null
        }
    }
}
