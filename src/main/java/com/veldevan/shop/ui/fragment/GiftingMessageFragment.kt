/*
 * Lets the shopper write or edit a gift message for the current bag. onCreateView fills the
 * sender, recipient and message fields from the existing gift message, or from the shipping name
 * and profile name when there is none, and shows the matching disclaimer. The save menu item
 * validates the fields and puts each error on its field. On success it updates or creates the gift
 * message, then closes the screen. requiresLogin compares the fields with those same sources to
 * decide whether to ask before leaving. All of these read the view through _binding, which is set
 * only between onCreateView and onDestroyView.
 */
package com.veldevan.shop.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import app.gateway.TextUtils2

import com.selviren.mobile.sdk.a.d.h.AppHelpers
import com.veldevan.shop.AlertController
import com.veldevan.shop.R
import com.veldevan.shop.databinding.GiftingMessageBinding
import com.veldevan.shop.model.GiftMessage
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.ProfileInfo
import com.veldevan.shop.model.Validation
import com.veldevan.shop.ui.view.LuluEditText
import com.veldevan.shop.util.ViewUtil

class GiftingMessageFragment : BaseFragment() {

    private var _binding: GiftingMessageBinding? = null

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_gift_message, menu)
        val item = menu.findItem(R.id.save)
        item.setOnMenuItemClickListener { saveGiftMessage(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = GiftingMessageBinding.inflate(inflater, container, false)
        // if we have a gift message we show different copy
        val giftMessage = order.findGiftMessage()
        if (giftMessage == null) {
            showMessage(getString(R.string.gifting_options_disclaimer))
            binding.recipientEditText.text = order.shippingAddress?.fullName
            binding.senderEditText.text = ProfileInfo(null).singleton().fullName
        } else {
            showMessage(getString(R.string.gifting_options_changes_disclaimer))
            binding.recipientEditText.text = giftMessage.recipient
            binding.senderEditText.text = giftMessage.sender
            binding.messageEditText.text = giftMessage.message
        }
        _binding = binding
        return binding.root
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }

    override fun getPageName(): String {
        return TAG
    }

    /**
     * Fetched again on each access rather than cached, so every read reflects the current bag.
     */
    private val order: Order
        get() = TextUtils2.getCurrentBag(null)

    override fun requiresLogin(): Boolean {
        val binding = _binding ?: return false
        val giftMessage = order.findGiftMessage()
        // Because && binds tighter than ||, a name field counts as changed only when it matches
        // neither its default nor the saved value. For example, with no saved message, a sender
        // equal to the profile name is unchanged, and an empty message field equals the null saved
        // message.
        val hasChanges = !binding.senderEditText.isTextEqual(ProfileInfo(null).singleton().fullName) &&
            !binding.senderEditText.isTextEqual(giftMessage?.sender) ||
            !binding.recipientEditText.isTextEqual(order.shippingAddress?.fullName) && !binding.recipientEditText.isTextEqual(giftMessage?.recipient) ||
            !binding.messageEditText.isTextEqual(giftMessage?.message)
        if (hasChanges) {
            // Returning true tells the caller the exit is handled here; the dialog's confirm
            // action closes the screen through the /close route.
            AlertController.getInstance().showConfirmDialog(activity) { _, _ -> AppHelpers.openRoute("/close", this, null, 2) }
            return true
        }
        return false
    }

    private fun saveGiftMessage(item: MenuItem): Boolean {
        // nothing to save once the view is gone
        val binding = _binding ?: return true

        val isValid = if (_binding == null) {
            false
        } else {
            val errors = Validation.validateGiftOptions(
                binding.senderEditText.text.toString(),
                binding.recipientEditText.text.toString(),
                binding.messageEditText.text.toString(),
                Validation.NAMESPACE_UI
            )
            // Errors whose field key matches none of the three names are dropped, so they show on
            // no field.
            errors.forEach { error ->
                val field = when (error.field) {
                    "checkout_gift_sender" -> binding.senderEditText
                    "checkout_gift_recipient" -> binding.recipientEditText
                    "checkout_gift_message" -> binding.messageEditText
                    else -> null
                }
                field?.setError(error.message)
            }
            errors.isEmpty()
        }
        if (isValid) {
            // apply returns the existing message, so the elvis branch runs only when the bag has
            // no gift message yet, and it creates one tied to the order's uid.
            order.findGiftMessage()?.apply {
                updateDetails(
                    binding.recipientEditText.text.toString(),
                    binding.senderEditText.text.toString(),
                    binding.messageEditText.text.toString()
                )
            } ?: GiftMessage(null)
                .withOrderUid(order.uid)
                .updateDetails(
                    binding.recipientEditText.text.toString(),
                    binding.senderEditText.text.toString(),
                    binding.messageEditText.text.toString()
                )

            ViewUtil.hideKeyboard(binding.root)
            AppHelpers.openRoute("/close", this, null, 2)
        }
        return true
    }

    // compares the trimmed field text with the given value, null counting as empty
    private fun LuluEditText.isTextEqual(value: String?): Boolean {
        // Only the field text is trimmed, so a value with surrounding spaces never matches.
        return text.toString().trim() == (value ?: "")
    }

    private companion object {
        val TAG = GiftingMessageFragment::class.java.simpleName
    }
}
