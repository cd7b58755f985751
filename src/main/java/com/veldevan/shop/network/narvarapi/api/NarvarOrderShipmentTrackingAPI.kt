/*
 * Fetches one order's shipment tracking from the Narvar API and stores it locally. The action
 * supplies the order number, and the authority builds the URL, adds headers and handles non-200
 * replies. The body is parsed with Moshi into the nested Response classes, then each shipment and
 * its items are written as OrderShipment and OrderShipmentItem objects. Every failure calls
 * failWithError or handleUnexpectedResponse and returns at once, so succeed runs only after all
 * checks pass. The Fields constants give the JSON keys used in the @Json annotations of the data
 * classes.
 */
package com.veldevan.shop.network.narvarapi.api

import com.veldevan.kernel.AppError
import com.veldevan.kernel.DateUtil
import com.veldevan.kernel.HttpRequest
import com.veldevan.kernel.Logger
import com.veldevan.shop.model.DataObjectSource
import com.veldevan.shop.model.OrderShipment
import com.veldevan.shop.model.OrderShipmentItem
import com.veldevan.shop.model.getOrCreate
import com.veldevan.shop.network.buildMoshi
import com.veldevan.shop.network.narvarapi.NarvarAuthority
import com.veldevan.shop.network.narvarapi.action.OrderShipmentTrackingAction
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.net.HttpURLConnection
import java.util.Date

/**
 * Holds no state; all work happens in the companion object, which is called with an action and the
 * authority that serves it.
 */
class NarvarOrderShipmentTrackingAPI {

    /**
     * ORDERS is the first segment of the request path built in performOrderTrackingUpdate.
     */
    private class Query {
        companion object {
            const val ORDERS = "orders"
        }
    }

    /**
     * JSON keys for the snake_case fields; properties whose names already match their key (sku,
     * shipments, delivery, quantity) take no annotation.
     */
    private class Fields {
        companion object {
            const val ORDER_ITEMS = "order_items"
            const val CARRIER_MONIKER = "carrier_moniker"
            const val TRACKING_NUMBER = "tracking_number"
            const val ESTIMATED_DATE = "estimated_date"
            const val GUARANTEED_DATE = "guaranteed_date"
            const val STATUS_CODE = "status_code"
            const val STATUS_TIMESTAMP = "status_timestamp"
            const val ITEMS_INFO = "items_info"
        }
    }

    /**
     * DOMAIN marks errors raised for this API: a missing order number and errors reported by the
     * server.
     */
    private class ErrorFields {
        companion object {
            const val DOMAIN = "error.app.narvar"
        }
    }

    /**
     * Top-level answer; both parts are nullable, so either may be absent;
     * performOrderTrackingUpdate checks errors before orderInfo.
     */
    @JsonClass(generateAdapter = true)
    data class Response(
        val errors: List<Error>?,
        @Json(name = "order_info") val orderInfo: OrderInfo?
    ) {
        /**
         * Both fields are non-null, so an error entry lacking code or message fails parsing of the
         * whole answer.
         */
        @JsonClass(generateAdapter = true)
        data class Error(
            val code: Int,
            val message: String
        )

        /**
         * A null shipments list is read as empty, so the action succeeds and stores nothing.
         */
        @JsonClass(generateAdapter = true)
        data class OrderInfo(
            @Json(name = Fields.ORDER_ITEMS) val orderItems: List<OrderItem>?,
            val shipments: List<Shipment>?
        ) {
            @JsonClass(generateAdapter = true)
            data class OrderItem(val sku: String)

            /**
             * carrierMoniker and trackingNumber are required and together form the stored shipment
             * uid; statusCode is looked up in statusByCode.
             */
            @JsonClass(generateAdapter = true)
            data class Shipment(
                @Json(name = Fields.CARRIER_MONIKER) val carrierMoniker: String,
                @Json(name = Fields.TRACKING_NUMBER) val trackingNumber: String,
                @Json(name = Fields.STATUS_CODE) val statusCode: String?,
                @Json(name = Fields.STATUS_TIMESTAMP) val statusTimestamp: String?,
                val delivery: Delivery?,
                @Json(name = Fields.ITEMS_INFO) val itemsInfo: List<Item>?
            ) {
                /**
                 * A null quantity is stored as 0.
                 */
                @JsonClass(generateAdapter = true)
                data class Item(
                    val sku: String,
                    val quantity: Int?
                )

                /**
                 * Both dates are ISO strings passed through DateUtil.parseIsoDate; guaranteedDate
                 * goes to update before estimatedDate.
                 */
                @JsonClass(generateAdapter = true)
                data class Delivery(
                    @Json(name = Fields.ESTIMATED_DATE) val estimatedDate: String?,
                    @Json(name = Fields.GUARANTEED_DATE) val guaranteedDate: String?
                )
            }
        }
    }

