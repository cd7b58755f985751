/*
 * Brings the locally stored shopping bag in line with the server's current order. sync first syncs
 * the coupon and fetches the server order, then checks that order against the bag through
 * applyResponse with ensureIsSameOrder set. It then walks each local item and sends a remove, gift
 * card add, update or add request, chosen by the item's quantity, product type and server id. Each
 * request's order response replaces orderResponse, so the last one reaches a second applyResponse
 * pass, together with the map of items that no request covered; that pass applies server data and
 * deletes stale items. Nearly every step returns as soon as rootAction is concluded, and syncDate,
 * taken once, is the cutoff that separates local edits made during the sync from state the sync
 * may overwrite.
 */
package com.veldevan.shop.network.atgapi.api

import android.text.TextUtils
import com.veldevan.kernel.AppError
import com.veldevan.kernel.Currency
import com.veldevan.kernel.HttpRequest
import com.veldevan.kernel.JsonUtil
import com.veldevan.kernel.Logger
import com.veldevan.kernel.StringUtil
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DataObject
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.DataObjectStatus
import com.veldevan.shop.model.ErrorState
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.OrderCreditCard
import com.veldevan.shop.model.OrderGiftCard
import com.veldevan.shop.model.OrderItem
import com.veldevan.shop.model.OrderShippingMethod
import com.veldevan.shop.model.OrderType
import com.veldevan.shop.model.ProductDeliveryStatus
import com.veldevan.shop.model.ProductType
import com.veldevan.shop.model.Validation
import com.veldevan.shop.model.findByUid
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.atgapi.ATGAuthority
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.Date

/**
 * Holds no state besides LOG_TAG; everything a run needs comes from the passed AuthAction and the
 * bag it reaches through dataObject.
 */
object ATGShoppingBagSyncAPI {
    private const val LOG_TAG = "ATGShoppingBagSyncAPI"

