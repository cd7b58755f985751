/*
 * Binds the store-pickup checkout row: the pickup store's name and address and, for Bopis orders
 * only, a tappable pickup-name line. Tapping that line may first create a shipping address on the
 * order. It then opens the guest-name route as a modal carrying the order's uid.
 */
package com.veldevan.shop.ui.adapter.checkout

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.databinding.CheckoutStorePickupBinding
import com.veldevan.shop.model.OrderType
import com.veldevan.shop.model.Store
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.hide
import com.veldevan.shop.util.show

class CheckoutStorePickupViewHolder constructor(context: Context, parent: ViewGroup, @LayoutRes layout: Int)
  : ModelViewHolder<ModelHolder>(context, parent, layout) {

  private val binding: CheckoutStorePickupBinding = CheckoutStorePickupBinding.bind(itemView)

  override fun bindModel(modelHolder: ModelHolder) {
    // The cast throws ClassCastException if the factory's type is paired with another model
    // holder.
    val checkoutModelHolder: CheckoutStorePickupModelHolder = modelHolder as CheckoutStorePickupModelHolder
    super.bindModel(modelHolder)

    val store: Store? = checkoutModelHolder.shoppingBag.findPickupStore()
    // With no pickup store, both texts are set to null, which also clears text left over from a
    // recycled row.
    binding.hoursText.text = store?.storeName
    binding.addressText.text = store?.formattedAddress

    if (checkoutModelHolder.shoppingBag.orderType == OrderType.Bopis) {
      binding.checkoutPickupNameContainer.show()

      // Only a valid shipping address supplies the full name; otherwise the guest placeholder
      // string is shown.
      binding.storeNameText.text = if (checkoutModelHolder.shoppingBag.isShippingAddressValid)
        checkoutModelHolder.shoppingBag.shippingFullName else itemView.context.getString(R.string.str_store_pickup_guest_name)

      binding.checkoutPickupNameContainer.setOnClickListener { view -> onPickupNameClick(this, checkoutModelHolder, view) }
    } else {
      binding.checkoutPickupNameContainer.hide()
    }
  }

  companion object {
    fun createViewHolderFactory(type: Int): ViewHolderFactory<CheckoutStorePickupViewHolder> {
      return object : ViewHolderFactory<CheckoutStorePickupViewHolder> {
        override val type: Int = type

        override fun createViewHolder(context: Context, parent: ViewGroup): CheckoutStorePickupViewHolder {
          return CheckoutStorePickupViewHolder(context, parent, R.layout.checkout_store_pickup)
        }
      }
    }

    private fun onPickupNameClick(viewHolder: CheckoutStorePickupViewHolder, modelHolder: CheckoutStorePickupModelHolder, view: View) {
      val callingContext = CallingContext(viewHolder.itemView)
      // There are three cases. If the address is invalid, a new address with null names is
      // created. If the address is valid but no address object exists, one is built from the
      // stored first and last names. If the address is valid and already exists, nothing is
      // created. The route opens in every case.
      if (!modelHolder.shoppingBag.isShippingAddressValid) {
        modelHolder.shoppingBag.createShippingAddress(null as String?, null as String?, callingContext)
      } else if (modelHolder.shoppingBag.shippingAddress == null) {
        modelHolder.shoppingBag.createShippingAddress(modelHolder.shoppingBag.shippingFirstName,
            modelHolder.shoppingBag.shippingLastName, callingContext)
      }
      val route = Route("/ship_to_guest_name", callingContext)
      route.enableModal()
      route.order = modelHolder.shoppingBag.uid
      Controller.getInstance().handleRoute(route)
    }
  }
}
