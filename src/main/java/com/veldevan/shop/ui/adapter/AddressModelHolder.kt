/*
 * Holds one address plus its card position, radio visibility, selected state and listener, which
 * AddressViewHolder binds into a card.
 */
package com.veldevan.shop.ui.adapter

import com.veldevan.shop.model.ProfileAddress
import com.veldevan.shop.ui.fragment.CheckoutFragmentV2

class AddressModelHolder(
	override val type: Int,
	val address: ProfileAddress,
	val cardPosition: CheckoutFragmentV2.CardPosition,
	val showRadioSelection: Boolean,
	val selected: Boolean,
	val listener: AddressViewHolder.AddressSelectedListener
) : BaseUpdatableModelHolder()
