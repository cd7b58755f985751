/*
 * Binds the checkout subtotal row by handing the order to the row's root view. The layout given to
 * the factory must therefore inflate a ShoppingBagPriceInfoView as its root.
 */
package com.veldevan.shop.ui.adapter.checkout

import android.content.Context
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory
import com.veldevan.shop.ui.view.ShoppingBagPriceInfoView

class CheckoutSubtotalViewHolder constructor(context: Context, parent: ViewGroup, @LayoutRes layout: Int)
  : ModelViewHolder<ModelHolder>(context, parent, layout) {

  override fun bindModel(modelHolder: ModelHolder) {
    // Both this cast and the itemView cast below throw ClassCastException if the factory is paired
    // with another model holder or with a layout whose root is a different view.
    val ordersModelHolder: CheckoutSubtotalModelHolder = modelHolder as CheckoutSubtotalModelHolder
    super.bindModel(ordersModelHolder)

    (itemView as ShoppingBagPriceInfoView).bindOrder(ordersModelHolder.shoppingBag)
  }

  companion object {

    fun createViewHolderFactory(type: Int, @LayoutRes layoutResId: Int): ViewHolderFactory<CheckoutSubtotalViewHolder> {
      return object : ViewHolderFactory<CheckoutSubtotalViewHolder> {
        override val type: Int = type

        override fun createViewHolder(context: Context, parent: ViewGroup): CheckoutSubtotalViewHolder {
          return CheckoutSubtotalViewHolder(context, parent, layoutResId)
        }
      }
    }
  }
}
