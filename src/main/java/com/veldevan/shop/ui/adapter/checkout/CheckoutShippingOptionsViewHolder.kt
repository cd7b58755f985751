/*
 * Binds the checkout row that shows the chosen shipping method, its delivery estimate and, for
 * gifting-eligible orders, a gift-message checkbox. bindModel applies the model's enabled flag to
 * every control and formats the method. It then redraws the gifting section through updateGifting
 * while the checkbox listener is detached. Tapping the row or the change button opens the shipping
 * methods route as a modal. Checking the box or tapping the gift text opens the gift message
 * route, and unchecking deletes the order's gift message and redraws the section.
 */
package com.veldevan.shop.ui.adapter.checkout

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.selviren.mobile.sdk.a.d.h.AppHelpers
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.isGiftingEligible
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.FormattingUtils
import com.veldevan.shop.util.hide
import com.veldevan.shop.util.show

class CheckoutShippingOptionsViewHolder constructor(context: Context, parent: ViewGroup, @LayoutRes layoutResId: Int) : ModelViewHolder<ModelHolder>(context, parent, layoutResId) {
  private val nameView: TextView = itemView.findViewById(R.id.checkout_shipping_options_name)
  private val estimateView: TextView = itemView.findViewById(R.id.checkout_shipping_options_estimate)
  private val changeButton: TextView = itemView.findViewById(R.id.checkout_shipping_options_change_button)
  private val separator: View = itemView.findViewById(R.id.separator)
  private val giftingContainer: View = itemView.findViewById(R.id.gifting_container)
  private val giftingCheckbox: CheckBox = itemView.findViewById(R.id.gifting_checkbox)
  private val giftingText: TextView = itemView.findViewById(R.id.gifting_text)
  /**
   * One listener serves both the whole row and the change button, so both open the same modal
   * route.
   */
  private val clickListener = View.OnClickListener { view -> onShippingClick(view) }

  init {
    itemView.setOnClickListener(clickListener)
    changeButton.setOnClickListener(clickListener)
  }

  override fun bindModel(modelHolder: ModelHolder) {
    // The cast throws ClassCastException if this factory's view type is paired with any other
    // model holder.
    val shippingOptionsModelHolder: CheckoutShippingOptionsModelHolder = modelHolder as CheckoutShippingOptionsModelHolder
    super.bindModel(shippingOptionsModelHolder)
    // A single flag drives the row and all its children, so a disabled row is greyed out and
    // ignores taps and toggles.
    itemView.isEnabled = shippingOptionsModelHolder.isEnabled
    nameView.isEnabled = shippingOptionsModelHolder.isEnabled
    estimateView.isEnabled = shippingOptionsModelHolder.isEnabled
    changeButton.isEnabled = shippingOptionsModelHolder.isEnabled
    giftingText.isEnabled = shippingOptionsModelHolder.isEnabled
    giftingCheckbox.isEnabled = shippingOptionsModelHolder.isEnabled
    val shippingMethod = shippingOptionsModelHolder.shippingMethod
    nameView.text = FormattingUtils.formatShippingMethod(shippingMethod)
    estimateView.text = FormattingUtils.formatDeliveryEstimate(shippingMethod)
    // The listener must be removed before updateGifting sets isChecked. Otherwise restoring state
    // on bind would fire onGiftingChecked, and on a recycled holder that listener still captures
    // the previous row's model.
    giftingCheckbox.setOnCheckedChangeListener(null)
    updateGifting(shippingOptionsModelHolder.shoppingBag)
    // It is reattached only after the programmatic check, so only user toggles reach
    // onGiftingChecked, with this bind's model captured.
    giftingCheckbox.setOnCheckedChangeListener { button: CompoundButton?, checked: Boolean -> onGiftingChecked(shippingOptionsModelHolder, this, button, checked) }
    giftingText.setOnClickListener { view -> onGiftMessageClick(this, view) }
  }

  /**
   * Shows or hides the separator and gifting container together. When the order is eligible, the
   * checkbox mirrors whether a gift message exists and the text reads edit or add to match.
   */
  private fun updateGifting(order: Order) {
    if (order.isGiftingEligible()) {
      val hasGiftMessage: Boolean = order.hasGiftMessage()
      separator.show()
      giftingContainer.show()
      giftingCheckbox.isChecked = hasGiftMessage
      giftingText.text = itemView.resources.getString(if (hasGiftMessage) R.string.checkout_shipping_options_gifting_message_edit else R.string.checkout_shipping_options_gifting_message_add)
    } else {
      separator.hide()
      giftingContainer.hide()
    }
  }

  companion object {

    fun createViewHolderFactory(type: Int, @LayoutRes layoutResId: Int): ViewHolderFactory<CheckoutShippingOptionsViewHolder> {
      return object : ViewHolderFactory<CheckoutShippingOptionsViewHolder> {
        override val type: Int = type

        override fun createViewHolder(context: Context, parent: ViewGroup): CheckoutShippingOptionsViewHolder {
          return CheckoutShippingOptionsViewHolder(context, parent, layoutResId)
        }
      }
    }

    private fun onShippingClick(view: View) {
      val uiKit: Controller = Controller.getInstance()
      val route: Route = Route("/shipping_methods", CallingContext(view))
      route.enableModal()
      uiKit.handleRoute(route)
    }

    private fun onGiftingChecked(modelHolder: CheckoutShippingOptionsModelHolder, viewHolder: CheckoutShippingOptionsViewHolder, buttonView: CompoundButton?, isChecked: Boolean) {
      // Acts only when the toggle disagrees with the order. Checking with no message opens the
      // gift message route, and unchecking with a message deletes it.
      if (isChecked != modelHolder.shoppingBag.hasGiftMessage()) {
        if (isChecked) {
          AppHelpers.openRoute("/checkout_gift_message", viewHolder.itemView, null, 2)
        } else {
          modelHolder.shoppingBag.findGiftMessage()?.delete()
          // Re-reads the order after the delete so the checkbox and its add/edit text match the
          // order again.
          viewHolder.updateGifting(modelHolder.shoppingBag)
        }
      }
    }

    private fun onGiftMessageClick(viewHolder: CheckoutShippingOptionsViewHolder, view: View) {
      AppHelpers.openRoute("/checkout_gift_message", viewHolder.itemView, null, 2)
    }
  }
}
