/*
 * Registers every shop navigation path with a RouterService and defines RouteHandler, which pairs
 * one or more paths with a lambda taking a route and a flag. canHandle calls the lambda with the
 * flag set to true, and handle calls it with false. The inline lambdas here return true at once
 * when the flag is set, so the check has no side effects. The real work happens only on the second
 * call. registerRouteHandlers builds inline handlers for bag, discount, logout, browser, SMS and
 * similar actions, plus FragmentRouteHandler and WebFragmentRouteHandler entries that map paths to
 * screens.
 */
package com.veldevan.shop

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.veldevan.kernel.CollectionUtil
import com.veldevan.kernel.Currency
import com.veldevan.kernel.Logger
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.OrderItem
import com.veldevan.shop.model.OrderType
import com.veldevan.shop.model.Product
import com.veldevan.shop.model.ProductType
import com.veldevan.shop.model.Sku
import com.veldevan.shop.model.findByUid
import com.veldevan.shop.ui.activity.VideoPlayerActivity
import com.veldevan.shop.ui.fragment.AddEditCreditCardFragment
import com.veldevan.shop.ui.fragment.AddEditGiftCardFragment
import com.veldevan.shop.ui.fragment.AfterpayWebFragment
import com.veldevan.shop.ui.fragment.BopisStoreSelectorFragment
import com.veldevan.shop.ui.fragment.DebugStyleGuideFragment
import com.veldevan.shop.ui.fragment.DefaultTileViewFragment
import com.veldevan.shop.ui.fragment.HomeScreenFragment
import com.veldevan.shop.ui.fragment.ShoppingBagFragment
import com.veldevan.shop.ui.fragment.StoreFragment
import com.veldevan.shop.ui.fragment.StoreInventoryFragment
import com.veldevan.shop.ui.fragment.StoresTabFragment
import com.veldevan.shop.ui.fragment.WwmtAttributeFragment
import com.veldevan.shop.util.EmailUtil
import com.veldevan.shop.util.IntentUtil

