/*
 * Shows the details of one order. onCreateView reads the order from the route. onViewCreated then
 * fills the status banner, pickup store, prices, taxes, address, payment and shipping sections in
 * a single pass, and hooks a tab view up to two companion helpers. Those helpers, showBopisState
 * and showShippedState, toggle the pickup and ship sections and give the matching item list to the
 * inner adapter, which binds one row per OrderItem. The order field, the section views and the
 * adapter are shared state set in onCreateView and onViewCreated, so the tab callbacks rely on
 * both having run first. Links in the banner and the tracking text go through openWebPage, which
 * hands a modal web page route to the Controller.
 */
package com.veldevan.shop.ui.fragment

import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.gateway.TextUtils2
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.veldevan.kernel.CollectionUtil
import com.veldevan.kernel.DateUtil
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.RouterService
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.OrderItem
import com.veldevan.shop.model.OrderType
import com.veldevan.shop.model.get
import com.veldevan.shop.service.AnalyticsService
import com.veldevan.shop.ui.view.Banner
import com.veldevan.shop.ui.view.EmptyStateViewFlipper
import com.veldevan.shop.ui.view.OrderDetailsPaymentView
import com.veldevan.shop.ui.view.OrderDetailsTabsView
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.FormattingUtils
import com.veldevan.shop.util.IntentUtil
import com.veldevan.shop.util.MapUtil
import com.veldevan.shop.util.SnackbarUtil
import com.veldevan.shop.util.ViewUtil
import java.text.DateFormat
import java.util.Locale

class OrderDetailsFragment : BaseFragment() {
    /**
     * Kept as the anchor view for the snackbar shown when the orders page cannot be opened in a
     * browser.
     */
    private lateinit var rootView: View
    private lateinit var statusText: TextView
    /**
     * The pickup and ship views are nullable but are read with !! in the state helpers, so those
     * helpers must only run after onViewCreated has assigned them.
     */
    private var pickupHeader: View? = null
    private var pickupDetails: View? = null
    private var shipHeader: View? = null
    private var shipDetails: View? = null
    /**
     * Both state helpers set this section's visibility, each by a different rule.
     */
    private lateinit var addressSection: View
    private lateinit var adapter: OrderDetailsAdapter
    override fun getPageName(): String {
        return TAG
    }