    /**
     * Performs a sync against ATG to ensure that the state of the local order is
     * consistent with the state of the order on the server.
     */
    @JvmStatic
    fun sync(rootAction: AuthAction, nested: Boolean) {
        // Only an ATGAuthority supplies the locale query, URLs and headers used below, so any
        // other authority fails the action with wrong_authority before any network call.
        val authority = rootAction.authority
        if (authority !is ATGAuthority) {
            rootAction.failWithError(AppError(rootAction.sessionKey, "wrong_authority"))
            return
        }

        // Every request path below is suffixed with this query; when it is null the method returns
        // at once without concluding rootAction itself.
        val localeQuery = authority.buildLocaleQuery(rootAction, null, false, true) ?: return

        // All later steps read and write through this one bag reference, so later requests see the
        // local changes made by earlier ones.
        val bag = Order(rootAction.dataObject).currentBag

        // Sync the coupon code unless it is applied and its code is empty
        val isCouponCodeExpect = bag.findCouponCode().isCodeMissing()
        // The coupon sync runs when isCouponCodeExpect is false or the code is non-empty; it is
        // skipped only when isCodeMissing reports true and the code is empty.
        if (!isCouponCodeExpect || !TextUtils.isEmpty(bag.findCouponCode().getCode())) {
            // The nested action shares rootAction's type, data object and context; its callback
            // only forwards failure, so a successful coupon sync leaves rootAction open for the
            // steps below.
            ATGCheckoutCouponCodeSyncAPI.sync(AuthAction(rootAction.type, rootAction.dataObject, rootAction.callingContext, object: AuthAction.Callback {
                override fun onConcluded(completed: AuthAction, success: Boolean, e: AppError?) {
                    if (!success) {
                        rootAction.conclude(success, e, null)
                    }
                }
            }))
            // If the callback has already concluded rootAction by the time the call returns, the
            // bag sync stops here instead of issuing requests for a finished action.
            if (rootAction.isConcluded) return
        }


        // Taken once before any request; items whose timestamp is later than this were edited
        // locally during the sync and keep their local quantity in both applyResponse passes.
        val syncDate = Date()
        // Holds the latest order JSON; each item request replaces it, and whatever it holds after
        // the loop feeds the final applyResponse pass.
        var orderResponse: JSONObject? = null

        // A null result skips all item work and goes to the else branch at the end, which fails
        // the action unless it is already concluded.
        val preOrderResponse = ATGGetCurrentOrderAPI.fetchCurrentOrder(rootAction)

        if (null != preOrderResponse) {
            orderResponse = preOrderResponse

            // See if the order has any payment.
            var paymentMatch = false
            // Local payment counts as present when there is a credit card or at least one gift
            // card.
            if ((bag.findCreditCard() != null) || (bag.findGiftCards().size > 0)) {
                paymentMatch = true
            }

            var orderMatch = false
            // orderMatch needs both the same server order id and local payment; it only decides
            // whether the payment method sync runs after the item loop.
            if (bag.serverUid == JsonUtil.getString(preOrderResponse, "id") && paymentMatch) {
                orderMatch = true
            }

            // First pass with ensureIsSameOrder true and an empty unsynced map, so it checks the
            // fetched order against the bag and can delete nothing; false means that check failed
            // and the sync stops.
            var applyResponse = ATGShoppingBagSyncAPI.applyResponse(bag, preOrderResponse, HashMap(), syncDate, rootAction, true)
            if (!applyResponse) {
                return
            }

            // Starts as every item of the bag; each item handled by a gift card, update or add
            // request, and each gift card without a price, is removed, so what remains reaches the
            // final pass as items no request confirmed.
            val unsyncedItemMap = bag.findItemsByKeyAll() as HashMap<String, DataObject>
            // Set only in the removal branch when the bag lists Bopis items; it triggers at most
            // one nested resync after the loop.
            var changedShippingMethod = false
            for (item in bag.findItemMap().values) {
                val itemProduct = item.product
                var skuId = item.skuUid
                var productId = item.productUid
                var itemId = item.serverUid

                var itemErrors: MutableList<ErrorState>? = null

                // An item lacking either id cannot be sent, so it is skipped and stays in
                // unsyncedItemMap.
                if (skuId == null || productId == null) {
                    Logger.e(LOG_TAG, "Missing product/sku for $item")
                    continue
                }
                // Zero quantity means removal: an item with a server id is removed on the server,
                // an item without one was never sent and is only cleared locally.
                if (item.quantity == 0) {
                    if (itemId != null) {
                        var path = "order/removeitem?" + localeQuery
                        var url = authority.buildApiUrl(path)
                        if (url == null) {
                            rootAction.failWithError(AppError(rootAction.sessionKey, "invalid_url", path, true))
                            return
                        }

                        var request = HttpRequest(url)
                        authority.addHeaders(request, rootAction)
                        // The local item's server id is sent as commerceItemId; the response
                        // carries the whole updated order.
                        request.setPostParam(itemId, "commerceItemId")
                        request.send()

                        // Any status other than 200 is handed to the authority and the sync
                        // returns with no further requests.
                        if (request.responseCode != HttpURLConnection.HTTP_OK) {
                            authority.handleUnexpectedResponse(rootAction, request)
                            return
                        }

                        itemErrors = mutableListOf()

                        // handleOrderResponse fills itemErrors with item-level problems and can
                        // conclude rootAction, which is checked right after.
                        orderResponse = ATGGetCurrentOrderAPI.handleOrderResponse(request, rootAction,
                            true, "remove item", itemErrors, null, null, null)
                        if (rootAction.isConcluded) return

                        // Records the removal locally with the server id, the collected errors and
                        // syncDate as timestamp.
                        item.updateQuantity(itemId, 0, "network", itemErrors, syncDate, true,
                            rootAction.callingContext)
                        // A server error after removal becomes an ErrorState on the shipping
                        // destination; otherwise the destination is revalidated with no errors,
                        // except when the profile uses the Dav suggestion while items are pending,
                        // where it is left untouched.
                        var error = JsonUtil.getString(orderResponse, "error")
                        var shippingAddress = bag.shippingAddress
                        var usingDavSuggestion = shippingAddress?.getProfileUsingDavSuggestion() ?: false
                        if (null != error) {
                            // The error field is read twice: once as the code to map and once,
                            // with HTML stripped, as the message; a null ErrorState leaves the
                            // destination unchanged.
                            var errorState = Validation.errorStateForErrorCode(
                                error,
                                null,
                                "network",
                                StringUtil.stripHtml(JsonUtil.getString(orderResponse, "error")))
                            if (errorState != null) {
                                var validationErrors = mutableListOf<ErrorState>(errorState)
                                shippingAddress?.updateAndValidateShipDestination("network", validationErrors, syncDate, true,
                                    rootAction.callingContext)
                            }
                        } else if (usingDavSuggestion && bag.hasPendingItems()) {
                        } else {
                            shippingAddress?.updateAndValidateShipDestination("network", mutableListOf(), syncDate, false,
                                rootAction.callingContext)
                        }

                        // After removing a Bopis item, every other Bopis item that carries a
                        // network conflicting_bopis_store error is marked unsynced, as that
                        // conflict may no longer hold.
                        if (item.orderType == OrderType.Bopis) {
                            for (bopisItem in bag.findBopisItems()) {
                                if (bopisItem != item) {
                                    var storeErrors = mutableListOf<ErrorState>()
                                    var storeErrorListOfErrorStates = bopisItem.getErrors()
                                    for (errState in storeErrorListOfErrorStates) {
                                        if ("network" == errState.namespace) {
                                            if ("conflicting_bopis_store" == errState.code) {
                                                storeErrors.add(errState)
                                            }
                                        }
                                    }
                                    if (storeErrors.size > 0) {
                                        bopisItem.setSynced(false)
                                    }
                                }
                                // Set on each pass of the Bopis loop, including for the removed
                                // item itself, so it is true whenever findBopisItems returns any
                                // item here.
                                changedShippingMethod = true
                            }
                        }
                    } else {
                        // With no server id the item was never sent, so it is only cleared locally
                        // with an empty error list.
                        item.updateQuantity(null, 0, "network", mutableListOf(),
                            syncDate, true, rootAction.callingContext)
                    }
                    // Removed items are not taken out of unsyncedItemMap, so the final pass
                    // deletes them if the server no longer lists them and their timestamp and
                    // synced flag allow it.
                    continue
                }

                // Gift cards go to their own endpoint whether or not they already have a server
                // id; one without a price is not sent and is dropped from unsyncedItemMap so the
                // final pass will not delete it.
                if (itemProduct != null && itemProduct.getProductType() === ProductType.GIFT_CARD) {
                    val price = item.price
                    if (price == null) {
                        val uid = item.uid
                        unsyncedItemMap.remove(uid)
                        continue
                    }
                    var path: String = "order/addgiftcard?" + localeQuery
                    var url = authority.buildApiUrl(path)
                    if (url == null) {
                        rootAction.failWithError(AppError(rootAction.sessionKey, "invalid_url", path, true))
                        return
                    }

                    var request = HttpRequest(url)
                    authority.addHeaders(request, rootAction)
                    request.setPostParam("json", "_type")
                    // toInt drops any fractional part of the amount, so 25.75 is sent as 25.
                    request.setPostParam(price.amount.toInt().toString(), "amount")
                    request.setPostParam(productId, "productId")
                    // Only the difference to the server quantity is sent: a local quantity of 3
                    // against a server quantity of 1 sends 2.
                    request.setPostParam((item.quantity - item.serverQuantity).toString(), "quantity")
                    request.send()

                    if (request.responseCode != HttpURLConnection.HTTP_OK) {
                        authority.handleUnexpectedResponse(rootAction, request)
                        return
                    }

                    itemErrors = mutableListOf()
                    var listOfErrorStates = itemErrors as MutableList<ErrorState>
                    orderResponse = ATGGetCurrentOrderAPI.handleOrderResponse(request, rootAction,
                        true, "add gift card", listOfErrorStates, null, null, null)
                    if (rootAction.isConcluded) return

                    // A null timestamp counts as syncDate and passes the check; a timestamp later
                    // than syncDate means the item changed during the sync, so its local quantity
                    // is left alone.
                    var itemTimestamp = item.timestamp
                    if (itemTimestamp == null) {
                        itemTimestamp = syncDate
                    }
                    if (itemTimestamp == null || itemTimestamp!!.getTime() <= syncDate!!.getTime()) {
                        item.updateQuantity(null, 0, "network", listOfErrorStates,
                            itemTimestamp, itemErrors.isEmpty(), rootAction.callingContext)
                    }
                    val uid = item.uid
                    unsyncedItemMap.remove(uid)
                } else if (itemId != null) {
                    var path: String = "order/updateitem?" + localeQuery
                    var url = authority.buildApiUrl(path)
                    if (url == null) {
                        rootAction.failWithError(AppError(rootAction.sessionKey, "invalid_url", path, true))
                        return
                    }

                    var request = HttpRequest(url)
                    authority.addHeaders(request, rootAction)
                    request.setPostParam(skuId, "catalogRefIds")
                    request.setPostParam(productId, "productId")
                    request.setPostParam(itemId, "commerceId")
                    request.setPostParam(item.quantity.toString(), "quantity")

                    request.send()

                    if (request.responseCode != HttpURLConnection.HTTP_OK) {
                        authority.handleUnexpectedResponse(rootAction, request)
                        return
                    }

                    itemErrors = mutableListOf()
                    var listOfErrorStates = itemErrors as MutableList<ErrorState>

                    // The item and syncDate are passed here, unlike in the remove and gift card
                    // calls.
                    orderResponse = ATGGetCurrentOrderAPI.handleOrderResponse(request, rootAction,
                        true, "update item", listOfErrorStates, null, item, syncDate)
                    if (rootAction.isConcluded) return

                    var itemTimestamp = item.timestamp
                    if (itemTimestamp == null) {
                        itemTimestamp = syncDate
                    }
                    if (itemTimestamp == null || itemTimestamp!!.getTime() <= syncDate!!.getTime()) {
                        item.updateQuantity(null, 0, "network", listOfErrorStates, itemTimestamp,
                            itemErrors.isEmpty(), rootAction.callingContext)
                    }
                    val uid = item.uid
                    unsyncedItemMap.remove(uid)
                } else {
                    // An item with no server id has never been sent and is added with its full
                    // local quantity.
                    var path: String = "order/additem?" + localeQuery
                    var url = authority.buildApiUrl(path)
                    if (url == null) {
                        rootAction.failWithError(AppError(rootAction.sessionKey, "invalid_url", path, true))
                        return
                    }

                    var request = HttpRequest(url)
                    authority.addHeaders(request, rootAction)
                    request.setPostParam(skuId, "catalogRefIds")
                    request.setPostParam(productId, "productId")
                    request.setPostParam(item.quantity.toString(), "quantity")

                    // The delivery type is sent only when the order type has a legacy value.
                    val deliveryType: String? = item.orderType.getLegacyValue()
                    if (deliveryType != null) {
                        request.setPostParam(deliveryType, "deliveryType")
                    }

                    // Pickup store data is sent only when Bopis is enabled and Config.isBBR is
                    // false, and only when the item has a store that yields pickup JSON.
                    if (!Config.getInstance().isBopisEnabled() || Config.isBBR) {
                    } else {
                        var store = item.getStore()
                        if (store != null) {
                            var pickupJson = store.pickupStoreJSON()
                            if (pickupJson != null) {
                                request.setPostParam(pickupJson, "pickupStoreInfo")
                            }
                        }
                    }

                    authority.addHeaders(request, rootAction)
                    request.send()

                    if (request.responseCode != HttpURLConnection.HTTP_OK) {
                        authority.handleUnexpectedResponse(rootAction, request)
                        return
                    }

                    itemErrors = mutableListOf()

                    orderResponse = ATGGetCurrentOrderAPI.handleOrderResponse(request,rootAction, true, "add item", itemErrors, bag, item, syncDate)
                    if (rootAction.isConcluded) return

                    var itemTimestamp = item.timestamp
                    if (itemTimestamp == null) {
                        itemTimestamp = syncDate
                    }
                    if (itemTimestamp == null || itemTimestamp!!.getTime() <= syncDate!!.getTime()) {
                        item.updateQuantity(null, 0, "network", itemErrors,
                            itemTimestamp, itemErrors.isEmpty(), rootAction.callingContext)
                    }
                    val uid = item.uid
                    unsyncedItemMap.remove(uid)

                    // After an add, only the first shipping group of the response is read; a
                    // missing array or group leaves remoteShippingMethodId null and skips the
                    // switch below.
                    val shippingGroups = JsonUtil.getJSONArray(orderResponse, "shippingGroups")
                    var singleShippingGroup = JsonUtil.getJSONObjectAt(shippingGroups, 0)

                    var remoteShippingMethodId = JsonUtil.getString(singleShippingGroup, "shippingMethod")
                    // When a default item is added while the bag's selected method is the Bopis
                    // method and the server reports a method id, the bag is switched to the
                    // server's method.
                    if (item.orderType === OrderType.Default &&
                        bag.shippingSelection.getShippingMethodServerUid() == Config.getInstance().getBopisShippingMethodUid() &&
                        remoteShippingMethodId != null) {
                        // The stored method with the server id is reused; otherwise one is created
                        // under the bag's uid, with the group's description and its priceInfo
                        // amount, or no price when the amount is absent.
                        val shippingMethod = OrderShippingMethod.create(bag)
                        val bopisShippingMethod = shippingMethod.findByUid(remoteShippingMethodId!!)
                        if (bopisShippingMethod != null) {
                            bag.setShippingMethod(bopisShippingMethod, rootAction.callingContext)
                        } else {
                            val shippingMethodDescription = JsonUtil.getString(singleShippingGroup, "shipMethodDescription")
                            val priceAmount = JsonUtil.getDouble(JsonUtil.getJSONObject(singleShippingGroup, "priceInfo"), "amount")
                            val bopisMethod = shippingMethod.createForKey(bag.uid, remoteShippingMethodId)
                            bopisMethod.updatePricing(shippingMethodDescription,
                                if (priceAmount != null) Currency(priceAmount) else null, null, null,
                                rootAction.callingContext)
                            bag.setShippingMethod(bopisMethod, rootAction.callingContext)
                        }
                    }
                    // After an add, the destination is revalidated when the profile uses the Dav
                    // suggestion: pending items give INVALID_HAZMAT_SHIP_DESTINATION, otherwise a
                    // default item marked reviewed gives INVALID_XBORDER_SHIP_DESTINATION, and
                    // with neither nothing changes.
                    var shippingAddress = bag.shippingAddress
                    var usingDavSuggestion = shippingAddress?.getProfileUsingDavSuggestion()
                    if (usingDavSuggestion != null && usingDavSuggestion) {
                        if (bag.hasPendingItems()) {
                            var errorState = Validation.errorStateForErrorCode("INVALID_HAZMAT_SHIP_DESTINATION", null,
                                "network", null)
                            if (errorState != null) {
                                var validationErrors = mutableListOf<ErrorState>(errorState)
                                shippingAddress?.updateAndValidateShipDestination("network", validationErrors, Date(),
                                    true, rootAction.callingContext)
                            }
                        } else {
                            var xBorderItems = bag.findDefaultItems()

                            var hasXBorderSuggestion = false
                            for (xBorderItem in xBorderItems) {
                                // reviewed is nullable, so only an explicit true counts; the first
                                // match ends the scan.
                                if (xBorderItem.reviewed != null && xBorderItem.reviewed == true) {
                                    hasXBorderSuggestion = true
                                    break
                                }
                            }
                            if (hasXBorderSuggestion) {
                                var errorState = Validation.errorStateForErrorCode("INVALID_XBORDER_SHIP_DESTINATION",
                                    null, "network", null)
                                if (errorState != null) {
                                    var validationErrors = mutableListOf<ErrorState>(errorState)
                                    shippingAddress?.updateAndValidateShipDestination("network", validationErrors,
                                        Date(), true, rootAction.callingContext)
                                }
                            }
                        }
                    }
                }
            }

            // The payment sync runs only when ids and local payment matched and
            // rootAction.isExpired is true; its failure concludes rootAction as failed, while
            // success leaves it open.
            if (orderMatch && rootAction.isExpired) {
                ATGCheckoutPaymentMethodSyncAPI.sync(
                    AuthAction(rootAction.type, rootAction.dataObject, rootAction.callingContext, object : AuthAction.Callback {
                        override fun onConcluded(completed: AuthAction, success: Boolean, e: AppError?) {
                            if (!success) {
                                rootAction.conclude(false, e, null)
                            }
                        }
                    }))
            }

            // The nested call passes nested = true, so at most one resync happens per top-level
            // call.
            if (changedShippingMethod && !nested && rootAction.isExpired) {
                sync(rootAction, true)
            }

            // A fresh fetch happens only when the last handled response left orderResponse null.
            orderResponse = orderResponse
                ?: ATGGetCurrentOrderAPI.fetchCurrentOrder(rootAction)

            // Still having no order fails the action, unless an earlier step already concluded it.
            if (null == orderResponse) {
                if (!rootAction.isConcluded) {
                    rootAction.failWithError(AppError(rootAction.sessionKey,
                        "missing_order_in_response", "Could not retrieve order (logically this should never happen)", true))
                }
                return
            }

            // Second pass with ensureIsSameOrder false: it applies the server data, deletes stale
            // entries left in unsyncedItemMap, and then syncs payments and shipping state.
            applyResponse = ATGShoppingBagSyncAPI.applyResponse(bag, orderResponse, unsyncedItemMap, syncDate, rootAction, false)
            if (!applyResponse) {
                return
            }

            // Earlier steps such as a failed payment sync may already have concluded the action,
            // so succeed is called only while it is still open.
            if (!rootAction.isConcluded) {
                rootAction.succeed()
            }
        } else {
            // Reached when the first fetch returned null; an action already concluded is left as
            // it is.
            if (!rootAction.isConcluded) {
                rootAction.failWithError(AppError(rootAction.sessionKey,
                    "error.app.atg", "missing_data_in_response", "Could not retrieve order (logically this should never happen)"))
            }
        }
    }

