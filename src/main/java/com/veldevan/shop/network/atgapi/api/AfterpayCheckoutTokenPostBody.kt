/*
 * Builds the JSON request body for an Afterpay checkout token from an Order. The constructor reads
 * the order once and copies the amount due, consumer details, a shipping address, one line per
 * order item, the merchant redirect URLs and the order's server uid into nested inner-class
 * objects. toJson then turns each of these into its own JSONObject and assembles them under fixed
 * keys. For Bopis orders the pickup store stands in for the shipping address. The fields are set
 * only in init, so later changes to the order do not show up in the JSON.
 */
package com.veldevan.shop.network.atgapi.api

import com.veldevan.shop.model.IAddress
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.OrderShippingAddress
import com.veldevan.shop.model.OrderType
import com.veldevan.shop.model.ProfileInfo
import com.veldevan.shop.model.Region

import org.json.JSONArray
import org.json.JSONObject

class AfterpayCheckoutTokenPostBody(
    order: Order,
    merchantRedirectConfirmUrl: String,
    merchantRedirectCancelUrl: String
) {
    private val order: Order
    private var amount : Amount
    private var consumer : Consumer
    private var shipping : Address
    private var items : ArrayList<Item>
    private var merchant: Merchant
    private var merchantReference: String?
    private var courier: Courier? = null

    init {
        this.order = order
        this.items = ArrayList()
        // For Bopis orders the address comes from the order's pickup store, otherwise from its
        // shipping address; if it is null, every address-derived value below becomes null.
        val address: IAddress? = if (order.orderType == OrderType.Bopis) {
            order.findPickupStore()
        } else {
            order.shippingAddress
        }
        // toPlainString writes the number without exponent notation, so a value of 1E+2 is sent as
        // "100".
        amount = Amount(order.getAmountDue().toPlainString(), order.currencyCode)
        val profile = ProfileInfo(order).singleton()
        val shippingAddress: OrderShippingAddress? = order.shippingAddress
        // The consumer phone number is the chosen address's addressLine3. Each name and email
        // field prefers the profile and falls back separately to the shipping address, so a
        // profile with no first name still gets the shipping firstName.
        consumer = Consumer(address?.addressLine3, profile.firstName ?: shippingAddress?.firstName, profile.lastName ?: shippingAddress?.lastName, profile.emailAddress ?: shippingAddress?.email)
        // The courier is added only for Bopis orders whose current bag has items; otherwise
        // toJson leaves the "courier" key out.
        if (order.orderType == OrderType.Bopis && order.getCurrentBag().findAllItems().isNotEmpty()) {
            this.courier = Courier("INSTORE_PICKUP")
        }
        val region = Region(order).getSelectedRegion()
        // For Bopis orders the name is the pickup store's name, otherwise the shipping address's
        // full name; city and state fill area1 and region.
        shipping = Address(
            if (order.orderType == OrderType.Bopis)
                order.findPickupStore()?.storeName
            else shippingAddress?.fullName,
            address?.addressLine1,
            address?.city,
            address?.state,
            address?.postalCode,
            if (region == null) {
                ""
            } else {
                // Without a selected region the country code is an empty string, whereas the other
                // missing address parts stay null.
                region.getCountryCode()
            },
            address?.addressLine3
        )
        // One item per order item. Each price is the unit price, sent beside the quantity.
        for (orderItem in order.findAllItems()) {
            // A null effectivePrice gives a price Amount whose amount is null.
            items.add(Item(orderItem.name,
                orderItem.skuUid,
                orderItem.quantity,
                null,
                orderItem.color,
                Amount(orderItem.effectivePrice?.toPlainString(), orderItem.currencyCode))
            )
        }
        this.merchant = Merchant(merchantRedirectConfirmUrl, merchantRedirectCancelUrl)
        // The order's server uid is the merchant reference that ties the checkout back to this
        // order.
        this.merchantReference = order.serverUid
    }

    /**
     * Builds new JSON objects on each call from the values captured in init. With org.json,
     * putting a null value removes the key, so null fields are left out rather than sent as JSON
     * null.
     */
    fun toJson() : JSONObject {
        val items = JSONArray()
        for (item in this.items) {
            items.put(item.toJson())
        }
        val json = JSONObject()
        with(json) {
            put("amount", amount.toJson())
            put("consumer", consumer.toJson())
            put("shipping", shipping.toJson())
            put("items", items)
            put("merchant", merchant.toJson())
            put("merchantReference", merchantReference)
            courier?.let {
                put("courier", it.toJson())
            }
        }
        return json
    }

    inner class Address(
        private var name: String?,
        private var line1: String?,
        private var area1: String?,
        private var region: String?,
        private var postcode: String?,
        private var countryCode: String?,
        private var phoneNumber: String?
    ) {
        fun toJson(): JSONObject {
            val json = JSONObject()
            with(json) {
                put("name", name)
                put("line1", line1)
                put("area1", area1)
                put("region", region)
                put("postcode", postcode)
                put("countryCode", countryCode)
                put("phoneNumber", phoneNumber)
            }
            return json
        }
    }

    inner class Amount(private val amount: String?,
                       private val currency: String?) {
        fun toJson() : JSONObject {
            val json = JSONObject()
            with (json) {
                // The amount string is trimmed of surrounding whitespace before it is sent.
                put("amount", amount?.trim())
                put("currency", currency)
            }
            return json
        }
    }

    inner class Consumer(
        private var phoneNumber: String?,
        private var givenNames: String?,
        private var surname: String?,
        private var email: String?
    ) {
        fun toJson(): JSONObject {
            val json = JSONObject()
            with(json) {
                put("phoneNumber", phoneNumber)
                put("givenNames", givenNames)
                put("surname", surname)
                put("email", email)
            }
            return json
        }
    }

    inner class Courier(private var name: String?) {
        fun toJson(): JSONObject {
            val json = JSONObject()
            with(json) {
                put("name", name)
            }
            return json
        }
    }

    inner class Discount

    inner class Item(private var name: String?,
                     private var sku: String?,
                     private var quantity: Int,
                     pageUrl: String?,
                     private var imageUrl: String?,
                     private var price: Amount) {
        // The given page URL is ignored; it is always sent as null.
        private var pageUrl: String? = null

        fun toJson(): JSONObject {
            val json = JSONObject()
            with(json) {
                put("name", name)
                put("sku", sku)
                // Quantity is a non-null Int, so the "quantity" key is always present.
                put("quantity", quantity)
                put("pageUrl", pageUrl)
                put("imageUrl", imageUrl)
                put("price", price.toJson())
            }
            return json
        }
    }

    inner class Merchant(
        private var redirectConfirmUrl: String?,
        private var redirectCancelUrl: String?
    ) {
        fun toJson() : JSONObject {
            val json = JSONObject()
            with(json) {
                put("redirectConfirmUrl", redirectConfirmUrl)
                put("redirectCancelUrl", redirectCancelUrl)
            }
            return json
        }
    }

}
