package com.veldevan.shop.network.atgapi.api

import com.veldevan.kernel.AppError
import com.veldevan.kernel.HttpRequest
import com.veldevan.kernel.JsonUtil
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.DataObjectStatus
import com.veldevan.shop.model.Product
import com.veldevan.shop.model.ProductSku
import com.veldevan.shop.model.SkuOnlineInventory
import com.veldevan.shop.model.get
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.atgapi.ATGAuthority
import java.net.HttpURLConnection
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

/**
 * Syncs information about the online inventory of a product.
 */
object ATGProductSkuOnlineInventoryAPI {
  /**
   * Syncs the online inventory of the SKUs of a product. The [AuthAction.dataObject] should be a
   * [Product].
   */
  @JvmStatic
  fun syncSkuOnlineInventory(action: AuthAction) {
    // Only an ATGAuthority can build the locale query, URL and headers used below, so any other
    // authority fails at once.
    val auth = action.authority
    if (auth !is ATGAuthority) {
      action.failWithError(AppError(action.sessionKey, "wrong_authority"))
      return
    }

    // Create now
    val now = Date()

    // Create the default sku
    var productsSku = ProductSku(action.dataObject)

    // Build the locale query
    val localeQuery = auth.buildLocaleQuery(action, null, false, true) ?: return

    // The data object must be a product.
    val product = action.dataObject as? Product
    // Note that productsSku and the locale query are already built from dataObject before this
    // type check.
    if (product == null) {
      action.failWithError(AppError(action.sessionKey, "wrong_type",
          "Product type required for $action", true))
      return
    }

    // Get all SKUs of the product, so we can mark them out of stock if need be.
    val skuFilter = DataObjectFilter()
    // The product uid goes into regionCode; the resulting map is later shrunk by uid as SKUs show
    // up in the response.
    skuFilter.regionCode = product.uid
    val filteredSkus = productsSku.queryMap<ProductSku>(skuFilter)

    // Build the api url
    val endpoint = "catalog/product/skuavailability/${product.uid}/?$localeQuery"

    // Create the request
    val url = auth.buildApiUrl(endpoint)
    if (url == null) {
      action.failWithError(AppError(action.sessionKey, "invalid_url", endpoint, true))
      return
    }
    val httpRequest = HttpRequest(url)
    auth.applyHeaders(httpRequest, action, true)
    httpRequest.send()

    // Any non-200 response goes to the authority, and no SKU status is changed.
    if (httpRequest.responseCode != HttpURLConnection.HTTP_OK) {
      auth.handleUnexpectedResponse(action, httpRequest)
      return
    }

    // Parse the result back into Json
    val jsonObject = ATGAPI.parseJsonObject(httpRequest, action) ?: return

    // A missing colorDriver array fails the whole sync, but a color entry without a color code or
    // a sizes array is skipped silently.
    val colorSkuArray = JsonUtil.getJSONArray(jsonObject, "colorDriver")
    if (colorSkuArray == null) {
      action.failWithError(AppError(action.sessionKey, "missing_color_driver_in_response",
          httpRequest))
      return
    }

    // Create the sku finder
    val onlineSkuFinder = SkuFinder(filteredSkus.values)

    // Create the sku online inventory
    val skuOnlineInventory = SkuOnlineInventory(productsSku)

    // The product is notified at most once, after both loops, however many SKUs changed.
    var targetModified = false

    // Loop through all the colors
    for (i in 0..(colorSkuArray.length() - 1)) {
      // Get the color
      val colorSku = JsonUtil.getJSONObjectAt(colorSkuArray, i)
      // Get the color code from the color object parsed
      val colorCode = JsonUtil.getString(colorSku, "color") ?: continue

      val sizeArray = JsonUtil.getJSONArray(colorSku, "sizes") ?: continue

      // Loop through the sizes
      for (j in 0..(sizeArray.length() - 1)) {
        val size = JsonUtil.getStringAt(sizeArray, j) ?: continue

        // One color and size pair can map to several SKUs, and each one is marked.
        val availSkuIr = onlineSkuFinder.findSkus(colorCode, size)

        for (skuIr in availSkuIr) {
          val skuObject = skuIr.getSku() ?: continue

          val status = skuOnlineInventory.get(skuObject.uid)
          // A SKU counts toward notifying only when setInStock returns true and the SKU has no
          // BOPIS inventory.
          if (status.setInStock(true, now, null, action.callingContext)) {
            if (!skuObject.hasBopisInventory()) {
              targetModified = true
            }
          }

          // This SKU is still around
          filteredSkus.remove(skuIr.uid)
        }
      }
    }

    // Loop through all the SKUs that didn't have online inventory
    for (skuIr in filteredSkus.values) {
      // Whatever is left in filteredSkus did not appear in the response, including SKUs the finder
      // could not index.
      val skuObject = skuIr.getSku() ?: continue
      val status = skuOnlineInventory.get(skuObject.uid)
      if (status.setInStock(false, now, null, action.callingContext)) {
        // Here the product is flagged only for SKUs that have no BOPIS inventory, as in the
        // in-stock loop.
        if (!skuObject.hasBopisInventory()) {
          targetModified = true
        }
      }
    }

    // Notify the product status if we need to
    if (targetModified) {
      DataObjectStatus.notifyStatus(product, action.callingContext)
    }
    action.succeed()
  }

  /**
   * Indexes the skus belonging to the product by color code and size name, so the colors and
   * sizes that result from the API can be mapped to the matching skus.
   */
  private class SkuFinder(productSkus: Collection<ProductSku>) {
    // Color code to size name to list of skus.
    private val skusByColorAndSize: MutableMap<String, MutableMap<String, MutableList<ProductSku>>>

    /**
     * SKUs without a color code or size name are left out of the index, so they can never be
     * matched.
     */
    init {
      skusByColorAndSize = HashMap()
      for (productSku in productSkus) {
        val colorCode = productSku.getColor()?.getColorCode() ?: continue
        val size = productSku.getSize()?.getName() ?: continue

        // Duplicates are kept. Two SKUs with the same color and size end up in one list, in input
        // order.
        val sizes = skusByColorAndSize[colorCode] ?: HashMap()
        val skus = sizes[size] ?: ArrayList()
        skus.add(productSku)

        sizes[size] = skus
        skusByColorAndSize[colorCode] = sizes
      }
    }

    /**
     * Returns a list of skus for the specified color and size combo or an empty list if none
     * are found.
     */
    fun findSkus(colorCode: String, sizeName: String): List<ProductSku> {
      // A fresh empty list is returned rather than null, so callers can iterate without checks.
      val sizeTree = skusByColorAndSize[colorCode] ?: return ArrayList()
      return sizeTree.get(sizeName) ?: ArrayList()
    }
  }
}
