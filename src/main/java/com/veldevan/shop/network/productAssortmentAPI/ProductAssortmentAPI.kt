/*
 * Loads a product-list assortment from the commerce API and mirrors it into the local data store,
 * or searches stored assortments for the one reached by removing applied filters. Requests enter
 * through clearAllFilters, which submits the action through the commerce authority; the authorized
 * callback then runs fetchAssortment or clearAppliedFilters depending on isDeselectAllOptions.
 * fetchAssortment stores products, colors and images, links them into the assortment, then builds
 * filters through createProductAssortmentFilters, addFilterOptions and the navigation-path
 * helpers. clearAppliedFilters may call fetchAssortment and itself again, reporting the final
 * assortment uid through queryId. The data object's database is re-checked between phases and its
 * loss fails the action.
 */
package com.veldevan.shop.network.productAssortmentAPI

import android.net.Uri
import android.text.TextUtils
import app.gateway.TextUtils2
import com.veldevan.kernel.AppError
import com.veldevan.kernel.CollectionUtil
import com.veldevan.kernel.Currency
import com.veldevan.kernel.HttpRequest
import com.veldevan.kernel.JsonUtil
import com.veldevan.kernel.Logger
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.DataObjectSource
import com.veldevan.shop.model.Product
import com.veldevan.shop.model.ProductAssortment
import com.veldevan.shop.model.ProductAssortmentFilter
import com.veldevan.shop.model.ProductAssortmentFilterOption
import com.veldevan.shop.model.ProductAssortmentProduct
import com.veldevan.shop.model.ProductAssortmentProductColor
import com.veldevan.shop.model.ProductColor
import com.veldevan.shop.model.ProductColorImage
import com.veldevan.shop.model.ProductSize
import com.veldevan.shop.model.ProductSku
import com.veldevan.shop.model.ProductStyleProductWWMTLink
import com.veldevan.shop.model.ProductType
import com.veldevan.shop.model.Sku
import com.veldevan.shop.model.findByUid
import com.veldevan.shop.model.getOrCreate
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.Network
import com.veldevan.shop.network.atgapi.ATGAuthority
import com.veldevan.shop.network.atgapi.api.ATGAPI
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * Log tag for the warnings written while parsing records, filters and crumbs.
 */
val tag = TextUtils2.getKotlinClassName(ProductAssortmentAPI::class.java)

/**
 * All behaviour lives in the companion object; the class has no members of its own.
 */
