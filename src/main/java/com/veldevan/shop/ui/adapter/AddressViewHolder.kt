/*
 * Binds an AddressModelHolder into one address card. It shows the formatted address lines and a
 * primary-address label, then the first validation error if there is one, and the radio button
 * state. The card position picks the background and decides whether the divider shows. Taps on the
 * card report a selection, and taps on the action button report an edit, both through the holder's
 * AddressSelectedListener. A factory builds these holders for a given adapter type.
 */
package com.veldevan.shop.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.veldevan.kernel.CollectionUtil
import com.veldevan.shop.R
import com.veldevan.shop.databinding.AddressViewBinding
import com.veldevan.shop.model.ProfileAddress
import com.veldevan.shop.ui.fragment.CheckoutFragmentV2.CardPosition
import com.veldevan.shop.util.FormattingUtils
import com.veldevan.shop.util.hide
import com.veldevan.shop.util.show

class AddressViewHolder(
	context: Context,
	parent: ViewGroup,
	@LayoutRes contentViewResId: Int
) : ModelViewHolder<ModelHolder>(context, parent, contentViewResId) {
	private val binding: AddressViewBinding = AddressViewBinding.bind(itemView)

	override fun bindModel(holder: ModelHolder) {
		// Any holder that is not an AddressModelHolder makes this cast throw a ClassCastException.
		holder as AddressModelHolder
		super.bindModel(holder)

		// Address lines
		binding.secondText.setText(
			FormattingUtils.formatAddressLines(
				holder.address.firstName,
				holder.address.lastName,
				holder.address.addressLine1,
				holder.address.addressLine2,
				holder.address.city,
				holder.address.state,
				holder.address.postalCode,
				countryCode = null,
				holder.address.addressLine3
			))
		// Without a primary address the label is GONE, so it takes up no space.
		binding.firstText.visibility = if (holder.address.isPrimaryAddress) View.VISIBLE else View.GONE

		// Errors
		var errorMessage: CharSequence? = null
		if (holder.address.hasErrors()) {
			// When there are several errors, only the first message is shown.
			errorMessage = CollectionUtil.firstOrNull(holder.address.getErrors())?.message
		}

		// This covers both an address with no errors and an error whose message is empty; in
		// either case the error container is hidden.
		if (errorMessage.isNullOrEmpty()) {
			binding.cardError.errorContainer.visibility = View.GONE
		} else {
			binding.cardError.errorContainer.visibility = View.VISIBLE
			binding.cardError.errorText.setText(errorMessage)
		}

		// Radio Button
		binding.radioButton.visibility = if (holder.showRadioSelection) View.VISIBLE else View.GONE
		// The checked state is set even when the radio button is hidden, so a recycled view never
		// keeps an old selection.
		binding.radioButton.isChecked = holder.selected

		// Card position picks the background shape. The divider shows only for Top and Middle.
		when (holder.cardPosition) {
			CardPosition.Top -> {
				binding.ccDivider.show()
				itemView.setBackgroundResource(R.drawable.bg_white_start)
			}
			CardPosition.Middle -> {
				binding.ccDivider.show()
				itemView.setBackgroundResource(R.drawable.bg_white_middle)
			}
			CardPosition.Bottom -> {
				binding.ccDivider.hide()
				itemView.setBackgroundResource(R.drawable.bg_white_end)
			}
			CardPosition.Single -> {
				binding.ccDivider.hide()
				itemView.setBackgroundResource(R.drawable.bg_white_single)
			}
		}

		// Both listeners are set again on every bind, so a recycled view reports the address it
		// currently shows.
		binding.actionButton.setOnClickListener { v -> editClicked(holder, v) }
		itemView.setOnClickListener { v -> itemClicked(holder, v) }
	}

	private fun editClicked(holder: AddressModelHolder, v: View) {
		holder.listener.onAddressEdit(holder.address)
	}

	private fun itemClicked(holder: AddressModelHolder, v: View) {
		holder.listener.onAddressSelected(holder.address)
	}

	companion object {
		@JvmStatic
		fun createViewHolderFactory(type: Int): ViewHolderFactory<AddressViewHolder> {
			return object : ViewHolderFactory<AddressViewHolder> {
				override val type: Int
					get() = type

				override fun createViewHolder(context: Context, parent: ViewGroup): AddressViewHolder {
					return AddressViewHolder(context, parent, R.layout.address_view)
				}
			}
		}
	}

	/**
	 * Implemented by the screen that owns the list; it receives the tapped address.
	 */
	interface AddressSelectedListener {
		fun onAddressSelected(address: ProfileAddress)
		fun onAddressEdit(address: ProfileAddress)
	}
}
