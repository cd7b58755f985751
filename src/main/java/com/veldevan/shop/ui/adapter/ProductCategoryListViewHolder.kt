/*
 * Holds a category list row, and its companion exposes a static click handler that dispatches the
 * gift card product list route as a modal through the router service.
 */
package com.veldevan.shop.ui.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.veldevan.shop.Route
import com.veldevan.shop.RouterService
import com.veldevan.shop.util.CallingContext

class ProductCategoryListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    companion object {
        private fun openGiftCardProductList(view: View) {
            val route = Route("/gift_card_product_list", CallingContext())
            route.enableModal()
            RouterService.getInstance().dispatchRoute(route)
        }

        @JvmStatic
        fun onCategoryClicked(view: View) {
            openGiftCardProductList(view)
        }
    }
}