    /**
     * Stays null when the fragment has no route. onViewCreated then shows the empty state and
     * returns early. The tab helpers and isAlternativePayment dereference it with !! and assume it
     * is set.
     */
    private var order: Order? = null
    /**
     * The order is resolved here, before inflation, so it is already in place when onViewCreated
     * runs. If a route is present, its order must be non-null, because of the !!.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val route = route
        if (route != null) {
            order = get(Order(null), route.order!!)
        }
        return inflater.inflate(R.layout.fragment_order_details, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the message is requested again each time the fragment comes back
        // to the foreground, not only on first creation.
        showMessageResource(R.string.txt_login_only)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootView = view
        emptyStateFlipper = view.findViewById<EmptyStateViewFlipper>(R.id.empty_state_flipper)
        statusText = view.findViewById(R.id.status_text)
        pickupHeader = view.findViewById(R.id.pickup_header)
        pickupDetails = view.findViewById(R.id.pickup_details)
        shipHeader = view.findViewById(R.id.ship_header)
        shipDetails = view.findViewById(R.id.ship_details)
        addressSection = view.findViewById(R.id.address_section)
        // The list, its decoration and the adapter are attached before the null check, so the
        // RecyclerView has an adapter even when only the empty state is shown.
        val recyclerView = view.findViewById<RecyclerView>(R.id.list)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.addItemDecoration(ProductItemDecoration())
        adapter = OrderDetailsAdapter()
        recyclerView.adapter = adapter
        if (order == null) {
            showEmptyState(getString(R.string.no_order), null, null)
            return
        }
        // A non-null local copy, so that the listeners and spans created below capture this order
        // rather than reading the field later.
        val order = order!!

        // Setup tabs
        val orderDetailsTabsView = view.findViewById<OrderDetailsTabsView>(R.id.order_details_tabs_container)
        // Each tab callback resolves the order again from the route just for the analytics event,
        // and then switches the visible sections through a companion helper.
        orderDetailsTabsView.setTabListener(object : OrderDetailsTabsView.OrderDetailsTabListener {
            override fun onBopisSelected() {
                val route = this@OrderDetailsFragment.route
                if (route != null) {
                    val orderInTabSelected = get(Order(null), route.order!!)
                    // The pickup event carries the order's pickup store and the number of pickup
                    // items.
                    AnalyticsService.getInstance().trackDeliveryTypeSelected(
                        AnalyticsService.SelectedDeliveryType.pickup,
                        route, if (orderInTabSelected != null) orderInTabSelected.findPickupStore() else null,
                        orderInTabSelected!!.findBopisItems().size
                    )
                }
                showBopisState(this@OrderDetailsFragment)
            }

            override fun onShippedSelected() {
                val route = this@OrderDetailsFragment.route
                if (route != null) {
                    val orderInTabSelected = get(Order(null), route.order!!)
                    // The ship event carries no store. Its item count is null when the order
                    // cannot be resolved from the route.
                    AnalyticsService.getInstance().trackDeliveryTypeSelected(
                        AnalyticsService.SelectedDeliveryType.ship,
                        route, null,
                        orderInTabSelected?.findDefaultItems()?.size
                    )
                }
                showShippedState(this@OrderDetailsFragment)
            }
        })
        orderDetailsTabsView.setOrder(order)
        hideEmptyState()
        val inflater = LayoutInflater.from(context)
        val dateView: TextView = view.findViewById(R.id.date)
        val orderIdText: TextView = view.findViewById(R.id.order_id_text)
        val cityCountryText: TextView = view.findViewById(R.id.city_country_text)
        val guestNameText: TextView = view.findViewById(R.id.guest_name_text)
        val storeName: TextView = view.findViewById(R.id.store_name)
        val directions = view.findViewById<View>(R.id.directions)
        val call = view.findViewById<View>(R.id.call)
        val methodName: TextView = view.findViewById(R.id.method_name)
        val trackingLinkText: TextView = view.findViewById(R.id.tracking_link_text)
        val shippedDate: TextView = view.findViewById(R.id.ship_status)
        dateView.text = DateUtil.formatDisplay(order.submittedDate)

        val address = order.shippingAddress
        // The third template argument is empty, so this header line shows only city and state. The
        // full address with postal code is filled in further down.
        val addressText = if (address != null) getString(R.string.template_city_state_country, address.city, address.state, "") else null
        cityCountryText.text = addressText
        val banner = view.findViewById<Banner>(R.id.banner)
        this.banner = banner
        val error = Banner.Style.ERROR
        val high = Banner.Style.SUCCESS
        val state = order.orderState
        // Banner text and style depend on the position of the state in OrderState
        when (state?.ordinal) {
            0 -> {
                // Only the first state uses its own display name. The others use fixed string
                // resources.
                banner.setText(state.displayName)
                banner.setStyle(error)
            }
            1 -> {
                banner.setText(2131887443)
                banner.setStyle(error)
            }
            2 -> {
                banner.setText(2131887444)
                banner.setStyle(high)
            }
            4 -> {
                banner.setText(2131887445)
                banner.setStyle(error)
            }
            5, 7 -> {
                banner.setText(2131887448)
                banner.setStyle(high)
            }
            6 -> {
                banner.setText(2131887446)
                banner.setStyle(high)
            }
            8 -> {
                banner.setText(2131887447)
                banner.setStyle(high)
            }
            9 -> {
                banner.setText(2131887449)
                banner.setStyle(high)
            }
            // The pending text embeds the tracking URL string, and the span runs from its first
            // occurrence to the end of the text. For example, a URL starting at index 20 of a
            // 45-character text gets a span over 20..45. The formatted string must contain the
            // URL, because indexOf would otherwise give -1, which setSpan does not accept.
            10 -> {
                val titleText = banner.titleText
                val orderTrackingUrl = getString(R.string.order_tracking_url)
                val text = String.format(Locale.getDefault(),
                        getString(R.string.order_status_pending),
                        orderTrackingUrl)
                val linkText = SpannableString(text)
                linkText.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        // A tap opens the order's own shippingTrackingUrl, not the URL string
                        // shown in the text.
                        openWebPage(this@OrderDetailsFragment, order.shippingTrackingUrl)
                    }
                }, linkText.toString().indexOf(orderTrackingUrl), linkText.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                linkText.setSpan(ForegroundColorSpan(resources.getColor(R.color.lll_link_blue)),
                        linkText.toString().indexOf(orderTrackingUrl), linkText.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                titleText.text = linkText
                // Without LinkMovementMethod, the ClickableSpan never receives taps.
                titleText.movementMethod = LinkMovementMethod.getInstance()
                banner.setStyle(high)
            }
            11 -> {
                banner.setText(2131887451)
                banner.setStyle(high)
            }
            else -> {
                banner.visibility = View.GONE
            }
        }

        orderIdText.text = order.serverUid
        guestNameText.text = order.guestName
        // The store name and both buttons are only set up when a pickup store exists. Otherwise
        // they keep whatever the layout defines.
        val store = order.findPickupStore()
        if (store != null) {
            storeName.text = store.storeName
            directions.contentDescription = getString(R.string.template_accessibility_cta,
                    getString(R.string.pdp_cta_directions))
            directions.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The fragment may be detached by the time of the click. A null context, or a
                    // store without a location, makes the tap do nothing.
                    val context = context ?: return
                    val location = store.location
                    if (location != null) {
                        MapUtil.openNavigation(location, context)
                    }
                }
            })
            call.contentDescription = getString(R.string.template_accessibility_cta,
                    getString(R.string.pdp_cta_call))
            call.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val route = Route("/call_phone", CallingContext(this@OrderDetailsFragment))
                    // The store's dialing number is taken from its addressLine3.
                    route.phoneNumber = store.addressLine3
                    Controller.getInstance().handleRoute(route)
                }
            })
        }
        // Subtotal, shipping and total are all formatted in the order's currency code.
        ViewUtil.setPriceText(view.findViewById<TextView>(R.id.subtotal_price),
                FormattingUtils.formatCurrencyWithOptions(order.subtotalPrice, order.currencyCode, null, false),
                true)
        ViewUtil.setPriceText(view.findViewById<TextView>(R.id.shipping_price),
                FormattingUtils.formatCurrencyWithOptions(order.shippingPrice, order.currencyCode, null, false),
                true)
        ViewUtil.setPriceText(view.findViewById<TextView>(R.id.total_price),
                FormattingUtils.formatCurrencyWithOptions(order.totalPrice, order.currencyCode, null, false),
                true)
        val taxesLayout = view.findViewById<LinearLayout>(R.id.taxes_container)
        // Null entries are skipped. Each tax row is inflated with the container as parent but not
        // attached (false), then added explicitly, so rows keep the tax order.
        if (CollectionUtil.isNotEmpty(order.findTaxes())) {
            for (tax in order.findTaxes()) {
                if (tax == null) {
                    continue
                }
                val taxesItem = inflater.inflate(R.layout.cart_taxes_item, taxesLayout, false)
                val taxName = taxesItem.findViewById<TextView>(R.id.tax_jurisdiction_tax_name)
                taxName.text = String.format(Locale.getDefault(),
                        getString(R.string.template_tax_name),
                        tax.name)
                val taxPrice = taxesItem.findViewById<TextView>(R.id.tax_jurisdiction_tax_price)
                ViewUtil.setPriceText(taxPrice,
                        FormattingUtils.formatCurrencyWithOptions(tax.amount,
                                tax.currencyCode,
                                null, false), true)
                taxesLayout.addView(taxesItem)
            }
        }

        // Setup address section
        if (address != null) {
            val addressFullName:TextView = view.findViewById(R.id.address_full_name)
            val addressLine1:TextView = view.findViewById(R.id.address_line_1)
            val addressLine2:TextView = view.findViewById(R.id.address_line_2)
            val addressCityStateCountry:TextView = view.findViewById(R.id.address_city_state_country)
            val addressCountry:TextView = view.findViewById(R.id.address_country)
            val addressPhone:TextView = view.findViewById(R.id.address_phone)
            addressLine1.text = address.addressLine1
            addressLine2.text = address.addressLine2
            addressCityStateCountry.text = getString(R.string.template_city_state_country,
                    address.city, address.state, address.postalCode)
            addressCountry.text = address.countryCode
            addressPhone.text = FormattingUtils.formatPhoneNumber(address.addressLine3)
            addressFullName.text = address.fullName
            // An empty second line is hidden so the address shows no blank row.
            if (TextUtils.isEmpty(address.addressLine2)) {
                addressLine2.visibility = View.GONE
            }
        }

        // Setup payment section
        if (!isAlternativePayment) {
            // Not an alternative payment, so the order has a credit card
            val card = order.findCreditCard()!!
            val paymentSection = view.findViewById<View>(R.id.payment_section)
            paymentSection.visibility = View.VISIBLE
            val cardNameText: TextView = view.findViewById(R.id.card_name_text)
            val cardAddressLine1: TextView = view.findViewById(R.id.card_address_line1)
            val cardAddressLine2: TextView = view.findViewById(R.id.card_address_line2)
            val cardCityStatePostalCode: TextView = view.findViewById(R.id.card_city_state_postal_code)
            val cardCountryCode: TextView = view.findViewById(R.id.card_country_code)
            cardNameText.text = getString(R.string.template_full_name,
                    card.firstName,
                    card.lastName)
            cardAddressLine1.text = card.addressLine1
            cardAddressLine2.text = card.addressLine2
            // The same city/state/country template is used, with the postal code as the third
            // argument.
            cardCityStatePostalCode.text = getString(R.string.template_city_state_country,
                    card.city,
                    card.state,
                    card.postalCode)
            cardCountryCode.text = card.countryCode
            if (TextUtils.isEmpty(card.addressLine2)) {
                cardAddressLine2.visibility = View.GONE
            }
        }

        // Setup Shipped page
        val shippingMethod = order.selectedShippingMethod?.shippingMethod
        methodName.text = shippingMethod?.name
        val trackingNumber = order.shippingTrackingCode
        val trackingUrl = order.shippingTrackingUrl
        // Both the code and the URL are required. If either is missing, the unavailable and
        // unknown messages are shown instead.
        if (trackingNumber != null && trackingUrl != null) {
            trackingLinkText.text = trackingNumber
            // The OR adds underlining while keeping any paint flags already set.
            trackingLinkText.setPaintFlags(trackingLinkText.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
            trackingLinkText.setTextColor(resources.getColor(2131099914))
            trackingLinkText.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    openWebPage(this@OrderDetailsFragment, trackingUrl)
                }
            })
            val shipDate = order.shippedDate
            // Formats with the default-locale date style. An order that has tracking but no
            // shipped date shows an empty string.
            shippedDate.text = if (shipDate == null) "" else DateFormat
                    .getDateInstance().format(shipDate)
        } else {
            trackingLinkText.setText(R.string.msg_unavailable)
            shippedDate.setText(R.string.order_status_unknown)
        }

        // Payment methods; the payment flow is shown only when there is no card
        var shouldCheckPaymentFlow = true
        // A credit card adds one row and each gift card adds one row. For example, a card plus two
        // gift cards gives three rows and no payment flow row. An order with neither gets a single
        // payment flow row.
        val payments = view.findViewById<LinearLayout>(R.id.payments_container)
        val creditCard = order.findCreditCard()
        val giftCards = order.findGiftCards()
        if (creditCard != null) {
            shouldCheckPaymentFlow = false
            val paymentView = inflater.inflate(R.layout.cart_payment_item, payments, false) as OrderDetailsPaymentView
            paymentView.setOrderCreditCard(creditCard)
            payments.addView(paymentView)
        }
        if (CollectionUtil.isNotEmpty(giftCards)) {
            shouldCheckPaymentFlow = false
            for (giftCard in giftCards) {
                val paymentView = inflater.inflate(R.layout.cart_payment_item, payments, false) as OrderDetailsPaymentView
                paymentView.setOrderGiftCard(giftCard)
                payments.addView(paymentView)
            }
        }
        if (shouldCheckPaymentFlow) {
            val paymentView = inflater.inflate(R.layout.cart_payment_item, payments, false) as OrderDetailsPaymentView
            paymentView.setPaymentFlow(order.paymentFlow)
            payments.addView(paymentView)
        }
        // The return policy span runs from the policy text's first occurrence to the end of the
        // message. The formatted message must contain that text, for the same indexOf reason as
        // the banner link.
        if (order.isFinalSale) {
            val finalSaleText = view.findViewById<TextView>(R.id.final_sale_text)
            finalSaleText.visibility = View.VISIBLE
            val returnPolicy = getString(R.string.action_bar_return_policy)
            val text = String.format(Locale.getDefault(), getString(R.string.msg_order_final_tap_return_policy), returnPolicy)
            val textSpan = SpannableString(text)
            textSpan.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val route = Route("/return_policy", CallingContext(this@OrderDetailsFragment))
                    TextUtils2.handleAsModal(route, route)
                }
            }, textSpan.toString().indexOf(returnPolicy), textSpan.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            finalSaleText.text = textSpan
            finalSaleText.movementMethod = LinkMovementMethod.getInstance()
        }
        // This runs after all sections are filled, so a non-default order type with BOPIS disabled
        // ends with the empty state covering the content. The button closes this screen only when
        // the browser opened. Otherwise it shows a snackbar and the screen stays.
        if (order.orderType != OrderType.Default && !Config.getInstance().isBopisEnabled) {
            showEmptyState(getString(R.string.bopis_feature_turned_off), getString(R.string.button_go_to_orders),
                    object : View.OnClickListener {
                        override fun onClick(v: View) {
                            val context = this@OrderDetailsFragment.context
                            if (!IntentUtil.openInBrowser(context, "https://shop.example/orders")) {
                                SnackbarUtil.make(rootView, R.string.msg_unknown).show()
                            } else {
                                RouterService.getInstance().dispatchRoute(Route("/close", CallingContext()))
                            }
                        }
                    })
        }
    }

    /**
     * True when the order has no card, or the card's wallet type is in the list. For example: no
     * card gives true, a card with wallet type "klarna" gives true, and a card with any other
     * wallet type gives false. It needs a non-null order.
     */
    private val isAlternativePayment: Boolean
        private get() {
            val alternativePayments = listOf("klarna", "afterPay")
            return order!!.findCreditCard() == null || order!!.findCreditCard() != null &&
                    alternativePayments.contains(order!!.findCreditCard()!!.getWalletType())
        }