    /**
     * Applies the payment groups of the response to the order's credit cards and gift cards.
     */
    @JvmStatic
    fun syncPayments(order: Order, response: JSONObject, action: AuthAction, syncDate: Date): Boolean {
        // Queries the order's credit cards and gift cards with one filter and lets
        // applyPaymentGroups reconcile them with the response's payment groups.
        var changed = false
        val query = DataObjectFilter()
        query.yearCode = order.uid
        query.taxable = true
        query.giftCard = true
        val creditCards = OrderCreditCard.create(action.dataObject).queryMap<OrderCreditCard>(query)
        val giftCards = OrderGiftCard.create(action.dataObject).queryMap<OrderGiftCard>(query)
        // applyPaymentGroups sits left of the or, so it runs on every call regardless of changed.
        changed = ATGCheckoutPaymentMethodSyncAPI.applyPaymentGroups(response, creditCards, giftCards, action, syncDate) || changed
        return changed
    }

    /**
     * Processes the order response against the local order/items.
     */
    private fun applyResponse(order: Order, response: JSONObject, unsyncedItems: MutableMap<String, DataObject>, previousSyncTimestamp: Date,
                                           action: AuthAction, ensureIsSameOrder: Boolean): Boolean {
        // With ensureIsSameOrder the order-level data is only checked against the response;
        // otherwise it is applied. Both results hold success first and changed second.
        val results = if (ensureIsSameOrder) {
            ATGGetCurrentOrderAPI.checkOrderChanged(order, response, action)
        } else {
            ATGGetCurrentOrderAPI.applyOrderJson(order, response, action)
        }
        var success = results[0]
        var changed = results[1]
        if (!success) return false

        // Serves only as a finder and factory for items of this order.
        var updatedItem = OrderItem(order)

        var commerceItems = JsonUtil.getJSONArray(response, "commerceItems")
        // A missing commerceItems array means zero items, so only the cleanup loop and the payment
        // and shipping steps run.
        var itemCount = if (commerceItems != null) commerceItems!!.length() else 0
        for (i in 0 until itemCount) {
            var commerceItem = JsonUtil.getJSONObjectAt(commerceItems, i)
            var auxiliaryData = JsonUtil.getJSONObject(commerceItem, "auxiliaryData")
            var productDetails = JsonUtil.getJSONObject(auxiliaryData, "prodDetails")
            var skuSummary = JsonUtil.getJSONObject(auxiliaryData, "skuSummary")
            var productId = JsonUtil.getString(productDetails, "id")
            var skuId = ATGAPI.getLastSegment(JsonUtil.getString(skuSummary, "id"))
            val priceInfo = JsonUtil.getJSONObject(commerceItem, "priceInfo")
            // A skipped commerce item is not removed from unsyncedItems, so a matching local item
            // stays eligible for deletion below.
            if (auxiliaryData == null || productDetails == null || skuSummary == null
                || productId == null || skuId == null || priceInfo == null) {
                Logger.e(LOG_TAG, "No sku for commerce item " + (if (commerceItem != null) commerceItem!!.toString() else ""))
                continue
            }
            // Find the local item for this commerce item, or create a new one.
            var orderTypeStr = JsonUtil.getStringOrDefault(commerceItem, "itemDeliveryType", "")
            var orderType = OrderType.fromString(orderTypeStr)
            // Matching uses the order uid, product id, sku id and delivery type, so the same sku
            // with another delivery type becomes a separate local item.
            val existingItem = updatedItem.find(order.uid, productId, skuId, orderType)
            var item = existingItem
            if (item == null) {
                item = updatedItem.create(order.uid, productId, skuId, orderType, null, null)
            }

            // Keep the local quantity while it differs from the server quantity or has changed after the sync;
            // otherwise apply the server quantity.
            val serverQuantity = JsonUtil.getIntOrZero(commerceItem, "quantity")
            // By default the server quantity is applied with the sync timestamp; new items created
            // just above always take this path.
            var toUpdateQuantity = serverQuantity
            var toUpdateTimestamp: Date? = previousSyncTimestamp
            var applyQuantity = true
            // Checking pass: an existing item keeps its local quantity. Local 3 against server 2
            // sets applyQuantity to false and keeps the item's own timestamp, or the sync
            // timestamp when it has none; local 2 against server 2 applies the quantity and uses
            // the sync timestamp.
            if (ensureIsSameOrder) {
                if (existingItem != null) {
                    toUpdateQuantity = existingItem.quantity
                    applyQuantity = toUpdateQuantity == serverQuantity
                    toUpdateTimestamp = existingItem.timestamp
                    if (applyQuantity || toUpdateTimestamp == null) {
                        toUpdateTimestamp = previousSyncTimestamp
                    }
                }
            } else {
                // Applying pass: only an item whose timestamp is later than the sync timestamp
                // keeps its local quantity and timestamp; for example, one edited after sync
                // started shows 4 even if the server says 3.
                val itemTimestamp = existingItem?.timestamp
                if (itemTimestamp != null && previousSyncTimestamp.compareTo(itemTimestamp) < 0) {
                    toUpdateQuantity = item!!.quantity
                    toUpdateTimestamp = itemTimestamp
                    applyQuantity = false
                }
            }

            // Keeps the product images whose colorCode equals the sku's colorCode; with no match,
            // colour and image URL stay null.
            val imageDetails = JsonUtil.getJSONArray(productDetails, "imageDetails")
            var itemImageDetails = JSONArray()
            val colorCode = JsonUtil.getString(skuSummary, "colorCode")
            if (null != imageDetails) {
                for (j in 0 until imageDetails.length()) {
                    if (JsonUtil.getString(JsonUtil.getJSONObjectAt(imageDetails, j), "colorCode") == colorCode) {
                        itemImageDetails.put(JsonUtil.getJSONObjectAt(imageDetails, j))
                    }
                }
            }
            // The first matching image supplies the swatch colour name and the first imageInfo
            // entry as the image URL.
            val imageDetail = JsonUtil.getJSONObjectAt(itemImageDetails, 0)
            var itemColorCode: String? = null
            var itemImageUrl: String? = null
            if (imageDetail != null) {
                itemColorCode = JsonUtil.getString(imageDetail, "swatchColorName")
                val imageInfo = JsonUtil.getJSONArray(imageDetail, "imageInfo")
                if (null != imageInfo) {
                    if (imageInfo!!.length() > 0) {
                        itemImageUrl = JsonUtil.getStringAt(imageInfo, 0)
                    }
                }
            }

            var initialErrors: MutableList<ErrorState> = mutableListOf()

            // if we have an error of type item limit hit we want to maintain the current quantity as displayed to the user
            if (serverQuantity != item!!.quantity
                && item!!.hasErrorInNamespace("network", "item_limit_reached")) {
                initialErrors = item!!.getErrors().toMutableList()
                toUpdateQuantity = item!!.quantity
            }

            // apply a unavailable error state
            if (orderType !== OrderType.Bopis
                && !JsonUtil.getBooleanOrFalse(commerceItem, "skuAvailable")) {
                initialErrors.add(ErrorState("network", "out_of_stock",
                    Controller.getInstance().getString(R.string.error_state_sku_unavailable),
                    "skuAvailable", null))
            }
            var deliveryStatus = JsonUtil.getString(auxiliaryData, "productDeliveryStatus")
            // A missing productDeliveryStatus leaves the status null instead of mapping an empty
            // value.
            var productDeliveryStatus = if (deliveryStatus != null) ProductDeliveryStatus.fromAtgValue(deliveryStatus!!) else null

            // filters if product is not returnable from either the commerce item or the product
            val isNonReturnable = JsonUtil.getBooleanOrFalse(commerceItem, "nonReturnable") ||
                JsonUtil.getBooleanOrFalse(productDetails, "nonReturnable")

            // A true result from update marks the order changed, which triggers the single
            // notification at the end.
            if (item!!.update(
                    JsonUtil.getString(commerceItem, "commerceItemId"),
                    toUpdateQuantity,
                    serverQuantity,
                    JsonUtil.getString(productDetails, "displayName"),
                    itemColorCode,
                    JsonUtil.getString(skuSummary, "size"),
                    itemImageUrl,
                    Currency.fromDouble(JsonUtil.getDouble(priceInfo, "listPrice")),
                    JsonUtil.getBoolean(priceInfo, "discounted"), isNonReturnable,
                    JsonUtil.getBoolean(priceInfo, "onSale"),
                    Currency.fromDouble(JsonUtil.getDouble(priceInfo, "salePrice")),
                    Currency.fromDouble(JsonUtil.getDouble(priceInfo, "rawTotalPrice")),
                    Currency.fromDouble(JsonUtil.getDouble(priceInfo, "amount")),
                    JsonUtil.getString(priceInfo, "currencyCode"), productDeliveryStatus,
                    OrderType.fromString(JsonUtil.getString(commerceItem, "itemDeliveryType")),
                    JsonUtil.getString(commerceItem, "pickupStoreNumber"),
                    "network", initialErrors, toUpdateTimestamp,
                    JsonUtil.getBoolean(skuSummary, "isIneligible"),
                    applyQuantity, action.callingContext)) {

                changed = true
            }
            // The server listed this item, so it is kept out of the cleanup loop.
            unsyncedItems.remove(item!!.uid)


        }

        // Items the server did not list are considered for deletion; only OrderItem entries are
        // handled.
        for (unsyncedObject in unsyncedItems.values) {
            if (unsyncedObject is OrderItem) {
                val unsyncedItem = unsyncedObject as OrderItem
                var itemTimestamp = unsyncedItem.timestamp
                if (itemTimestamp == null) {
                    itemTimestamp = previousSyncTimestamp
                }
                // itemTimestamp is never null here, so deletion needs a timestamp not later than
                // the sync timestamp and isSynced true; items marked unsynced or edited after the
                // sync started survive.
                if (itemTimestamp == null || itemTimestamp!!.getTime() <= previousSyncTimestamp.getTime()
                    && unsyncedItem.isSynced()) {
                    unsyncedItem.delete()
                    // A status notification is sent only for deleted items that still had a
                    // nonzero quantity.
                    if (unsyncedItem.quantity != 0) {
                        DataObjectStatus.notifyStatus(unsyncedItem, action.callingContext)
                    }
                    changed = true
                }
            }
        }

        // Payments and shipping are touched only in the applying pass, never while merely checking
        // the order.
        if (!ensureIsSameOrder) {
            // Sync payment methods/gift cards
            if (syncPayments(order, response, action, previousSyncTimestamp)) {
                changed = true
            }
            val shippingGroups = JsonUtil.getJSONArray(response, "shippingGroups")
            // With no shipping groups, the address and the shipping selection are marked unsynced;
            // each setSynced that returns true counts as a change.
            if (shippingGroups == null || shippingGroups!!.length() == 0) {
                val shippingAddress = order.shippingAddress
                var shippingMethod = order.shippingSelection

                if (shippingAddress != null && shippingAddress.setSynced(false)) {
                    changed = true
                }
                if (shippingMethod.setSynced(false)) {
                    changed = true
                }
            }
        }
        // The order is notified once after all item, payment and shipping changes, not once per
        // item.
        if (changed) {
            DataObjectStatus.notifyStatus(order, action.callingContext)
        }

        // Only a failed order check or apply at the top makes this method return false.
        return true
    }
}
