/*
 * Binds the checkout ship or pickup tabs row and reports a tab change to analytics when the model
 * carries a route. The item view itself is cast to CheckoutTabsView, so the layout given to the
 * factory must inflate that view as its root.
 */
package com.veldevan.shop.ui.adapter.checkout

import android.content.Context
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import app.gateway.TextUtils2
import com.veldevan.shop.service.AnalyticsService
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory
import com.veldevan.shop.ui.view.CheckoutTabsView

class CheckoutItemTabsViewHolder(context: Context, parent: ViewGroup, @LayoutRes layoutId: Int) :
    ModelViewHolder<ModelHolder>(context, parent, layoutId) {

    companion object {
        fun createViewHolderFactory(viewType: Int, @LayoutRes layoutId: Int): ViewHolderFactory<CheckoutItemTabsViewHolder> {
            return object : ViewHolderFactory<CheckoutItemTabsViewHolder> {
                override val type = viewType

                override fun createViewHolder(context: Context, parent: ViewGroup): CheckoutItemTabsViewHolder {
                    return CheckoutItemTabsViewHolder(context, parent, layoutId)
                }
            }
        }
    }

    /**
     * The listener is replaced on every bind, so it always captures the current model's route.
     */
    override fun bindModel(modelHolder: ModelHolder) {
        val holder = modelHolder as CheckoutItemTabsModelHolder

        super.bindModel(holder)

        val tabsView = itemView as CheckoutTabsView
        tabsView.setTabListener(object : CheckoutTabsView.CheckoutTabListener {
            override fun onShipTabSelected(isShipSelected: Boolean) {

                // Track Click
                if (holder.route != null) {
                    // The current bag is fetched when the tab changes rather than taken from
                    // holder.shoppingBag, so the counts reflect the bag at that moment.
                    val order = TextUtils2.getCurrentBag(null)
                    // Ship reports the count of default items and no store; pickup reports the
                    // pickup store and the count of BOPIS items.
                    if (isShipSelected) {
                        // Track Ship Selected
                        AnalyticsService.getInstance6().trackDeliveryTypeSelected(AnalyticsService.SelectedDeliveryType.ship,
                            holder.route, null, order.findDefaultItems().size)
                    } else {
                        // Track Pickup Selected
                        AnalyticsService.getInstance6().trackDeliveryTypeSelected(AnalyticsService.SelectedDeliveryType.pickup,
                            holder.route, order.findPickupStore(), order.findBopisItems().size)
                    }
                }
            }
        })
        tabsView.bindOrder(holder.shoppingBag)
    }
}