    /**
     * Adds space_lg above every row except adapter position 0. For example, three rows get top
     * offsets of 0, space, space. The other sides are always 0.
     */
    private class ProductItemDecoration : RecyclerView.ItemDecoration() {
        private val space: Int
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.top = if (parent.getChildAdapterPosition(view) == 0) 0 else space
            outRect.left = 0
            outRect.right = 0
            outRect.bottom = 0
        }

        init {
            // The spacing is read once from the Controller's resources when the decoration is
            // built.
            space = Controller.getInstance().resources.getDimensionPixelSize(R.dimen.space_lg)
        }
    }

    /**
     * Starts with an empty list, so the RecyclerView shows no rows until a state helper calls
     * setItems.
     */
    private inner class OrderDetailsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var items: List<OrderItem>

        fun setItems(items: List<OrderItem>) {
            this.items = items
            // notifyDataSetChanged rebinds every row, which switching between tabs needs since the
            // whole list changes.
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder only ever creates
            // MerchandiseItemViewHolder.
            val viewHolder = holder as MerchandiseItemViewHolder
            val item = items[position]
            // Requires the fragment to still be attached to an activity. An image that fails to
            // load shows the fallback drawable.
            Glide.with(activity!!)
                    .applyDefaultRequestOptions(RequestOptions().error(R.drawable.fallback_product))
                    .load(item.imageUrl)
                    .into(viewHolder.image)
            // The note row shows the item's color and is hidden when that text is empty.
            val note = item.color
            viewHolder.noteContainer.visibility = if (TextUtils.isEmpty(note)) View.GONE else View.VISIBLE
            viewHolder.note.text = note

            // Item prices are formatted with a null currency code, unlike the order totals above.
            ViewUtil.setPriceText(viewHolder.price,
                    FormattingUtils.formatCurrencyWithOptions(item.effectivePrice, null, null, false),
                    false)
            viewHolder.name.text = item.name
            viewHolder.quantity.text = item.quantity.toString()

            // The view named color shows the item's size, and the view named size shows its
            // skuUid.
            viewHolder.color.text = item.size
            viewHolder.size.text = item.skuUid
            val shipStatus = item.shipStatus
            // An item without a ship status leaves the status text null.
            viewHolder.status.text = if (shipStatus != null) shipStatus.displayName.label else null
            ViewUtil.setPriceText(viewHolder.total,
                    FormattingUtils.formatCurrencyWithOptions(item.amount, null, null, false),
                    false)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.order_merchandise_item, parent, false)
            return MerchandiseItemViewHolder(view)
        }

        init {
            items = ArrayList()
        }

        private inner class MerchandiseItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var image: ImageView
            var noteContainer: View
            var note: TextView
            var size: TextView
            var status: TextView
            var name: TextView
            var color: TextView
            var quantity: TextView
            var total: TextView
            var price: TextView

            init {
                image = itemView.findViewById(R.id.image)
                name = itemView.findViewById(R.id.name)
                status = itemView.findViewById(R.id.status)
                noteContainer = itemView.findViewById(R.id.note_container)
                note = itemView.findViewById(R.id.note)
                color = itemView.findViewById(R.id.color)
                size = itemView.findViewById(R.id.size)
                quantity = itemView.findViewById(R.id.quantity)
                price = itemView.findViewById(R.id.price)
                total = itemView.findViewById(R.id.total)
            }
        }
    }

    companion object {
        private val TAG = OrderDetailsFragment::class.java.simpleName

        /**
         * Shows the ship sections and hides the pickup ones. The address section is visible when
         * the order has a card or a shipping address. The status text and the list both come from
         * the default items.
         */
        private fun showShippedState(orderDetailsFragment: OrderDetailsFragment) {
            val order = orderDetailsFragment.order!!
            orderDetailsFragment.pickupHeader!!.visibility = View.GONE
            orderDetailsFragment.pickupDetails!!.visibility = View.GONE
            orderDetailsFragment.shipHeader!!.visibility = View.VISIBLE
            orderDetailsFragment.shipDetails!!.visibility = View.VISIBLE
            orderDetailsFragment.addressSection.visibility = if (order.findCreditCard() != null || order.shippingAddress != null) View.VISIBLE else View.GONE
            orderDetailsFragment.statusText.text = FormattingUtils.formatDeliveryStatus(order, order.findDefaultItems())
            orderDetailsFragment.adapter.setItems(order.findDefaultItems())
        }

        /**
         * Shows the pickup sections and hides the ship ones. The address section is hidden for
         * alternative payments, which include orders with no card. The status text and the list
         * both come from the BOPIS items.
         */
        private fun showBopisState(orderDetailsFragment: OrderDetailsFragment) {
            val order = orderDetailsFragment.order!!
            orderDetailsFragment.pickupHeader!!.visibility = View.VISIBLE
            orderDetailsFragment.pickupDetails!!.visibility = View.VISIBLE
            orderDetailsFragment.shipHeader!!.visibility = View.GONE
            orderDetailsFragment.shipDetails!!.visibility = View.GONE
            orderDetailsFragment.addressSection.visibility = if (orderDetailsFragment.isAlternativePayment) View.GONE else View.VISIBLE
            orderDetailsFragment.statusText.text = FormattingUtils.formatDeliveryStatus(order, order.findBopisItems())
            orderDetailsFragment.adapter.setItems(order.findBopisItems())
        }

        private fun openWebPage(fragment: OrderDetailsFragment, webUrl: String?) {
            // A null or empty URL returns without routing anything. Otherwise the URL goes into a
            // modal web page route passed to the Controller.
            if (TextUtils.isEmpty(webUrl)) {
                return
            }
            val route = Route("/web_page", CallingContext(fragment))
            route.enableModal()
            route.targetUrl = webUrl
            route.screenTitle = fragment.getString(R.string.txt_phone_usa)
            Controller.getInstance().handleRoute(route)
        }
    }
}