class ProductAssortmentAPI {
	companion object {

		/**
		 * Entry point for both fetching and clearing. The request goes through the commerce
		 * authority (the action's own, or the one the assortment authority stands beside); without
		 * one the action fails at once, before any work is queued.
		 */
		fun clearAllFilters(action: ProductAssortmentAction) {
			// The action's own authority is used only if it is an ATGAuthority; otherwise the
			// network's registered ATGAuthority is looked up by its simple class name.
			val authority = action.authority as? ATGAuthority ?: Network.getInstance().findAuthority(ATGAuthority::class.java.simpleName) as? ATGAuthority
			if (authority == null) {
				action.failWithError(AppError(action.sessionKey, "error.app.atg", "wrong_authority")); return
			}
			// Work continues in handleAuthorizedAction once the authority calls back; that
			// callback receives the action as a plain AuthAction and must recast it.
			authority.submitOffQueue(action) { a, s, e -> handleAuthorizedAction(authority, a, s, e) }
		}

		/**
		 * Checks that the submitted action is a ProductAssortmentAction and that its database is
		 * still present, then branches: isDeselectAllOptions true searches stored assortments via
		 * clearAppliedFilters, false downloads the page via fetchAssortment.
		 */
		private fun handleAuthorizedAction(authority: ATGAuthority, action0: AuthAction, success: Boolean, e: AppError?) {
			val action = action0 as? ProductAssortmentAction
			if (action == null) {
				action0.failWithError(AppError(action0.sessionKey, "error.app.atg", "wrong_type")); return
			}
			if (action.dataObject.database == null) { action.fail(); return }
			if (action.isDeselectAllOptions) {
				clearAppliedFilters(action, authority)
			} else {
				fetchAssortment(action, authority)
			}
		}

		/**
		 * Downloads one assortment page and writes it to the store in passes over the JSON:
		 * products with their colors and images, then the assortment's product and color links,
		 * then filters and the category id. The request is built and sent inline and the response
		 * is read right after send(), so the calling thread waits for the network.
		 */
		private fun fetchAssortment(action: ProductAssortmentAction, authority: ATGAuthority) {
			// Example: fusionId "abc" with campaignId "7" gives "c/abc?cid=7&format=json&"
			// followed by the locale query; without a campaign the cid pair is left out.
			var urlQuery = StringBuilder("c/").append(action.fusionId).append('?').toString()
			val campaignId = action.campaignId
			if (campaignId != null) {
				urlQuery += Query.campaignId + "=" + campaignId + "&"
			}
			urlQuery += Query.format + "=json"
			val localeQuery = authority.buildLocaleQuery(action, null, false, true) ?: return
			urlQuery += '&' + localeQuery
			val basePath =
				try {
					val parsedBaseURL = URL(authority.getBaseUrl())
					val basePath = parsedBaseURL.path
					val baseURLString = parsedBaseURL.toString()
					if (TextUtils.isEmpty(basePath)) {
						parsedBaseURL.toString()
					} else {
						baseURLString.substring(0, baseURLString.indexOf(basePath, baseURLString.indexOf("//") + 2))
					}
				} catch (e: MalformedURLException) {
					null
				}
			val url = try {
				URL(basePath + "/" + urlQuery)
			} catch (e: MalformedURLException) {
				Logger.e(authority, "", e)
				null
			}

			if (url == null) { action.failWithError(AppError(action.sessionKey, "invalid_url", urlQuery, true)); return }
			val request = HttpRequest(url)
			authority.applyHeaders(request, action, true)
			// Stops without sending if the action was concluded while headers were applied.
			if (action.isConcluded) return
			if (action.dataObject.database == null) { action.fail(); return }
			// Timestamp taken before sending; it becomes the assortment's fetch time and the base
			// of its staleness deadline.
			val ts = Date()
			request.send()
			// If the action was concluded by the time the response arrives, the response is
			// dropped.
			if (action.isConcluded) return

			if (request.responseCode == HttpURLConnection.HTTP_OK) {
				val json = ATGAPI.parseJsonObject(request, action)
				if (json == null) { action.failWithError(AppError(action.sessionKey, "cant_parse_json_response", request)); return }
				// A redirectResponse object inside a 200 reply is treated as an authorization
				// failure rather than content.
				if (JsonUtil.getJSONObject(json, Field.redirectResponse) != null) { action.failWithError(AppError(action.sessionKey, "error.app.atg", "authorization_failed", request)); return }
				// Records live at contents[0].mainContent[0].contents[0].records; h1TitleTag and
				// the filter data used later come from contents[0], and any missing level fails
				// the action with cant_parse_json_response.
				val contents = JsonUtil.getJSONArray(json, Query.Companion.contents)
				val contentObj = JsonUtil.getJSONObjectAt(contents, 0)
				if (contentObj == null) { action.failWithError(AppError(action.sessionKey, "cant_parse_json_response", request)); return }
				val h1Text = JsonUtil.getString(contentObj, Query.Companion.h1TitleTag)
				val mainContent = JsonUtil.getJSONArray(contentObj, Query.Companion.mainContent)
				val mainContentObj = JsonUtil.getJSONObjectAt(mainContent, 0)
				if (mainContentObj == null) { action.failWithError(AppError(action.sessionKey, "cant_parse_json_response", request)); return }
				val contentArray = JsonUtil.getJSONArray(mainContentObj, Query.Companion.contents)
				val content = JsonUtil.getJSONObjectAt(contentArray, 0)
				if (content == null) { action.failWithError(AppError(action.sessionKey, "cant_parse_json_response", request)); return }
				val records = JsonUtil.getJSONArray(content, Query.records)
				if (records == null) { action.failWithError(AppError(action.sessionKey, "cant_parse_json_response", request)); return }
				if (action.dataObject.database == null) { action.fail(); return }
				// totalNumRecs may be absent, giving null, which is stored as is on the assortment
				// and on options copied into missing filters.
				val totalCount = JsonUtil.getInteger(content, Query.totalCount)
				// Static is the source that stored products are compared against; products written
				// in this pass use Local.
				val source = DataObjectSource.Static
				val recordsLen = records.length()
				// First pass: refreshes each record's product in the store. Records are visited in
				// order and the index i becomes the product's display order; a record missing
				// attributes, repository id, skuStyleOrder or a well-formed style entry stops this
				// pass for all later records rather than skipping just that one.
				if (recordsLen > 0) {
					var i = 0
					products@ while (true) {
						val record = JsonUtil.getJSONObjectAt(records, i)
						val attributes = JsonUtil.getJSONObject(record, Field.attributes)
						if (attributes == null) { Logger.w(tag, "Received product record with no attributes: " + record); break }
						var productUid = JsonUtil.getStringAt(JsonUtil.getJSONArray(attributes, Field.Product.repositoryId), 0)
						if (productUid == null) { Logger.w(tag, "Missing product uid in attributes: " + attributes); break }
						// regionCode carries the product uid here; every related row below is
						// looked up and deleted by this filter.
						val filter = DataObjectFilter()
						filter.regionCode = productUid
						val product = Product(action.dataObject).findByUid(productUid)
						if (product != null) {
							val productName = JsonUtil.getString(attributes, Field.Product.displayName)
							val productUnifiedId = JsonUtil.getString(attributes, Field.Product.unifiedId)
							// A stored product whose source is not Static and whose name and
							// unified id both match the record is left untouched, along with its
							// colors and images, and no details request is sent for it.
							if (product.source != source && product.getName() == productName && product.getUnifiedId() == productUnifiedId) {
								i++; if (i >= recordsLen) break else continue
							}
							// Remove old Style and Color records
							for (x in ProductSku(action.dataObject).findAll<ProductSku>(filter)) {
								x.delete()
							}
							for (x in Sku(action.dataObject).findAll<Sku>(filter)) {
								x.delete()
							}
							for (x in ProductStyleProductWWMTLink(action.dataObject).findAll<ProductStyleProductWWMTLink>(filter)) {
								x.delete()
							}
							for (x in ProductColorImage(action.dataObject).findAll<ProductColorImage>(filter)) {
								x.delete()
							}
							for (x in ProductColor(action.dataObject).findAll<ProductColor>(filter)) {
								x.delete()
							}
							for (x in ProductSize(action.dataObject).findAll<ProductSize>(filter)) {
								x.delete()
							}
							// Delete the old Product
							product.delete()
							if (product.source == source) {
								break
							}
						}
						// Store Style and Color
						val productColors = mutableMapOf<String, ProductColor>()
						// Colors and images still stored for the product start as candidates for
						// deletion; each one matched by the style entries below is removed from
						// these maps, and whatever remains is deleted after the loop.
						for (x in ProductColor(action.dataObject).findAll<ProductColor>(filter)) {
							productColors[x.uid] = x
						}
						val productColorImages = mutableMapOf<String, ProductColorImage>()
						for (x in ProductColorImage(action.dataObject).findAll<ProductColorImage>(filter)) {
							productColorImages[x.uid] = x
						}
						val skuStyleOrder = JsonUtil.getJSONArray(attributes, Field.Product.skuStyleOrder)
						if (skuStyleOrder == null) { Logger.w(tag, "Missing product skuStyleOrder in attributes: " + attributes); break }
						var ii = 0
						val ssCount = skuStyleOrder.length()
						if (ssCount > 0) while (true) {
							// Find or create color.
							// Entries are pipe-separated: index 1 is the style number, 2 the color code, 3 the color name.
							val val2Array = JsonUtil.getStringAt(skuStyleOrder, ii)?.split("|")
							val productColorCode = if (val2Array != null && val2Array.size >= 3) val2Array[2] else null
							if (productColorCode == null) { Logger.w(tag, "Missing colorCode in product.skuStyleOrder: " + JsonUtil.getStringAt(skuStyleOrder, ii)); break@products }
							// The default image URL is the configured scene7ImagePath, a slash and
							// the color code.
							val defaultImageUrl = Config.instance.scene7ImagePath + '/' + productColorCode
							val colorName = if (val2Array != null && val2Array.size >= 4) val2Array[3] else null
							if (colorName == null) { Logger.w(tag, "Missing colorName in product.skuStyleOrder: " + JsonUtil.getStringAt(skuStyleOrder, ii)); break@products }
							// forProductAndColor finds or creates the color row; its display order
							// is the entry's position ii in skuStyleOrder.
							val productColor = ProductColor(action.dataObject).forProductAndColor(productUid, productColorCode)
							productColor.update(colorName, defaultImageUrl, productColorCode, productUid, ii, action.callingContext)
							productColors.remove(productColor.uid)

							// Find or create images
							val styleCodeStr = if (val2Array != null && val2Array.size >= 2) val2Array[1].replace("-", "_") else null
							// Dashes in the style number become underscores before file names are
							// matched, e.g. style "12-34" matches a file name ending in "12_34".
							if (styleCodeStr == null) { Logger.w(tag, "Missing styleNumber in product.skuStyleOrder: " + JsonUtil.getStringAt(skuStyleOrder, ii)); break@products }
							// The record's whole sku image list is scanned again for every style
							// entry, keeping only the images of that entry's style.
							val skuImages = JsonUtil.getJSONArray(attributes, "product.sku.skuImages") ?: JSONArray()
							var ii2 = 0
							val siCount = skuImages.length()
							if (siCount > 0) while (true) {
								val skuImage = JsonUtil.getStringAt(skuImages, ii2)
								val skuImageUrl = if (skuImage != null) Uri.parse(skuImage) else null
								if (skuImage != null) {
									val fileName = skuImageUrl?.lastPathSegment
									// Only images whose file name ends with the style number belong to this color
									if (skuImageUrl != null && fileName != null && fileName.endsWith(styleCodeStr)) {
										// Display order is the image's position in the full
										// skuImages list, not among matches, e.g. matches at
										// positions 1 and 4 get orders 1 and 4.
										val productColorImage = ProductColorImage(action.dataObject).findOrCreate(productColor.uid, skuImage)
										productColorImage.setDisplayOrder(ii2, action.callingContext)
										productColorImages.remove(productColorImage.uid)
									}
								}
								ii2 += 1; if (ii2 >= siCount) break
							}
							ii += 1; if (ii >= ssCount) break
						}
						// Delete any stored product colors/images not used anymore
						for ((k, v) in productColorImages) {
							v.delete()
						}
						for ((k, v) in productColors) {
							v.delete()
						}
						val name = JsonUtil.getString(attributes, Field.Product.displayName)
						val listPricesArr = JsonUtil.getJSONArray(attributes, Field.Product.listPrice)
						// Each price array gives a minimum from its first entry and a maximum from
						// its last, e.g. ["10.00","25.00"] gives 10.00 and 25.00; a one-element
						// array gives the same value for both, and a missing array reads index 0
						// of null.
						val listPrice = Currency.parse(JsonUtil.getStringAt(listPricesArr, 0))
						val listPriceMax = Currency.parse(JsonUtil.getStringAt(listPricesArr, (listPricesArr?.length() ?: 1) - 1))
						val salePricesArr = JsonUtil.getJSONArray(attributes, Field.Product.salePrice)
						val salePrice = Currency.parse(JsonUtil.getStringAt(salePricesArr, 0))
						val salePriceMax = Currency.parse(JsonUtil.getStringAt(salePricesArr, (salePricesArr?.length() ?: 1) - 1))
						val unifiedId = JsonUtil.getString(attributes, Field.Product.unifiedId)
						val categoryUnifiedId = JsonUtil.getString(attributes, Field.Product.parentCategoryUnifiedId)
						// onSale is true only for the exact string "1".
						val onSale = (JsonUtil.getString(attributes, Field.Product.onSale) == "1")
						// Store Product
						val storedProduct = Product(action.dataObject).getOrCreate(productUid, DataObjectSource.Local)
						storedProduct.update(name, i, listPrice, listPriceMax, unifiedId, null, null, onSale, salePrice, salePriceMax, ProductType.NORMAL, categoryUnifiedId, null, null, null, null, null, null, action.callingContext)
						// Request the product details
						val action2 = AuthAction(AuthAction.AuthActionType.ProductDetail, storedProduct, action.callingContext, null)
						action2.authority.submitOffQueue(action2, object : AuthAction.Callback {
							override fun onConcluded(action3: AuthAction, success: Boolean, e: AppError?) {
								if (action3.dataObject.database == null) { action3.fail(); return }
							}
						})
						i++; if (i >= recordsLen) break
					}
				}
				// Second pass over the same records links products and colors to the assortment;
				// it is skipped if the action was concluded meanwhile.
				if (action.isConcluded) return
				// Store ProductAssortment
				val assortment = ProductAssortment(action.dataObject).getOrCreate(action.fusionId, action.campaignId, action.unfilteredAssortmentUid)
				var ii = 0
				if (recordsLen > 0) while (true) {
					val record = JsonUtil.getJSONObjectAt(records, ii)
					val attributes = JsonUtil.getJSONObject(record, Field.attributes)
					if (attributes == null) { Logger.w(tag, "Received product record with no attributes: " + record); break }
					val productUid = JsonUtil.getStringAt(JsonUtil.getJSONArray(attributes, Field.Product.repositoryId), 0)
					if (productUid == null) { Logger.w(tag, "Missing product uid in attributes: " + attributes); break }
					val skuStyleOrder = JsonUtil.getJSONArray(attributes, Field.Product.skuStyleOrder)
					if (skuStyleOrder == null) { Logger.w(tag, "Missing product sku style order in attributes: " + attributes); break }
					// Filter the product colors based on which colors were found in the DB in the current region
					val productColors = mutableListOf<ProductAssortmentProductColor>()
					var ii2 = 0
					val ssCount = skuStyleOrder.length()
					if (ssCount > 0) while (true) {
						val styleCode = JsonUtil.getStringAt(skuStyleOrder, ii2)
						val val2Array = styleCode?.split("|")
						val productColorCode = if (val2Array != null && val2Array.size >= 3) val2Array[2] else null
						if (productColorCode == null) { Logger.w(tag, "Missing colorCode in product.skuStyleOrder: " + styleCode); ii2++; if (ii2 >= ssCount) break else continue }

						// A color is matched by product uid in regionCode and color code in
						// genderCode; colors not stored by the first pass are skipped with a
						// warning, never created here.
						val productColorFilter = DataObjectFilter()
						productColorFilter.regionCode = productUid
						productColorFilter.genderCode = productColorCode
						val productColorUid = CollectionUtil.first(ProductColor(action.dataObject).findAll<ProductColor>(productColorFilter))?.uid
						if (productColorUid == null) { Logger.w(tag, "Skipping product color not found in the region DB for productUid $productUid and productColorCode $productColorCode"); ii2++; if (ii2 >= ssCount) break else continue }

						val productAssortmentProductColor = ProductAssortmentProductColor(action.dataObject).getOrCreate(assortment.uid, productUid, productColorUid)
						// The link's display order is the style entry's position, so skipped
						// entries leave gaps, e.g. orders 0 and 2 when the middle color is
						// missing.
						productAssortmentProductColor.setDisplayOrder(ii2, action.callingContext)
						productColors.add(productAssortmentProductColor)
						ii2++; if (ii2 >= ssCount) break
					}
					// Store ProductAssortmentProduct
					if (productColors.isNotEmpty()) {
						val assortmentProduct = ProductAssortmentProduct(action.dataObject).getOrCreate(assortment.uid, productUid)
						assortmentProduct.setDisplayOrder(ii, action.callingContext)
					}
					ii += 1; if (ii >= recordsLen) break
				}
				// Populate filters list
				if (action.dataObject.database == null) { action.fail(); return }
				// Builds this assortment's filters and options from contentObj; totalCount is
				// passed on as the count for options copied into missing filters.
				createProductAssortmentFilters(contentObj, assortment, totalCount, action, authority)
				// Read the category unified ID from the product.category refinement crumb
				val secondaryContent = JsonUtil.getJSONArray(contentObj, "secondaryContent")
				val categoryUnifiedId: String?
				if (secondaryContent == null) {
					Logger.warning("Can not parse product category unified ID. secondaryContent not found in " + contentObj)
					categoryUnifiedId = null
				} else {
					val firstSecondaryContent = JsonUtil.getJSONObjectAt(secondaryContent, 0)
					val refinementCrumbs = if (firstSecondaryContent == null) null else JsonUtil.getJSONArray(firstSecondaryContent, "refinementCrumbs")
					if (refinementCrumbs == null) {
						Logger.warning("Can not parse product category unified ID. refinementCrumbs not found in " + secondaryContent)
						categoryUnifiedId = null
					} else {
						var categoryCrumb: JSONObject? = null
						var crumbIndex = 0
						val crumbCount = refinementCrumbs.length()
						if (crumbCount > 0) while (true) {
							val crumb = JsonUtil.getJSONObjectAt(refinementCrumbs, crumbIndex)
							if (JsonUtil.getString(crumb, "dimensionName") == "product.category") {
								categoryCrumb = crumb
								break
							}
							crumbIndex += 1; if (crumbIndex >= crumbCount) break
						}
						if (categoryCrumb == null) {
							Logger.warning("Can not parse product category unified ID. Refinement crumb with dimension name product.category not found in " + refinementCrumbs)
							categoryUnifiedId = null
						} else {
							val properties = JsonUtil.getJSONObject(categoryCrumb, "properties")
							if (properties == null) {
								Logger.warning("Can not parse product category unified ID. properties not found in " + categoryCrumb)
								categoryUnifiedId = null
							} else {
								val crumbUnifiedId = JsonUtil.getString(properties, "category.unifiedID")
								if (crumbUnifiedId == null) {
									Logger.warning("Can not parse product category unified ID. category.unifiedID not found in " + properties)
								}
								categoryUnifiedId = crumbUnifiedId
							}
						}
					}
				}
				// Store ProductAssortment
				assortment.updateFields(h1Text, ts, totalCount, ProductAssortment.Origin.ProductList, null, Date(ts.time + (Config.instance.productAssortmentStalenessSeconds * 1000L)), categoryUnifiedId, action.callingContext)
				if (action.dataObject.database == null) { action.fail(); return }
				action.succeed()
			} else {
				// Any status other than 200 goes to the authority's handleUnexpectedResponse.
				authority.handleUnexpectedResponse(action, request)
			}
		}

		private fun createProductAssortmentFilters(contentObj: JSONObject, assortment: ProductAssortment, totalCount: Int?, action: ProductAssortmentAction, authority: ATGAuthority) {
			// Pairs a filter stored for the unfiltered assortment with the crumbs applied to it on
			// this page.
			class MissingFilter(
					val unfilteredAssortmentFilter: ProductAssortmentFilter,
					var refinementCrumbs: JSONArray
			)

			val secondaryContent = JsonUtil.getJSONArray(contentObj, "secondaryContent")
			if (secondaryContent == null) { Logger.w(tag, "Can not parse filters for assortment. secondaryContent not found in " + contentObj); return }
			val leftNav = JsonUtil.getJSONObjectAt(secondaryContent, 1)
			val leftNavEntries = JsonUtil.getJSONArray(leftNav, Query.contents)
			val navigation = JsonUtil.getJSONObjectAt(leftNavEntries, 0)
			if (navigation == null) { Logger.w(tag, "Can not parse filters for assortment. " + Query.contents + " not found in " + secondaryContent); return }
			val menusArr = JsonUtil.getJSONArray(navigation, Field.Navigation.navigation)
			if (menusArr == null) { Logger.w(tag, "Can not parse filters for assortment. " + Field.Navigation.navigation + " not found in " + navigation); return }
			// Keep only the refinement menus
			val arr = JSONArray()
			var ii = 0
			val menusCount = menusArr.length()
			if (menusCount > 0) while (true) {
				val menuObj = JsonUtil.getJSONObjectAt(menusArr, ii)
				val type = JsonUtil.getString(menuObj, Field.type)
				if (type == Field.RefinementMenu.type) {
					arr.put(menuObj)
				}
				ii += 1; if (ii >= menusCount) break
			}
			// Process appliedRefinements (off assortment with applied filters)
			val appliedRefinements = JsonUtil.getJSONArray(JsonUtil.getJSONObjectAt(secondaryContent, 0), Query.contents3) ?: JSONArray()
			// Collects the dimension name of every menu processed here; crumbs with these names
			// are handled with their menu and excluded from the missing-filter pass below.
			val noLongerExistingFilters = mutableListOf<String>()
			// Process refinementMenus
			val menuCount = arr.length()
			if (menuCount > 0) {
				// A filter's display order is its menu's position i among the kept menus.
				for (i in 0..<menuCount) {
					val menuObj = JsonUtil.getJSONObjectAt(arr, i)
					if (menuObj == null) { Logger.w(tag, "Missing refinementMenu"); continue }
					val name = JsonUtil.getString(menuObj, Field.RefinementMenu.name)
					if (name == null) { Logger.w(tag, "Missing name in refinementMenu: " + menuObj); continue }
					val filterUid = JsonUtil.getString(menuObj, Field.RefinementMenu.dimensionName)
					if (filterUid == null) { Logger.w(tag, "Missing dimensionName in refinementMenu: " + menuObj); continue }
					noLongerExistingFilters.add(filterUid)
					val multiSelect = JsonUtil.getBoolean(menuObj, Field.RefinementMenu.multiSelect)
					val pillStyle = JsonUtil.getBoolean(menuObj, Field.RefinementMenu.pillStyle)
					val normalFilter = ProductAssortmentFilter(action.dataObject).newFilter(assortment.uid, filterUid)
					normalFilter.updateValues(name, i, multiSelect, pillStyle, action.callingContext)
					// Collect the appliedRefinements matching this filter
					val foundAppliedRefinements = JSONArray()
					var ii2 = 0
					val appliedRefinementLenth = appliedRefinements.length()
					if (appliedRefinementLenth > 0) while (true) {
						val appliedRefinement = JsonUtil.getJSONObjectAt(appliedRefinements, ii2)
						val dimensionname = JsonUtil.getString(appliedRefinement, Field.RefinementMenu.dimensionName)
						if (dimensionname == filterUid) {
							foundAppliedRefinements.put(appliedRefinement)
						}
						ii2 += 1; if (ii2 >= appliedRefinementLenth) break
					}
					val refinements = JsonUtil.getJSONArray(menuObj, Field.RefinementMenu.refinements)
					if (refinements == null) { Logger.w(tag, "No refinements found in refinementMenu: " + menuObj); continue }
					// Set once any option of this menu matches an applied crumb; the single-select
					// fallback below runs only while it stays false.
					var removedAppliedRefinements = false
					var ii = 0
					val refinementsCount = refinements.length()
					if (refinementsCount > 0) while (true) {
						val refinementObj = JsonUtil.getJSONObjectAt(refinements, ii)
						val label = JsonUtil.getString(refinementObj, Field.RefinementMenu.Refinement.label)
						if (label == null) { Logger.w(tag, "Missing " + Field.RefinementMenu.Refinement.label + " in refinement: " + refinementObj); ii += 1; if (ii >= refinementsCount) break else continue }
						val navigationState = JsonUtil.getString(refinementObj, Field.RefinementMenu.Refinement.navigationState)
						if (navigationState == null) { Logger.w(tag, "Missing " + Field.RefinementMenu.Refinement.navigationState + " in refinement: " + refinementObj); ii += 1; if (ii >= refinementsCount) break else continue }
						val count = JsonUtil.getInteger(refinementObj, Field.RefinementMenu.Refinement.count)
						if (count == null) { Logger.w(tag, "Missing " + Field.RefinementMenu.Refinement.count + " in refinement: " + refinementObj); ii += 1; if (ii >= refinementsCount) break else continue }
						val navigationPath = getNavigationPathFromState(navigationState)
						val properties = JsonUtil.getJSONObject(refinementObj, Field.RefinementMenu.Refinement.properties)
						val colorGroup = JsonUtil.getString(properties, Field.RefinementMenu.Refinement.Properties.colorGroup)
						var isSelected = false
						// Options are keyed by their lowercased label. An unselected option keeps
						// the path from its own navigationState, while a selected one takes the
						// path from the matching crumb's last ancestor or its removeAction.
						val filterOption = ProductAssortmentFilterOption(action.dataObject).newOption(normalFilter.uid, label.lowercase())
						var resultNavPath = navigationPath

						// Find the applied refinement with the same label
						var selectedIndex: Int? = null
						var jj = 0
						val foundCount = foundAppliedRefinements.length()
						if (foundCount > 0) while (true) {
							if (JsonUtil.getString(JsonUtil.getJSONObjectAt(foundAppliedRefinements, jj), Field.RefinementMenu.Refinement.label) == label) {
								selectedIndex = jj
								break
							}
							jj += 1; if (jj >= foundCount) break
						}
						val selectedNavPath = if (selectedIndex != null) getAncestorNavigationPath(JsonUtil.getJSONObjectAt(foundAppliedRefinements, selectedIndex)) else null

						if (selectedIndex != null && selectedNavPath != null) {
							// Select the filter option since it was found in the applied refinements
							foundAppliedRefinements.remove(selectedIndex)
							removedAppliedRefinements = true
							isSelected = true
							resultNavPath = selectedNavPath
						}
						filterOption.updateValues(resultNavPath, label, count, ii, isSelected, colorGroup, action.callingContext)
						ii += 1; if (ii >= refinementsCount) break
					}
					// getMultiSelect() must be exactly false here; null goes to the multi-select
					// branch.
					if (normalFilter.getMultiSelect() == false) {
						// Single select: when no option was matched, add the applied refinement as a selected option
						// if the stored filter of the unfiltered assortment has a different name
						val refinementObj = JsonUtil.getJSONObjectAt(foundAppliedRefinements, 0)
						val resultNavigationPath = getAncestorNavigationPath(refinementObj)
						val resultLabel = JsonUtil.getString(refinementObj, Field.RefinementMenu.Refinement.label)
						val restoredAssortment = ProductAssortment(normalFilter).findByUid(action.unfilteredAssortmentUid)

						// The first leftover crumb becomes a selected option with display order -1
						// only when no option matched, the crumb has a label and path, and the
						// unfiltered assortment stores a filter with this fusion filter uid but a
						// different name.
						if (!removedAppliedRefinements && refinementObj != null && resultNavigationPath != null && resultLabel != null && restoredAssortment != null) {
							val oldFilter = run {
								val oldFilterFilter = DataObjectFilter()
								oldFilterFilter.descriptionContains = restoredAssortment.uid
								oldFilterFilter.email = normalFilter.getFusionFilterUid()
								CollectionUtil.first(ProductAssortmentFilter(normalFilter).findAll<ProductAssortmentFilter>(oldFilterFilter))
							}

							if (oldFilter != null && oldFilter.getName() != normalFilter.getName()) {
								val missingItemCount = JsonUtil.getInteger(refinementObj, Field.RefinementMenu.Refinement.count)
								val missingFilterOption = ProductAssortmentFilterOption(action.dataObject).newOption(normalFilter.uid, resultLabel.lowercase())
								missingFilterOption.updateValues(resultNavigationPath, resultLabel, missingItemCount, -1, true, null, action.callingContext)
							}
						}
					} else {
						// Multi-select: every crumb left unmatched is added as a selected option
						// ordered from 1000.
						addFilterOptions(foundAppliedRefinements, normalFilter, action)
					}
				}
			}

			// appliedRefinements whose filters don't appear on this assortment are restored
			// from the filters stored for the unfiltered assortment
			val restoredFilters = mutableListOf<ProductAssortmentFilter>()
			// Filters stored for the unfiltered assortment with its source are the only ones a
			// missing filter can be rebuilt from; without that assortment no missing filter is
			// created.
			val restoredAssortment = ProductAssortment(assortment).findByUid(action.unfilteredAssortmentUid)
			if (restoredAssortment != null) {
				val restoredFiltersFilter = DataObjectFilter()
				restoredFiltersFilter.descriptionContains = restoredAssortment.uid
				restoredFiltersFilter.source = restoredAssortment.source
				val restoredAssortmentFilters = ProductAssortmentFilter(restoredAssortment).findAll<ProductAssortmentFilter>(restoredFiltersFilter)
				restoredFilters.addAll(restoredAssortmentFilters)
			}

			// Group the refinement crumbs by filter
			val missingFilters = HashMap<String, MissingFilter>()
			var crumbIndex = 0
			val appliedRefinementLenth = appliedRefinements.length()
			// Groups crumbs by dimension name, keeping a crumb only if its dimension had no menu
			// above and the unfiltered assortment has a filter with that fusion filter uid; e.g.
			// two color crumbs and one size crumb give two entries, color holding two crumbs.
			if (appliedRefinementLenth > 0) while (true) {
				val refinementCrumb = JsonUtil.getJSONObjectAt(appliedRefinements, crumbIndex)
				val filterUid = JsonUtil.getString(refinementCrumb, Field.RefinementMenu.dimensionName)
				if (filterUid != null) {
					if (!noLongerExistingFilters.contains(filterUid)) {
						val filter = restoredFilters.firstOrNull { it.getFusionFilterUid() == filterUid }
						if (filter != null) {
							if (missingFilters[filterUid] != null) {
								missingFilters[filterUid]?.refinementCrumbs?.put(refinementCrumb)
							} else {
								missingFilters[filterUid] = MissingFilter(filter, JSONArray(arrayOf(refinementCrumb)))
							}
						}
					}
				}
				crumbIndex += 1; if (crumbIndex >= appliedRefinementLenth) break
			}

			// create the missing filter options.
			for ((filterUid, missingFilter) in missingFilters) {
				val filter = missingFilter.unfilteredAssortmentFilter
				val refinementCrumbs = missingFilter.refinementCrumbs
				val firstRefinementCrumb = JsonUtil.getJSONObjectAt(refinementCrumbs, 0)
				val firstURL = getAncestorNavigationPath(firstRefinementCrumb)
				var filterHacked = false
				var opts: ProductAssortmentFilter? = null

				// For a single-select filter with exactly one crumb that has a path, the filter is
				// taken from the assortment that path leads to. If that assortment isn't stored it
				// is fetched inline with a nested action whose callback rereads it on success.
				// When it still can't be found, or has no filter with this uid, the unfiltered
				// assortment's filter is used and filterHacked stays false.
				if (filter.getMultiSelect() == false && refinementCrumbs.length() == 1 && firstRefinementCrumb != null && firstURL != null) {
					// Single select filter with only one applied refinement: use the filter of the assortment
					// the refinement leads to, loading that assortment first if it isn't stored yet
					var restoredFilterAssortment = ProductAssortment(assortment).findByFusionId(firstURL, null, action.unfilteredAssortmentUid)
					val errorHandler = AuthAction.Callback { subAction, success, e ->
						if (success) {
							restoredFilterAssortment = ProductAssortment(assortment).findByFusionId(firstURL, null, (subAction as? ProductAssortmentAction)?.unfilteredAssortmentUid)
						}
					}
					if (restoredFilterAssortment == null) {
						fetchAssortment(ProductAssortmentAction(firstURL, null, action.unfilteredAssortmentUid, false, assortment, action.callingContext, errorHandler), authority)
					}

					val loadedAssortment = restoredFilterAssortment
					opts = loadedAssortment?.let {
						ProductAssortmentFilter(it).findFilter(it.uid, filterUid)
					}

					if (loadedAssortment != null && opts != null) {
						filterHacked = true
					}
				}
				// opts is non-null whenever filterHacked is true, since both are set together by
				// the check above.
				val filterObjectOpeations = if (filterHacked) opts!! else filter
				val missingFilterDataObject = ProductAssortmentFilter(filterObjectOpeations).newFilter(assortment.uid, filterUid)
				// Display order is shifted by -1000, e.g. 3 becomes -997, below the non-negative
				// indices given to menu filters; a null order stays null.
				val displayOrder = filterObjectOpeations.getDisplayOrder()
				missingFilterDataObject.updateValues(filterObjectOpeations.getName(), if (displayOrder != null) (displayOrder - 1000) else null, filterObjectOpeations.getMultiSelect(), filterObjectOpeations.getPillStyle(), action.callingContext)

				// Copy all known filter options of this filter
				val filterOptionsFilter = DataObjectFilter()
				// Known options are found by the chosen filter's uid in orderId together with its
				// source.
				filterOptionsFilter.orderId = filterObjectOpeations.uid
				filterOptionsFilter.source = filterObjectOpeations.source

				for (knownFilterOption in ProductAssortmentFilterOption(filterObjectOpeations).findAll<ProductAssortmentFilterOption>(filterOptionsFilter)) {
					// Options without a fusion option uid are skipped, since that uid keys the
					// copied option.
					val normalizedName = knownFilterOption.getFusionOptionUid() ?: continue
					val normalFilterOption = ProductAssortmentFilterOption(missingFilterDataObject).newOption(missingFilterDataObject.uid, normalizedName)

					// Find the refinement crumb with the same label
					var crumbMatchIndex: Int? = null
					var ii3 = 0
					val refinementCrumbsLength = refinementCrumbs.length()
					if (refinementCrumbsLength > 0) while (true) {
						if (JsonUtil.getString(JsonUtil.getJSONObjectAt(refinementCrumbs, ii3), Field.RefinementMenu.Refinement.label) == knownFilterOption.getName()) {
							crumbMatchIndex = ii3
							break
						}
						ii3 += 1; if (ii3 >= refinementCrumbsLength) break
					}
					val resultNavigationPath = if (crumbMatchIndex != null) getAncestorNavigationPath(JsonUtil.getJSONObjectAt(refinementCrumbs, crumbMatchIndex)) else null

					// A known option whose name matches a crumb is selected with the crumb's
					// ancestor path and the page's totalCount as its count; the crumb is then
					// removed so addFilterOptions below does not add it again.
					if (crumbMatchIndex != null && resultNavigationPath != null) {
						normalFilterOption
								.updateValues(
										resultNavigationPath,
										knownFilterOption.getName(),
										totalCount,
										knownFilterOption.getDisplayOrder(),
										true,
										knownFilterOption.getColorGroup(),
										action.callingContext
								)
						refinementCrumbs.remove(crumbMatchIndex)
					} else {
						// Unmatched options are unselected and keep the stored fusion uid as their
						// path, except that a selected option of a fetched filter takes the single
						// remaining crumb's path when it has one. Their count is the stored item
						// count for a fetched filter and 0 otherwise.
						val missingFilterOptionNavPath = knownFilterOption.getFusionUid()
						val firstAppliedRefinementObj = JsonUtil.getJSONObjectAt(refinementCrumbs, 0)
						val firstAppliedNavPath = getAncestorNavigationPath(firstAppliedRefinementObj)
						normalFilterOption
								.updateValues(
										if (knownFilterOption.isSelected() &&
												filterHacked &&
												refinementCrumbs.length() == 1 &&
												firstAppliedRefinementObj != null &&
												firstAppliedNavPath != null) {
											firstAppliedNavPath
										} else {
											missingFilterOptionNavPath
										},
										knownFilterOption.getName(),
										if (filterHacked) knownFilterOption.getItemCount() else 0,
										knownFilterOption.getDisplayOrder(),
										false,
										knownFilterOption.getColorGroup(),
										action.callingContext
								)
					}
				}
				// Single select filters only get the remaining crumbs as options when the first one has more than one ancestor
				if (missingFilterDataObject.getMultiSelect() != true) {
					// Example: a first crumb whose ancestors are [a, b] has two, so the remaining
					// crumbs are added; one ancestor or none skips them through continue.
					val ancestors = JsonUtil.getJSONArray(JsonUtil.getJSONObjectAt(refinementCrumbs, 0), "ancestors")
					val ancestorCount = ancestors?.length() ?: 0
					if (ancestorCount <= 1) continue
				}
				addFilterOptions(refinementCrumbs, missingFilterDataObject, action)
			}
		}

		/**
		 * Adds each crumb as a selected option keyed by its lowercased label, with the crumb's
		 * ancestor path, count and colorGroup. Display order is 1000 plus the crumb's index, e.g.
		 * the third crumb gets 1002; crumbs without label or path are skipped but still use up an
		 * index.
		 */
		private fun addFilterOptions(filterOptionRefinements: JSONArray, filter: ProductAssortmentFilter, action: ProductAssortmentAction) {
			val refinementCrumbLength = filterOptionRefinements.length()
			var ii0 = 0
			if (refinementCrumbLength > 0) while (true) {
				val refinementCrumb = JsonUtil.getJSONObjectAt(filterOptionRefinements, ii0)
				val label = JsonUtil.getString(refinementCrumb, Field.RefinementMenu.Refinement.label)

				if (label != null) {
					val resultNavigationPath = getAncestorNavigationPath(refinementCrumb)
					if (resultNavigationPath != null) {
						val normalizedName = label.lowercase()
						val filterOption = ProductAssortmentFilterOption(filter).newOption(filter.uid, normalizedName)
						val refinementCrumbCount = JsonUtil.getInteger(refinementCrumb, Field.RefinementMenu.Refinement.count)
						val colorGroup = JsonUtil.getString(JsonUtil.getJSONObject(refinementCrumb, Field.RefinementMenu.Refinement.properties), Field.RefinementMenu.Refinement.Properties.colorGroup)
						filterOption.updateValues(resultNavigationPath, label, refinementCrumbCount, 1000 + ii0, true, colorGroup, action.callingContext)
					}
				}
				ii0 += 1; if (ii0 >= refinementCrumbLength) break
			}
		}

		/**
		 * Reads the navigationState of the last entry in the crumb's ancestors; a missing
		 * ancestors array makes the index 1 - 1 = 0 on a null array. When no ancestor or state is
		 * found, the crumb's removeAction.navigationState is used instead, and both routes go
		 * through getNavigationPathFromState.
		 */
		private fun getAncestorNavigationPath(obj: JSONObject?): String? {
			// If has ancestors, use the last one.
			val ancestors = JsonUtil.getJSONArray(obj, "ancestors")
			val ancestor = JsonUtil.getJSONObjectAt(ancestors, (ancestors?.length() ?: 1) - 1)
			val ancestorNavigationState = JsonUtil.getString(ancestor, Field.RefinementMenu.Refinement.navigationState)
			// handle when obj or ancestor are missing
			if (ancestor == null || ancestorNavigationState == null) {
				// default to the navigation state of the remove action
				val navState = JsonUtil.getString(JsonUtil.getJSONObject(obj, "removeAction"), Field.RefinementMenu.Refinement.navigationState)
				return getNavigationPathFromState(navState)
			}
			return getNavigationPathFromState(ancestorNavigationState)
		}

		/**
		 * Returns only the URI path with one trailing slash removed, e.g. "/c/shoes/N-12/?Nrpp=20"
		 * gives "/c/shoes/N-12"; null, empty or pathless input, or a path of just "/", gives null.
		 */
		private fun getNavigationPathFromState(s: String?): String? {
			if (s == null || s.isEmpty()) return null
			val parsed = Uri.parse(s)
			val path = (parsed.path ?: "").removeSuffix("/")
			if (path.isEmpty()) return null
			return path
		}

		/**
		 * Completion for a nested deselect: copies the nested action's queryId to the outer action
		 * and concludes it with the same result.
		 */
		private fun onClearAppliedResult(action: ProductAssortmentAction, action1: AuthAction, success: Boolean, e: AppError?) {
			action.queryId = (action1 as? ProductAssortmentAction)?.queryId
			action.conclude(success, e, null)
		}

		/**
		 * Completion for the inline fetch during clearing: concludes the outer action only on
		 * failure, so a success lets clearAppliedFilters carry on.
		 */
		private fun onFilterRemoveFailure(action: ProductAssortmentAction, action1: AuthAction, success: Boolean, e: AppError?) {
			if (!success) {
				action.conclude(success, e, null)
			}
		}

		/**
		 * Same handling as onClearAppliedResult, used for the deselect that follows an inline
		 * fetch.
		 */
		private fun onRemoveFilterResult(action: ProductAssortmentAction, action1: AuthAction, success: Boolean, e: AppError?) {
			action.queryId = (action1 as? ProductAssortmentAction)?.queryId
			action.conclude(success, e, null)
		}

		/**
		 * Finds the assortment reached by removing applied filters and reports its uid through
		 * action.queryId. The unfiltered assortment is the answer if it has no zoned options, then
		 * the given assortment if it has none. Otherwise it recurses on a stored assortment behind
		 * one of the options, or fetches the first option's path and recurses on that; each nested
		 * action's callback passes queryId back and concludes the outer action.
		 */
		fun clearAppliedFilters(action: ProductAssortmentAction, authority: ATGAuthority) {
			val normalFusionId = action.fusionId
			val normalCampaignId = action.campaignId
			val assortment = ProductAssortment(action.dataObject).findByFusionId(normalFusionId, normalCampaignId, action.unfilteredAssortmentUid)
			// Clearing needs the current assortment stored under this fusion id, campaign id and
			// unfiltered uid; otherwise the action fails.
			if (assortment == null) { action.failWithError(AppError("We couldn't clear the applied filters.", "error.app.atg", "missing_product_assortment")); return }
			val restoredAssortmentUid = action.unfilteredAssortmentUid
			val restoredAssortment = ProductAssortment(assortment).findByUid(restoredAssortmentUid)
			if (restoredAssortmentUid != null && restoredAssortment != null) {
				// If the restored assortment has no selected filter options, it is the result
				val restoredAssortmentFilterOptionsFilter = DataObjectFilter()
				restoredAssortmentFilterOptionsFilter.descriptionContains = restoredAssortmentUid
				restoredAssortmentFilterOptionsFilter.source = restoredAssortment.source
				// Option lookups here match the assortment uid in descriptionContains, its source
				// and isZoned set to true.
				restoredAssortmentFilterOptionsFilter.isZoned = true
				val restoredAssortmentFilterOptions = ProductAssortmentFilterOption(assortment).findAll<ProductAssortmentFilterOption>(restoredAssortmentFilterOptionsFilter)
				if (restoredAssortmentFilterOptions.isEmpty()) {
					action.queryId = restoredAssortmentUid
					action.succeed()
					return
				}
			}
			// Fallback to use the given assortment.
			val assortmentFilterOptionsFilter = DataObjectFilter()
			assortmentFilterOptionsFilter.descriptionContains = assortment.uid
			assortmentFilterOptionsFilter.source = assortment.source
			assortmentFilterOptionsFilter.isZoned = true
			val assortmentFilterOptions = ProductAssortmentFilterOption(assortment).findAll<ProductAssortmentFilterOption>(assortmentFilterOptionsFilter)
			if (assortmentFilterOptions.isEmpty()) {
				action.queryId = assortment.uid
				action.succeed()
				return
			}
			// Has filters selected: unselect one and repeat with the resulting assortment
			for (assortmentOption in assortmentFilterOptions) {
				val fusionUid = assortmentOption.getFusionUid()
				if (fusionUid != null && ProductAssortment(assortmentOption).findByFusionId(fusionUid, normalCampaignId, action.unfilteredAssortmentUid) != null) {
					// The nested action searches under the option's fusion uid without a campaign
					// id; its callback copies the found queryId to this action and concludes it.
					val removeFilterAction = ProductAssortmentAction(fusionUid, null, action.unfilteredAssortmentUid, true, assortment, action.callingContext, AuthAction.Callback { a, s, e: AppError? -> onClearAppliedResult(action, a, s, e) })
					clearAppliedFilters(removeFilterAction, authority)
					return
				}
			}
			// No option leads to a stored assortment, so the first option's path is fetched inline
			// and the search then recurses on it.
			val assortmentOption = CollectionUtil.first(assortmentFilterOptions)
			val navigationPath = assortmentOption?.getFusionUid()
			if (navigationPath == null) {
				action.failWithError(AppError("We couldn't clear the applied filters.", "error.app.atg", "filter_option_missing_fusion_uid"))
				return
			}
			val unfilteredFetchAssortmentAction = ProductAssortmentAction(navigationPath, null, action.unfilteredAssortmentUid, false, assortment, action.callingContext, AuthAction.Callback { a, s, e: AppError? -> onFilterRemoveFailure(action, a, s, e) })
			fetchAssortment(unfilteredFetchAssortmentAction, authority)
			// A failed fetch concludes the action through onFilterRemoveFailure, which skips the
			// recursion below.
			if (action.isConcluded) return
			val removeFilterAction = ProductAssortmentAction(navigationPath, null, action.unfilteredAssortmentUid, true, assortment, action.callingContext, AuthAction.Callback { a, s, e: AppError? -> onRemoveFilterResult(action, a, s, e) })
			clearAppliedFilters(removeFilterAction, authority)
		}

		/**
		 * JSON key names read from records, navigation menus and refinements.
		 */
		class Field {
			companion object {

				const val type = "@type"
				const val redirectResponse = "redirectResponse"
				const val attributes = "attributes"

			}

			class Product {
				companion object {

					const val displayName = "product.displayName"
					const val listPrice = "product.listPrice"
					const val onSale = "product.onSale"
					const val parentCategoryUnifiedId = "product.parentCategory.unifiedID"
					const val repositoryId = "product.repositoryId"
					const val salePrice = "product.salePrice"
					const val skuStyleOrder = "product.skuStyleOrder"
					const val unifiedId = "product.unifiedId"

				}
			}

			class Navigation {
				companion object {

					const val navigation = "navigation"

				}
			}

			class RefinementMenu {
				companion object {

					const val type = "RefinementMenu"
					const val name = "name"
					const val dimensionName = "dimensionName"
					const val multiSelect = "multiSelect"
					const val pillStyle = "enableVisualSizeStyling"
					const val refinements = "refinements"

				}

				class Refinement {
					companion object {

						const val label = "label"
						const val count = "count"
						const val navigationState = "navigationState"
						const val properties = "properties"

					}

					class Properties {
						companion object {

							const val colorGroup = "colorGroup"

						}
					}
				}
			}
		}

		/**
		 * Query-string names and response keys; contents3 is the refinement crumbs key.
		 */
		class Query {
			companion object {

				const val format = "format"
				const val campaignId = "cid"
				const val contents = "contents"
				const val h1TitleTag = "h1TitleTag"
				const val mainContent = "mainContent"
				const val records = "records"
				const val totalCount = "totalNumRecs"
				const val contents3 = "refinementCrumbs"

			}
		}

	}

}
