/*
 * Builds the body of a Klarna session request from an order. The constructor reads the order, its
 * selected region and matching country records once, and stores the derived values in private
 * fields. toMap turns those fields into a snake_case map and drops null entries. Amounts go
 * through toMinorUnits, and nested objects go through the converters in KlarnaPayloadKt.
 * includeShipping only decides whether a shipping address can be sent; order lines and the
 * pickup-store attachment are derived whatever its value.
 */
package com.veldevan.shop.network.klarna

import android.util.MalformedJsonException
import com.veldevan.shop.model.Country
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.OrderType
import com.veldevan.shop.model.Region
import com.veldevan.shop.model.addToList
import com.veldevan.shop.model.totalGiftCardAmount
import org.json.JSONObject

/**
 * Fields are set only in init and read only by toMap, so an instance reflects the order as it
 * stood at construction.
 */
class KlarnaPayload(
  order: Order,
  includeShipping: Boolean
) {
  private var purchaseCountry: String? = null
  private var purchaseCurrency: String? = null
  private var locale: String? = null
  private var orderAmount: Long? = null
  private var orderTaxAmount: Long? = null
  private var shippingAddress: Address? = null
  private var orderLines: List<OrderLine> = emptyList()
  private var merchantReference: String? = null
  private var attachment: Attachment? = null

  init {
    val region = Region(order).getSelectedRegion()

    // The shipping address's country code wins over the region's. A blank region code counts as
    // absent, but a blank shipping code is not checked.
    val countryCode = when {
      order.shippingAddress?.countryCode != null -> order.shippingAddress?.countryCode
      region?.getCountryCode()?.isNotBlank() == true -> region.getCountryCode()
      else -> null
    }
    // The code is matched against country records by token. With no code or no match,
    // purchaseCountry and the address country stay null and are left out of the map.
    val country = if (countryCode == null) null else {
      Country(order).findAll<Country>(DataObjectFilter().also { it.token = countryCode }).firstOrNull()
    }

    this.purchaseCountry = country?.twoLetterCode
    this.purchaseCurrency = order.currencyCode ?: region?.getCurrencyInfo()?.getCode()
    this.locale = region?.getDashedUid()
    // orderAmount is never null here, so order_amount is always present in toMap. order_tax_amount
    // appears only when the order has a tax price.
    this.orderAmount = order.amountDue.toMinorUnits()
    this.orderTaxAmount = order.taxPrice?.toMinorUnits()

    // The address is sent only when the caller asks for it, the order has default items and it has
    // a shipping address. phone is taken from addressLine3.
    this.shippingAddress = if (!includeShipping || !order.hasDefaultItems() || order.shippingAddress == null) null else
      order.shippingAddress?.let { osa ->
        Address(
            email = osa.email,
            givenName = osa.firstName,
            familyName = osa.lastName,
            phone = osa.addressLine3,
            streetAddress = osa.addressLine1,
            streetAddress2 = osa.addressLine2,
            city = osa.city,
            region = osa.state,
            postalCode = osa.postalCode,
            country = country?.twoLetterCode
        )
      }

    // Lines are added in a fixed order: items, tax, shipping fee, pickup, gift card.
    this.orderLines = mutableListOf<OrderLine>().apply {
      addAll(order.findAllItems().map { item ->
        OrderLine(
            type = Type.PHYSICAL,
            reference = item.skuUid,
            name = item.name,
            imageUrl = item.imageUrl,
            quantity = item.quantity,
            unitPrice = item.effectivePrice?.toMinorUnits(),
            totalAmount = item.totalPrice?.toMinorUnits())
      })
      // Tax is sent twice: as orderTaxAmount and as its own SALES_TAX line with quantity 1.
      addAll(order.taxPrice?.let { price ->
        listOf(OrderLine(
            type = Type.SALES_TAX,
            name = "Sales Tax",
            quantity = 1,
            unitPrice = price.toMinorUnits(),
            totalAmount = price.toMinorUnits()))
      } ?: emptyList())
      // A shipping fee line needs default items, a selected shipping method and a shipping price;
      // if any of them is missing, nothing is added.
      addAll(if (!order.hasDefaultItems()) {
        emptyList()
      } else order.let { o ->
        o.selectedShippingMethod?.shippingMethod?.let { method ->
          o.shippingPrice?.let { price ->
            listOf(OrderLine(
                type = Type.SHIPPING_FEE,
                name = method.displayName,
                quantity = 1,
                unitPrice = price.toMinorUnits(),
                totalAmount = price.toMinorUnits()))
          }
        }
      } ?: emptyList())
      // Orders with pickup items get an extra zero-priced SHIPPING_FEE line, alongside any paid
      // shipping line from default items.
      if (order.findBopisItems().size > 0) {
        addToList(OrderLine(type = Type.SHIPPING_FEE, name = "Pickup in Store", quantity = 1,
            unitPrice = 0L,
            totalAmount = 0L))
      }
      // Gift card value is sent as a negative line. A gift card total of 500 minor units gives a
      // unit and total price of -500; zero or less adds no line.
      val totalGiftCardAmount = order.totalGiftCardAmount().toMinorUnits()
      if (totalGiftCardAmount > 0L) {
        addToList(OrderLine(type = Type.GIFT_CARD,
            name = "Acme Gift Card",
            quantity = 1,
            unitPrice = -totalGiftCardAmount,
            totalAmount = -totalGiftCardAmount))
      }
    }
    this.merchantReference = order.serverUid

    // An attachment is built only for Bopis or Mixed orders that have a pickup store. Otherwise it
    // stays null and the attachment key is dropped.
    this.attachment = if (listOf(OrderType.Bopis, OrderType.Mixed).contains(order.orderType).not()) null else
      order.findPickupStore()?.let { store ->
        val storeCountry = Country(order).findAll<Country>(DataObjectFilter().also { it.token = store.countryCode }).firstOrNull()
        // The store address is wrapped as other_delivery_address, carrying the order's shipping
        // first and last name, and converted to a JSONObject. A MalformedJsonException leaves json
        // null, so no attachment is made.
        val json = try {
          AttachmentBody(
              otherDeliveryAddress = listOf(Address(streetAddress = store.addressLine1,
                  city = store.city,
                  postalCode = store.postalCode,
                  country = storeCountry?.twoLetterCode,
                  shippingMethod = "store pick-up",
                  shippingType = "express",
                  firstName = order.shippingFirstName,
                  lastName = order.shippingLastName)))
              .attachmentBodyToMap()
              .let { map -> JSONObject(map) }
        } catch (e: MalformedJsonException) {
          null
        }
        json?.let {
          Attachment(contentType = "application/vnd.klarna.internal.emd-v2+json", body = json.toString())
        }
      }
  }

  /**
   * Keys with null values are removed, so missing data is omitted rather than sent as null.
   * order_lines is always present, possibly as an empty list.
   */
  fun toMap(): Map<String, Any> {
    return mapOf(
        "purchase_country" to purchaseCountry,
        "purchase_currency" to purchaseCurrency,
        "locale" to locale,
        "order_amount" to orderAmount,
        "order_tax_amount" to orderTaxAmount,
        "shipping_address" to shippingAddress?.addressToMap(),
        "order_lines" to orderLines.map { it.orderLineToMap() },
        "merchant_reference1" to merchantReference,
        "attachment" to attachment?.attachmentToMap()
    )
        .removeNullValues()
  }

  companion object JSON
}
