/*
 * Shows the profile's saved gift cards in a list and, when opened through the checkout gift card
 * route, lets a tap add a card to the current bag or take it off. While started, the fragment
 * listens to database, data object, auth action and model context status events and calls
 * refreshModel on the relevant ones. runAction queries the stored ProfileGiftCard rows into the
 * shared holders list, giving each row a position, and onModelUpdated pushes that list into the
 * adapter and picks between the list, a loading view and an empty state. Each resume requeues a
 * ProfileGiftCardSync action, whose status events trigger another refresh, and
 * giftCardSelectedListener handles taps by opening a modal, editing the order or closing the
 * screen.
 */
package com.veldevan.shop.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.gateway.TextUtils2
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.model.AuthActionStatus
import com.veldevan.shop.model.DBStatus
import com.veldevan.shop.model.DataObjectStatus
import com.veldevan.shop.model.ModelContextStatus
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.OrderGiftCard
import com.veldevan.shop.model.ProfileGiftCard
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.LoginStatus
import com.veldevan.shop.ui.adapter.GiftCardFooterModelHolder
import com.veldevan.shop.ui.adapter.GiftCardFooterViewHolder
import com.veldevan.shop.ui.adapter.GiftCardModelHolder
import com.veldevan.shop.ui.adapter.GiftCardViewHolder
import com.veldevan.shop.ui.adapter.ModelAdapter
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.view.EmptyStateViewFlipper
import com.veldevan.shop.util.CallingContext

/** Fragment for selecting a gift card from the list of saved gift cards  */
class SelectGiftCardFragment : BaseFragment(), DBStatus.DBStatusListener, DataObjectStatus.DataObjectStatusListener, ModelContextStatus.ModelContextStatusListener {
    /**
     * Created in onViewCreated only while null, so a recreated view reuses the same adapter
     * instance and its items.
     */
    private var modelAdapter: ModelAdapter? = null

    /**
     * Current bag read in onViewCreated; order edits on selection are skipped while it is null.
     */
    private var order: Order? = null

    override fun getPageName(): String =
        TAG

    /**
     * True only when the opening route's path is /checkout_gift_card_list; it is passed into each
     * row holder and gates all selection handling.
     */
    private var checkoutGiftCardList: Boolean = false

    /**
     * Row holders rebuilt by runAction and handed to the adapter in onModelUpdated; cleared on
     * every run so rows never accumulate.
     */
    private val holders = ArrayList<ModelHolder>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val route = route