open class RouteHandler @JvmOverloads constructor(
        val paths: List<String>,
        val isSecure: Boolean = false,
        val needsParentRouteForAnalytics: Boolean = false,
        handler: (route: Route, canHandleOnly: Boolean) -> Boolean
) {
    /**
     * Declared lateinit but assigned in init during construction, so it is set before canHandle or
     * handle can run. Being open and var, a subclass may override it or a caller may swap it after
     * registration.
     */
    open lateinit var handler: (route: Route, canHandleOnly: Boolean) -> Boolean

    init {
        this.handler = handler
    }

    /**
     * Single-path convenience constructor. It wraps the path in a one-element list and delegates
     * to the primary constructor, keeping the same defaults.
     */
    constructor(
            path: String,
            isSecure: Boolean = false,
            needsParentRouteForAnalytics: Boolean = false,
            handler: (route: Route, canHandleOnly: Boolean) -> Boolean
    ) : this(listOf(path), isSecure, needsParentRouteForAnalytics, handler)

    companion object {
        // Holds no paths, and its lambda returns false both when asked whether it can handle a
        // route and when asked to handle one. @JvmStatic exposes it to Java as a static member.
        @JvmStatic
        val DoNothingRouteHandler = RouteHandler(emptyList()) { _, _ -> false }


        // Makes one registerHandler or registerRoute call per entry and does not check for
        // repeats. Several paths share a provider: /pdp and /product, /shop_home and
        // /internal_shop_home_v2, /add_address and /edit_address.
        @JvmStatic
        fun registerRouteHandlers(routerService: RouterService) {
            // One lambda serves adding and removing items for both the normal bag and the bopis
            // bag. It resolves an order item, computes the new quantity, writes it, then
            // recomputes the bag's order type from the items that remain.
            routerService.registerHandler(RouteHandler(listOf(
                    "/add_to_bag",
                    "/add_to_bopis_bag",
                    "/remove_from_bopis_bag",
                    "/remove_from_bag"
            )) { route, evaluateOnly ->
                ///////////////////////////////////////////////
                //  ShoppingBagRouteHandler
                //=================================

                if (evaluateOnly) {
                    // The evaluate pass accepts the route before any path or config check. Unknown
                    // paths are only rejected by the guard below when handle runs.
                    return@RouteHandler true
                }

                // Stays false on every early exit. It becomes true only after the quantity has
                // been replaced and the order type updated.
                var completionValue = false

                // When Config.isBBR is set, handle leaves the bag untouched and reports false.
                if (Config.isBBR) {
                    return@RouteHandler completionValue
                }

                val orderTypeMixed = OrderType.Mixed
                val orderTypeDefault = OrderType.Default
                val orderTypeBopis = OrderType.Bopis
                val path = route.path

                // Any path other than the four registered ones returns false before the bag is
                // read.
                if ("/add_to_bag" != path &&
                        "/remove_from_bag" != path &&
                        "/add_to_bopis_bag" != path &&
                        "/remove_from_bopis_bag" != path
                ) {
                    return@RouteHandler false
                }

                val commerceItem = route.commerceItem
                // The current bag's uid is used both to create order items and to filter existing
                // ones below.
                val currentBag = Order(route.dataObject).currentBag

                // Bopis handling
                var typeOfItem = OrderType.Default
                // Only the two bopis paths switch the item type to Bopis; both bag paths keep
                // Default. This type flows into create, find, replaceQuantity and the pickup-store
                // checks.
                when (path) {
                    "/add_to_bopis_bag", "/remove_from_bopis_bag" -> typeOfItem = orderTypeBopis
                }

                //if there is a matching product and sku, both will be non-null
                val product = Product(route.dataObject).findByUid(route.product)
                // Both lookups use the raw route values as uids. Only when both resolve does the
                // first branch create an order item instead of searching for one.
                val sku = Sku(route.dataObject).findByUid(route.sku)
                // The order item is resolved from one of three sources, in priority order. The
                // first is product and sku objects found in the data store. The second is a
                // commerce item name prefix. The third is the raw product and sku strings. If none
                // applies the result is null and the handler returns false.
                val existingOrderItem = if ((product != null) && (sku != null)) {
                    OrderItem(route.dataObject).create(currentBag.uid, product.uid, sku.uid, typeOfItem, null, null)
                } else {
                    when {
                        commerceItem != null -> {
                            // Matches order items whose name starts with the commerce item string
                            // and whose yearCode equals the bag uid, then takes the first match.
                            val filter = DataObjectFilter()
                            filter.nameStartsWith = commerceItem
                            filter.yearCode = currentBag.uid
                            CollectionUtil.firstOrNull(OrderItem(route.dataObject).findAll(filter))
                        }
                        (route.product != null && route.sku != null) -> {
                            // The branch condition has just checked that both route values are
                            // non-null, which is why they are unwrapped here.
                            val findproduct = route.product!!
                            val findsku = route.sku!!
                            OrderItem(route.dataObject).find(currentBag.uid, findproduct, findsku, typeOfItem)
                        }
                        else -> null
                    }
                }

                // Everything that changes the bag runs inside this block. With no resolved order
                // item, control skips to the final false.
                existingOrderItem?.let {

                    // Exact equality with the maximum triggers an alert. For example, with a
                    // maximum of 10, adding to an item already at 10 shows the max-quantity alert
                    // and returns false. Overshooting the maximum from below is rejected later
                    // without an alert.
                    if (("/add_to_bopis_bag" == path || "/add_to_bag" == path) && existingOrderItem.quantity == Config.getInstance().shoppingBagMaxItemQuantity) {
                        AlertController.getInstance().showAlert(route.callingContext?.activity,
                                R.string.shopping_bag_max_quantity_header, R.string.shopping_bag_max_quantity_msg)
                        return@RouteHandler completionValue;
                    }

                    // Store consistency is checked only when the bag already holds bopis items
                    // (Bopis or Mixed) and the request adds to the bopis bag. Removals and normal
                    // adds skip it.
                    if (currentBag.orderType == orderTypeBopis || currentBag.orderType == orderTypeMixed) {
                        if ("/add_to_bopis_bag" == path) {
                            // The store check applies when the item has no quantity yet or is tied
                            // to a different pickup store than the route names.
                            if (existingOrderItem.quantity == 0 || route.store != existingOrderItem.pickupStoreNumber /*no quantity, or an item from another store*/) {
                                // If the route's store differs from the bag's resolved pickup
                                // store, the add is refused with an alert and a log entry. If it
                                // matches, the code falls through to the normal update.
                                route.store?.let {
                                    //GUEST USER WANTS A BOPIS ITEM FROM A DIFFERENT STORE
                                    if (currentBag.resolvePickupStoreNumber() != it) {
                                        //REJECT THE ADD BOPIS ITEM CALL
                                        AlertController.getInstance().showAlert(route.callingContext?.activity, R.string.bopis_item_title, R.string.shopping_bag_other_store_error_msg);
                                        Logger.e("ShoppingBagRouteHandler", "Guest attempted to add a second bopis item from a different store")
                                        return@RouteHandler completionValue;
                                    }
                                }
                                        ?: run {
                                            // A bopis add with no store parameter cannot be
                                            // placed, so it is logged and refused without an
                                            // alert.
                                            Logger.e("ShoppingBagRouteHandler", "Invoked a bopis route without pickupStoreNumber parameter.")
                                            return@RouteHandler completionValue
                                        }
                            }
                        }
                    }

                    //ADD/REMOVE QUANTITY FOR NON-BOPIS ITEMS NORMALLY
                    //WITH PROPER PICKUP STORE NUMBER FOR THE BOPIS ITEMS + QUANTITY

                    val quantity = if ("/add_to_bag" == path
                            || "/add_to_bopis_bag" == path) {
                        // Adds the requested quantity, or 1 when none is given. Existing 3 with no
                        // quantity gives 4. With a maximum of 10, existing 8 plus 5 gives 13,
                        // which exceeds the limit, so the handler returns false and changes
                        // nothing.
                        val foundQuantity = existingOrderItem.quantity + (route.quantity ?: 1)
                        if (foundQuantity > Config.getInstance().shoppingBagMaxItemQuantity) {
                            return@RouteHandler completionValue;
                        }
                        foundQuantity
                    } else {
                        // On removal, a missing quantity yields 0, which clears the item.
                        // Otherwise the requested amount is subtracted, and coerceAtLeast clamps a
                        // negative result: 2 minus 5 becomes 0.
                        if (route.quantity == null)
                            0 else
                            existingOrderItem.quantity - route.quantity!!
                    }.coerceAtLeast(0)

                    val orderItemProduct = existingOrderItem.product
                    // -1.0 acts as the "no amount given" value, checked in the gift card test
                    // below.
                    val amount = route.amount?.toDouble()
                            ?: -1.0;// Applies only to gift cards

                    // A gift card item with an explicit amount is written with that amount as
                    // Currency and no store. Every other item gets no amount, and the route's
                    // store only when bopis is enabled and isBBR is off.
                    if (orderItemProduct != null && orderItemProduct.getProductType() == ProductType.GIFT_CARD && amount != -1.0) {
                        existingOrderItem.replaceQuantity(quantity, Currency(amount), typeOfItem, null, route.callingContext);
                    } else {
                        existingOrderItem.replaceQuantity(quantity, null, typeOfItem, if (Config.isBBR || !Config.getInstance().isBopisEnabled) null else route.store, route.callingContext)
                    }

                    // Get the total item count of bopis product and change the order type accordingly
                    val totalBopisItems = currentBag.findBopisItems().size
                    // Counts are taken after replaceQuantity, so they reflect the new quantities.
                    // Items of both kinds give Mixed, only bopis items give Bopis, and anything
                    // else, including an empty bag, gives Default. For example, 2 bopis items and
                    // 0 default items give Bopis.
                    val totalDefaultItems = currentBag.findDefaultItems().size

                    when {
                        totalBopisItems > 0 && totalDefaultItems > 0 -> {
                            currentBag.setOrderType(orderTypeMixed, route.store, route.callingContext);
                        }
                        totalBopisItems > 0 -> {
                            currentBag.setOrderType(orderTypeBopis, route.store, route.callingContext);
                        }
                        else -> {
                            currentBag.setOrderType(orderTypeDefault, route.store, route.callingContext);
                        }
                    }

                    // Reached only when the order item was updated and the order type set.
                    completionValue = true;

                }
                completionValue
            })

            // Applying sends the route's discount code through an `as String?` cast, which throws
            // if the value is non-null and not a String. Removing sends null. Both report true
            // whatever the controller call does, and any other path reports false.
            routerService.registerHandler(RouteHandler(
                    listOf("/apply_discount_code", "/remove_discount_code")
            ) { route, canHandleOnly ->

                if (canHandleOnly) {
                    return@RouteHandler true
                }

                val path = route.path
                when {
                    "/apply_discount_code" == path -> {
                        Controller.getInstance().redeemDiscountCode(route.discountCode as String?, null)
                    }

                    "/remove_discount_code" == path -> {
                        Controller.getInstance().redeemDiscountCode(null, null)
                    }
                    else -> {
                        return@RouteHandler false
                    }
                }
                return@RouteHandler true
            })

            routerService.registerRoute("/call_phone", CallPhoneRoute)

            // DismissRoute dismisses a dialog fragment, or pops the back stack, or finishes an
            // activity left with one entry.
            // needsParentRouteForAnalytics makes isSecureOrNeedsParentRoute return true for this
            // route.
            routerService.registerHandler(RouteHandler("/close", needsParentRouteForAnalytics = true, handler = DismissRoute))

            // Unlike the other fragment entries, this one also passes a canHandle argument
            // alongside its fragment provider.
            routerService.registerHandler(FragmentRouteHandler("/legal_consent",
                    canHandle = UpdatedTermsOfUseRoute,
                    fragmentProvider = LegalConsentFragmentFactory))

            routerService.registerHandler(LoginRouteHandler { true })

            routerService.registerHandler(FragmentRouteHandler("/web_page", fragmentProvider = WebFragmentFactory))

            // Registered as an empty anonymous subclass of FragmentRouteHandler. It uses the same
            // ProductRouteFactory as /product.
            routerService.registerHandler(object : FragmentRouteHandler("/pdp", fragmentProvider = ProductRouteFactory) {})

            // The url is a getter, so it is rebuilt from Config.instance.webAppBaseUrl each time
            // it is read. The last argument is 0, where the privacy policy routes pass a string
            // resource.
            routerService.registerHandler(WebFragmentRouteHandler("/lab", object : StringProvider {
                override val url: String
                    get() = Config.instance.webAppBaseUrl + "/about/example-lab"
            }, 0))

            // Logs out and always reports the route as handled.
            routerService.registerRoute("/logout") { route, canHandleOnly ->
                if (canHandleOnly) {
                    return@registerRoute true;

                }
                Controller.getInstance().logout();


                return@registerRoute true;
            }


            routerService.registerRoute("/marketing_redirect")
            { route, canHandleOnly ->
                if (canHandleOnly) {
                    return@registerRoute true;

                }
                // Hands the whole route to the controller and reports true regardless of the
                // outcome.
                Controller.getInstance().handleMarketingRoute(route)

                return@registerRoute true;
            }

            routerService.registerRoute("/open_browser") { route, canHandleOnly ->

                ///////////////////////////////////////////////
                // OpenBrowserRouteHandler
                //=================================

                if (canHandleOnly) {
                    return@registerRoute true
                }
                // Concatenates the configured base url and the route path with no separator added.
                // It returns whatever openInBrowser reports, or false when either value is null.
                Config.getInstance().webAppBaseUrl?.let { baseUrl ->
                    route.path?.let { path ->
                        return@registerRoute IntentUtil.openInBrowser(route.context, "$baseUrl$path")
                    }
                }
                return@registerRoute false;
            }

            routerService.registerRoute("/reauth") { route, canHandleOnly ->
                if (canHandleOnly) {
                    return@registerRoute true;

                }
                // Presented by an authority waiting for the password: the dialog resumes it
                val authority = route.authority
                if (authority != null) {
                    // A missing confirmation title falls back to an empty string. Without an
                    // authority, login re-authentication runs instead. Both branches report true.
                    AlertController.getInstance().showReAuthorizeDialog(route.fallbackAlertMessage, route.fallbackAlertConfirmationTitle ?: "", authority)
                } else {
                    Controller.getInstance().reauthForLogin(false, route.callingContext)
                }

                return@registerRoute true;
            }

            routerService.registerRoute("/email") { route, canHandleOnly ->
                if (canHandleOnly) {
                    return@registerRoute true
                }
                // Reports true regardless of whether an email client was started.
                EmailUtil.sendEmail(route.context, route.email, route.subject)
                return@registerRoute true
            }

            routerService.registerRoute("/send_feedback") { route, canHandleOnly ->
                if (canHandleOnly) {
                    return@registerRoute true
                }

                val feedbackChoices = route.feedbackChoices
                // An empty or missing choice list makes the route fail with false. Otherwise the
                // handler returns true as soon as the alert is shown, before the user picks.
                if (!feedbackChoices.isNullOrEmpty()) {
                    // select feedback choices
                    AlertController.getInstance().showAlert(route.context, R.string.send_feedback_alert_message_shop_app, feedbackChoices) { selectedIndex, isCancelled ->
                        if (!isCancelled) {
                            val emailAddress = Controller.getInstance().getString(R.string.support_email)
                            // The selected index is appended to the mailto link text. For example,
                            // choosing index 2 adds "2" to the end of the link string.
                            val mailToLink = Controller.getInstance().getString(R.string.send_feedback_mailto_link_shop_app) + selectedIndex
                            EmailUtil.sendEmailWithPrefilledShopData(route.context, emailAddress, mailToLink)
                        }
                    }
                    true
                } else {
                    false
                }
            }

            routerService.registerRoute("/shaken") { route, canHandleOnly ->
                if (canHandleOnly) {
                    return@registerRoute true
                }
                // Returns the controller's result, since this call is the lambda's last
                // expression.
                Controller.getInstance().handleShaken(route)
            }

            routerService.registerRoute("/sms") { route, canHandleOnly ->

                ///////////////////////////////////////////////
                // SMSRouteHandler
                //=================================

                if (canHandleOnly) {
                    return@registerRoute true
                }

                val context = route.context
                // Requires a context, an available route and at least one of message or phone.
                if (context != null
                        && route.isRouteAvailable(context)
                        && (route.message != null || route.phone != null)) {

                    // A phone number must be longer than 4 characters when present. "1234" fails
                    // and "12345" passes; a null phone sends the message alone. The handler
                    // reports true only when sendSms does.
                    if (route.phone == null || route.phone.length > 4) {
                        if (IntentUtil.sendSms(route.context
                                        ?: Controller.getInstance(), route.message, route.phone)) {
                            return@registerRoute true
                        }
                    }
                }
                return@registerRoute false
            }

            routerService.registerRoute("/video_player") { route, canHandleOnly ->

                ///////////////////////////////////////////////
                // VideoPlayerRouteHandler
                //=================================

                if (canHandleOnly) {
                    return@registerRoute true
                }
                // The video is the route's uri (a link) or its target url (the app's own video
                // taps); a route with neither returns false, and the player is not launched.
                (route.uri ?: route.targetUrl)?.let {
                    route.context?.startActivity(VideoPlayerActivity.createIntent(route.context, it))
                    true
                } ?: run {
                    false
                }
            }

            // Each entry maps a path to a fragment provider, either a factory object or a lambda
            // building a new fragment per call. The entries marked isSecure here are adding and
            // editing credit cards, adding gift cards, creating an account and resetting a
            // password.
            routerService.registerHandler(FragmentRouteHandler("/address_list", fragmentProvider = SelectAddressRoute))
            routerService.registerHandler(FragmentRouteHandler("/add_address", fragmentProvider = AddEditAddressRoute))
            routerService.registerHandler(FragmentRouteHandler("/add_credit_card", isSecure = true, fragmentProvider = { AddEditCreditCardFragment() }))
            routerService.registerHandler(FragmentRouteHandler("/afterpay_payment", fragmentProvider = { AfterpayWebFragment() }))
            routerService.registerHandler(FragmentRouteHandler("/edit_credit_card", isSecure = true, fragmentProvider = { AddEditCreditCardFragment() }))
            routerService.registerHandler(FragmentRouteHandler("/add_gift_card", isSecure = true, fragmentProvider = { AddEditGiftCardFragment() }))
            routerService.registerHandler(FragmentRouteHandler("bopis_store_selector", fragmentProvider = { BopisStoreSelectorFragment() }))
            // /credit_card_address_list and /checkout_address_list share the SelectAddressAltRoute
            // provider.
            routerService.registerHandler(FragmentRouteHandler("/credit_card_address_list", fragmentProvider = SelectAddressAltRoute))
            routerService.registerHandler(FragmentRouteHandler("/category_visual_navigation", fragmentProvider = VisualNavigationRoute))
            routerService.registerHandler(FragmentRouteHandler("/checkout", fragmentProvider = CheckoutRoute))
            routerService.registerHandler(FragmentRouteHandler("/checkout_address_list", fragmentProvider = SelectAddressAltRoute))
            routerService.registerHandler(FragmentRouteHandler("/checkout_confirmation", fragmentProvider = CheckoutConfirmationRoute))
            routerService.registerHandler(FragmentRouteHandler("/create_account", isSecure = true, fragmentProvider = CreateAccountRoute))
            routerService.registerHandler(FragmentRouteHandler("/dynamic_page", fragmentProvider = DynamicRoute))

            routerService.registerHandler(FragmentRouteHandler("/checkout_credit_card_list", fragmentProvider = SelectCreditCardAltRoute))
            routerService.registerHandler(FragmentRouteHandler("/checkout_gift_message", fragmentProvider = GiftingMessageRoute))
            routerService.registerHandler(FragmentRouteHandler("/checkout_gift_card_list", fragmentProvider = SelectGiftCardRoute))
            routerService.registerHandler(FragmentRouteHandler("/checkout_payment_method_type_list", fragmentProvider = PaymentTypeRoute))



            routerService.registerHandler(FragmentRouteHandler("/classic_gift_cards",
                    fragmentProvider = AddPhysicalGiftCardRoute))

            routerService.registerHandler(FragmentRouteHandler("/credit_card_list",
                    fragmentProvider = SelectCreditCardRoute))


            // The debug screens below are registered unconditionally here, like every other entry.
            routerService.registerHandler(FragmentRouteHandler("/debug", fragmentProvider = DebugRoute))

            routerService.registerHandler(FragmentRouteHandler("/debug_config_settings", fragmentProvider = DebugConfigSettingsRoute))

            routerService.registerHandler(FragmentRouteHandler("/debug_deep_links", fragmentProvider = DebugDeepLinksRoute))

            routerService.registerHandler(FragmentRouteHandler("/debug_shop_home_experience", fragmentProvider = DebugShopHomeExperienceRoute))

            routerService.registerHandler(FragmentRouteHandler("/debug_shop_home_experiences", fragmentProvider = DebugShopHomeExperiencesRoute))

            routerService.registerHandler(FragmentRouteHandler("/debug_storage", fragmentProvider = DebugStorageRoute))

            routerService.registerHandler(FragmentRouteHandler("/debug_tile_routes_check", fragmentProvider = TileRoutesCheckRoute))

            routerService.registerHandler(FragmentRouteHandler("/debug_tiles_list", fragmentProvider = TestTileViewRoute))


            routerService.registerHandler(FragmentRouteHandler("/debug_klarna_token",fragmentProvider = DebugKlarnaRoute))
            routerService.registerHandler(FragmentRouteHandler("/debug_tile",fragmentProvider = DebugTileRoute))


            routerService.registerHandler(FragmentRouteHandler("/edit_address",  fragmentProvider = AddEditAddressRoute))

            routerService.registerHandler(FragmentRouteHandler("/egift_cards", fragmentProvider = EGiftCardWebFragmentFactory))

            // Reuses the same WebFragmentFactory as /web_page.
            routerService.registerHandler(FragmentRouteHandler("/event", fragmentProvider = WebFragmentFactory))

            routerService.registerHandler(FragmentRouteHandler("/forgot_password", isSecure = true, fragmentProvider = ForgotPasswordFragmentFactory))

            routerService.registerHandler(FragmentRouteHandler("/change_password", fragmentProvider = ChangePasswordFragmentFactory))

            routerService.registerHandler(FragmentRouteHandler("/gift_card_list", fragmentProvider = SelectGiftCardFragmentFactory))

            routerService.registerHandler(FragmentRouteHandler("/gift_card_product_list", fragmentProvider = GiftCardProductListFragmentFactory))

            routerService.registerHandler(FragmentRouteHandler("/installment_pay", fragmentProvider = InstallmentInfoFragmentFactory))

            routerService.registerHandler(FragmentRouteHandler("/klarna_authorize_screen", fragmentProvider = KlarnaFragmentFactory))

            // Web routes pair a path with an object supplying the url, plus an int that is 0 here.
            routerService.registerHandler(WebFragmentRouteHandler("/legal_do_not_sell_personal_info_policy", LegalDoNotSellUrlProvider(), 0))

            routerService.registerHandler(FragmentRouteHandler("/debug_network_calls", fragmentProvider = NetworkCallsListFragmentFactory))

            routerService.registerHandler(FragmentRouteHandler("/order_details", fragmentProvider = OrderDetailsFragmentFactory))

            routerService.registerHandler(FragmentRouteHandler("/orders", fragmentProvider = OrdersFragmentFactory))


            routerService.registerHandler(FragmentRouteHandler("/paypal", fragmentProvider = PayPalFragmentFactory))

            // Both privacy routes pass R.string.privacy_policy_text as the last argument and
            // differ only in their url provider.
            routerService.registerHandler(WebFragmentRouteHandler("/privacy_policy", PrivacyPolicyUrlProvider(), R.string.privacy_policy_text))
            routerService.registerHandler(WebFragmentRouteHandler("/privacy_policy_financial", FinancialIncentivesUrlProvider(), R.string.privacy_policy_text))
            routerService.registerHandler(FragmentRouteHandler("/payment_type_list", fragmentProvider = ProfilePaymentTypeFragmentFactory))
            routerService.registerHandler(FragmentRouteHandler("/product", fragmentProvider = ProductRouteFactory))

            routerService.registerHandler(FragmentRouteHandler("/product_assortment_filters", fragmentProvider = ProductAssortmentFilterFragmentFactory))

            routerService.registerHandler(FragmentRouteHandler("/product_list", fragmentProvider = ProductListFragmentFactory))

            routerService.registerHandler(FragmentRouteHandler("/product_reviews", fragmentProvider = ProductReviewsFragmentFactory))

            routerService.registerHandler(FragmentRouteHandler("/product_sort_list", fragmentProvider = ProductSortFragmentFactory))

            routerService.registerHandler(FragmentRouteHandler("/product_search", fragmentProvider = SearchFragmentFactory))

            routerService.registerHandler(FragmentRouteHandler("/profile", fragmentProvider = ProfileFragmentFactory))

            routerService.registerHandler(FragmentRouteHandler("/region_list", fragmentProvider = RegionSelectFragmentFactory))


            routerService.registerHandler(WebFragmentRouteHandler("/return_policy", ReturnPolicyUrlProvider(), 0))

            routerService.registerHandler(WebFragmentRouteHandler("/shipping_help", ShippingHelpUrlProvider(), 0))

            routerService.registerHandler(FragmentRouteHandler("/shipping_methods", fragmentProvider = ShippingMethodFragmentFactory))

            routerService.registerHandler(FragmentRouteHandler("/ship_to_guest_name", fragmentProvider = ShipToNameFragmentFactory))


            // /shop_home and /internal_shop_home_v2 each build a new HomeScreenFragment.
            routerService.registerHandler(FragmentRouteHandler("/shop_home", fragmentProvider = { HomeScreenFragment() }))


            routerService.registerHandler(FragmentRouteHandler("/internal_shop_home_v2", fragmentProvider = { HomeScreenFragment() }))

            routerService.registerHandler(FragmentRouteHandler("/shopping_bag", fragmentProvider = { ShoppingBagFragment() }))

            routerService.registerHandler(FragmentRouteHandler("/store", fragmentProvider = { StoreFragment() }))

            routerService.registerHandler(FragmentRouteHandler("/store_inventory", fragmentProvider = { StoreInventoryFragment() }))

            routerService.registerHandler(FragmentRouteHandler("/stores", fragmentProvider = { StoresTabFragment() }))


            routerService.registerHandler(FragmentRouteHandler("/story", fragmentProvider = { DefaultTileViewFragment() }))


            routerService.registerHandler(FragmentRouteHandler("/debug_style_guide", fragmentProvider = { DebugStyleGuideFragment() }))

            // The url is recomputed on each read from the base url plus the terms path string
            // resource.
            routerService.registerHandler(WebFragmentRouteHandler("/terms_of_use", object : StringProvider {
                override val url: String
                    get() = Config.instance.webAppBaseUrl + Controller.instance.getString(R.string.path_terms_of_use_app)
            }, R.string.terms_and_conditions_title))

            routerService.registerHandler(FragmentRouteHandler("/wwmt_detail", fragmentProvider = { WwmtAttributeFragment() }))

            // Accepts /invalid_path in the check pass. When handled, it shows the deep link error
            // alert with a null context and still returns false.
            routerService.registerHandler(RouteHandler("/invalid_path") { route, canHandleOnly ->
                if(canHandleOnly) {
                    return@RouteHandler true
                }
                AlertController.getInstance()
                        .showAlert(null,
                                R.string.deep_link_error_title,
                                R.string.deep_link_error_message_invalid_path)
                return@RouteHandler false
            })


        }
    }
    /**
     * Every inline lambda above returns true for this call without running its action, so the
     * answer depends on the lambda alone.
     */
    fun canHandle(route: Route): Boolean = handler(route, true)

    /**
     * True when either flag is set. For example, /close is built with needsParentRouteForAnalytics
     * and so answers true.
     */
    fun isSecureOrNeedsParentRoute() =
            isSecure || needsParentRouteForAnalytics

    /**
     * Given a [route] navigate to the appropriate page.
     */
    open fun handle(route: Route): Boolean = handler(route, false)
}