    companion object {

        /**
         * GET orders/{order number}. Each shipment of the answer is stored as an OrderShipment of
         * the order (keyed by carrier and tracking number, which the table holds unique) with its
         * items as OrderShipmentItems; an answer carrying errors fails the action with the first.
         */
        fun performOrderTrackingUpdate(action: OrderShipmentTrackingAction, authority: NarvarAuthority) {
            val order = action.order
            // A null server uid means there is nothing to ask Narvar for, so the action fails
            // before any request is built.
            val orderNumber = action.getActionKeyExtras()
            if (orderNumber == null) {
                action.failWithError(AppError(action.sessionKey, ErrorFields.DOMAIN, "missing_order_number"))
                return
            }
            // For example, order number A123 gives the path orders/A123.
            val path = Query.ORDERS + "/" + orderNumber
            val url = authority.buildApiUrl(path)
            // buildApiUrl can return null; the failing path is carried in the error.
            if (url == null) {
                action.failWithError(AppError(action.sessionKey, "invalid_url", path, true))
                return
            }
            val request = HttpRequest(url)
            authority.addHeaders(request, action)
            // Stops here if the action concluded while headers were added, so no request is sent.
            if (action.isConcluded) return
            request.send()
            // If the action concluded while the request ran, the reply is ignored.
            if (action.isConcluded) return
            // Any status other than 200, including other 2xx codes, goes to the authority's shared
            // handling.
            if (request.responseCode != HttpURLConnection.HTTP_OK) {
                authority.handleUnexpectedResponse(action, request)
                return
            }

            // A null body is parsed as an empty string; any parse exception is logged and becomes
            // null, so both cases end at the failure below.
            val response = try {
                buildMoshi(null).adapter(Response::class.java).fromJson(request.responseString ?: "")
            } catch (e: Exception) {
                Logger.e(authority, "Failed to parse tracking response", e)
                null
            }
            if (response == null) {
                action.failWithError(AppError(action.sessionKey, null, "cant_parse_json_response", "Failed to parse tracking response", request))
                return
            }
            // Only the first server error is reported, its code as a string (code 404 becomes
            // "404"); the return leaves performOrderTrackingUpdate itself, not just the lambda.
            response.errors?.firstOrNull()?.let { error ->
                action.failWithError(AppError(action.sessionKey, ErrorFields.DOMAIN, error.code.toString(), error.message, request))
                return
            }
            val orderInfo = response.orderInfo
            // An answer with neither errors nor order_info fails.
            if (orderInfo == null) {
                action.failWithError(AppError(action.sessionKey, null, "missing_order_info", "Missing order_info.", request))
                return
            }

            // One timestamp is shared by every shipment updated in this pass.
            val now = Date()
            for (shipment in orderInfo.shipments.orEmpty()) {
                // Carrier ups and tracking number 1Z9 give uid ups:1Z9; the same pair maps to the
                // same uid on each fetch, so a refetch updates the existing shipment.
                val shipmentUid = shipment.carrierMoniker + ":" + shipment.trackingNumber
                val orderShipment = OrderShipment(order).getOrCreate(shipmentUid, DataObjectSource.Local)
                // A status code absent from statusByCode, or null, becomes Other; for example 606
                // has no entry and maps to Other.
                orderShipment.update(
                    order.uid,
                    shipment.carrierMoniker,
                    shipment.trackingNumber,
                    statusByCode[shipment.statusCode] ?: OrderShipment.Status.Other,
                    DateUtil.parseIsoDate(shipment.statusTimestamp),
                    now,
                    DateUtil.parseIsoDate(shipment.delivery?.guaranteedDate),
                    DateUtil.parseIsoDate(shipment.delivery?.estimatedDate),
                    action.callingContext
                )
                // Item uids extend the shipment uid with the sku, e.g. ups:1Z9:SKU1; a sku
                // repeated within one shipment updates the same item, and the last quantity stays.
                for (item in shipment.itemsInfo.orEmpty()) {
                    val shipmentItem = OrderShipmentItem(order).getOrCreate(shipmentUid + ":" + item.sku, DataObjectSource.Local)
                    shipmentItem.update(shipmentUid, item.sku, item.quantity ?: 0, action.callingContext)
                }
            }
            // Reached only after every shipment and item in the answer has been stored.
            action.succeed()
        }

        // Maps Narvar shipment status codes to the app's shipment statuses
        val statusByCode = mapOf(
            "100" to OrderShipment.Status.Processing,
            "101" to OrderShipment.Status.Processing,
            "200" to OrderShipment.Status.Processing,
            "300" to OrderShipment.Status.InTransit,
            "301" to OrderShipment.Status.InTransit,
            "302" to OrderShipment.Status.InTransit,
            "303" to OrderShipment.Status.InTransit,
            "304" to OrderShipment.Status.InTransit,
            "305" to OrderShipment.Status.InTransit,
            "306" to OrderShipment.Status.InTransit,
            "307" to OrderShipment.Status.InTransit,
            "308" to OrderShipment.Status.InTransit,
            "315" to OrderShipment.Status.InTransit,
            "319" to OrderShipment.Status.InTransit,
            "320" to OrderShipment.Status.InTransit,
            "321" to OrderShipment.Status.InTransit,
            "400" to OrderShipment.Status.OutForDelivery,
            "401" to OrderShipment.Status.OutForDelivery,
            "500" to OrderShipment.Status.Delivered,
            "501" to OrderShipment.Status.Delivered,
            "502" to OrderShipment.Status.Delivered,
            "503" to OrderShipment.Status.Delivered,
            "600" to OrderShipment.Status.Delayed,
            "601" to OrderShipment.Status.Delayed,
            "602" to OrderShipment.Status.Delayed,
            "603" to OrderShipment.Status.Delayed,
            "604" to OrderShipment.Status.Delayed,
            "605" to OrderShipment.Status.Delayed,
            "607" to OrderShipment.Status.Delayed,
            "608" to OrderShipment.Status.Delayed,
            "609" to OrderShipment.Status.Delayed,
            "700" to OrderShipment.Status.Undeliverable,
            "701" to OrderShipment.Status.Undeliverable,
            "702" to OrderShipment.Status.Undeliverable,
            "703" to OrderShipment.Status.Undeliverable,
            "704" to OrderShipment.Status.Undeliverable,
            "705" to OrderShipment.Status.Undeliverable,
            "706" to OrderShipment.Status.Undeliverable,
            "708" to OrderShipment.Status.Undeliverable,
            "709" to OrderShipment.Status.Undeliverable,
            "710" to OrderShipment.Status.Undeliverable,
            "711" to OrderShipment.Status.Exception,
            "800" to OrderShipment.Status.Exception,
            "801" to OrderShipment.Status.Exception,
            "802" to OrderShipment.Status.Exception,
            "803" to OrderShipment.Status.Exception,
            "900" to OrderShipment.Status.Other,
            "0" to OrderShipment.Status.Other
        )
    }
}