        checkoutGiftCardList = route != null && "/checkout_gift_card_list" == route.path

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gift_cards, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Requeues the gift card sync on each resume; its progress arrives as an AuthActionStatus
        // of this type, which onStatusChanged turns into a refresh.
        AuthAction(AuthAction.AuthActionType.ProfileGiftCardSync, CallingContext(this)).requeue()
    }

    override fun onStart() {
        super.onStart()
        // Listeners added here are removed in onStop, so refreshes only fire while the fragment is
        // started; refreshModel then loads the cards already stored.
        DBStatus.addListener(this)
        AuthActionStatus.addListener(this)
        DataObjectStatus.addListener(this)
        ModelContextStatus.addListener(this)
        showMessageResource(R.string.lulu_select_a_gift_card)
        refreshModel()
    }

    override fun onStop() {
        super.onStop()
        DBStatus.removeListener(this)
        AuthActionStatus.removeListener(this)
        DataObjectStatus.removeListener(this)
        ModelContextStatus.removeListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        order = TextUtils2.getCurrentBag(null)
        emptyStateFlipper = view.findViewById<View>(R.id.empty_state_flipper) as EmptyStateViewFlipper
        val recyclerView = view.findViewById<View>(R.id.recycler_view) as RecyclerView
        val addGiftCardFAB = view.findViewById<View>(R.id.add_gift_card_button)
        addGiftCardFAB.setOnClickListener(addClickListener)
        val context = activity
        val linearLayoutManager = LinearLayoutManager(context)
        // The adapter and its two view type factories are set up once; later views attach the
        // existing adapter.
        if (modelAdapter == null) {
            modelAdapter = ModelAdapter(context!!, HashMap())
            modelAdapter!!.registerViewHolderFactory(GiftCardViewHolder.createViewHolderFactory(GIFTCARD_HOLDER_TYPE))
            modelAdapter!!.registerViewHolderFactory(GiftCardFooterViewHolder.createViewHolderFactory(GIFTCARD_FOOTER_HOLDER_TYPE))
        }
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = modelAdapter
    }


    override fun runAction(callback: Runnable) {

        // Reads every stored ProfileGiftCard; an empty result leaves holders empty, so the adapter
        // is cleared and loading or the empty state is shown.
        val cards = ProfileGiftCard.create(null).queryList<ProfileGiftCard>(null, null)

        holders.clear()
        if (cards.size <= 0) {
            callback.run()
            return
        }

        var i = 0
        val totalLength = cards.size - 1
        while (i <= totalLength) {
            val giftCard = cards[i] as ProfileGiftCard
            // Position picks the row's shape: one card gives Single; with three cards, indexes 0,
            // 1 and 2 give Top, Middle and Bottom; with two, Top and Bottom.
            val cardPosition: CheckoutFragmentV2.CardPosition
            if (cards.size == 1) {
                cardPosition = CheckoutFragmentV2.CardPosition.Single
            } else if (i == 0) {
                cardPosition = CheckoutFragmentV2.CardPosition.Top
            } else if (i == cards.lastIndex) {
                cardPosition = CheckoutFragmentV2.CardPosition.Bottom
            } else {
                cardPosition = CheckoutFragmentV2.CardPosition.Middle
            }
            holders.add(GiftCardModelHolder(GIFTCARD_HOLDER_TYPE, giftCard, cardPosition, checkoutGiftCardList, giftCardSelectedListener))
            i++
        }
        // The footer row follows the cards only when at least one card row exists.
        if (!holders.isEmpty()) {
            holders.add(GiftCardFooterModelHolder(GIFTCARD_FOOTER_HOLDER_TYPE))
        }

        callback.run()
    }

    override fun onModelUpdated(changed: Boolean) {
        modelAdapter?.replaceItems(holders)
        // With rows present the list is shown; with none, loading is shown only while a logged-in
        // user's sync has no cached result, otherwise the no-cards empty state.
        if (modelAdapter != null && modelAdapter!!.itemCount > 0) {
            hideEmptyState()
        } else if (!AuthAction(AuthAction.AuthActionType.ProfileGiftCardSync, CallingContext(this)).isCached
                   && LoginStatus.isLoggedIn()) {
            showLoading(R.string.lulu_loading)
        } else {
            showEmptyStateWithIcon(getString(R.string.lulu_member_profile_payment_info_no_cards),
                                   null,
                                   null,
                                   resources.getDrawable(R.drawable.ic_card_outline))
        }
    }

    override fun onStatusChanged(status: DBStatus) {
        // Only forced update-finished database events refresh; other database statuses are
        // ignored.
        if (status.statusType == DBStatus.StatusType.UPDATE_FINISHED && status.forced) {
            refreshModel()
        }
    }

    override fun onStatusChanged(status: DataObjectStatus) {
        if (status.dataObject is ProfileGiftCard) {
            refreshModel()
        }
    }

    override fun onStatusChanged(status: AuthActionStatus) {
        if (status.action.type === AuthAction.AuthActionType.ProfileGiftCardSync) {
            refreshModel()
        }
    }

    override fun onStatusChanged(status: ModelContextStatus) {
        if (status.status == ModelContextStatus.StatusType.LOGOUT_MODEL_CONTEXT_CHANGE) {
            refreshModel()
        }
    }

    private val giftCardSelectedListener = object : GiftCardViewHolder.GiftCardSelectedListener {
        override fun onGiftCardSelected(giftCard: ProfileGiftCard, holder: ModelHolder) {
            // Outside the checkout list, taps have no effect.
            if (checkoutGiftCardList) {
                var orderGiftCard: OrderGiftCard? = null
                if (order != null) {
                    orderGiftCard = order!!.findGiftCardByNumber(giftCard.uid)
                }

                val currency = giftCard.currency
                //If GC balance is invalid present modal for user's action
                if (orderGiftCard == null && (giftCard.hasErrors() || currency == null)) {
                    val route = Route("/add_gift_card", CallingContext(this@SelectGiftCardFragment))
                    route.enableModal()
                    route.giftCard = giftCard.uid
                    Controller.instance.handleRoute(route)
                    return
                }

                // A tap on a card already applied to the order removes it and redraws only that
                // row, leaving the screen open.
                if (orderGiftCard != null) {
                    if (order != null) {
                        orderGiftCard.setRemoved(true,
                                                 CallingContext(this@SelectGiftCardFragment))
                    }

                    if (modelAdapter != null) {
                        modelAdapter!!.notifyItemChanged(modelAdapter!!.indexOfItem(holder))
                    }
                } else {
                    // currency is non-null here because the earlier branch returned for a card not
                    // on the order with no currency; a zero or negative balance leaves the tap
                    // without effect.
                    if (currency!!.minorUnits <= 0L) {
                        return
                    }

                    if (order != null) {
                        order!!.addGiftCard(giftCard, CallingContext(this@SelectGiftCardFragment))
                    }
                    if (modelAdapter != null) {
                        modelAdapter!!.notifyItemChanged(modelAdapter!!.indexOfItem(holder))
                    }
                    // After a card is added the screen closes.
                    val route = Route("/close", CallingContext(this@SelectGiftCardFragment))
                    Controller.instance.handleRoute(route)
                }
            }
        }
    }

    /**
     * Delegates to the companion function, which opens the add gift card route as a modal.
     */
    private val addClickListener = View.OnClickListener { view -> onAddGiftCardClick(this, view) }

    companion object {
        private val TAG = SelectGiftCardFragment::class.java.simpleName

        private fun onAddGiftCardClick(fragment: SelectGiftCardFragment, v: View) {
            val route = Route("/add_gift_card", CallingContext(fragment))
            TextUtils2.handleAsModal(route, route)
        }
        private const val GIFTCARD_HOLDER_TYPE = 0
        /**
         * The footer type is 1, distinct from the card type 0, so the adapter uses the matching
         * registered factory for each row.
         */
        private const val GIFTCARD_FOOTER_HOLDER_TYPE = GIFTCARD_HOLDER_TYPE + 1
    }


}
