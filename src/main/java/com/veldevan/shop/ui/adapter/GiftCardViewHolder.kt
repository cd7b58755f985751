/*
 * Renders one saved gift card as a row whose look depends on the card's errors, on checkout mode
 * and on its place in a group of cards. bindModel shows either an error panel or a checkbox tied
 * to the current bag, and picks a rounded background from CardPosition. Outside checkout it also
 * shows a delete button guarded by a confirmation dialog. Tapping the row reports the card and its
 * model to the model's GiftCardSelectedListener.
 */
package com.veldevan.shop.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.veldevan.shop.AlertController
import com.veldevan.shop.R
import com.veldevan.shop.databinding.GiftCardViewBinding
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.OrderGiftCard
import com.veldevan.shop.model.ProfileGiftCard
import com.veldevan.shop.ui.activity.BaseActivity
import com.veldevan.shop.ui.fragment.CheckoutFragmentV2
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.hide
import com.veldevan.shop.util.show

class GiftCardViewHolder(context: Context, parent: ViewGroup, @LayoutRes layoutId: Int) : ModelViewHolder<ModelHolder>(context, parent, layoutId) {
    /**
     * Created once per holder from the inflated view and reused on every bind.
     */
    private val binding = GiftCardViewBinding.bind(itemView)

    companion object {

        // The factory reports the caller's type and always inflates R.layout.gift_card_view.
        @JvmStatic
        fun createViewHolderFactory(type: Int): ViewHolderFactory<GiftCardViewHolder> {
            return object : ViewHolderFactory<GiftCardViewHolder> {

                override fun createViewHolder(context: Context, parent: ViewGroup): GiftCardViewHolder {
                    return GiftCardViewHolder(context, parent, R.layout.gift_card_view)
                }

                override val type: Int = type
            }
        }
    }

    /**
     * The parameter type matches the base class, but the cast means any model other than
     * GiftCardModelHolder throws ClassCastException.
     */
    override fun bindModel(giftCardModel: ModelHolder) {
        val model = giftCardModel as GiftCardModelHolder
        super.bindModel(model)

        val resources = itemView.resources
        binding.messageText.text = model.profileGiftCard.lastFourDigits
        var formattedAmount = model.profileGiftCard.formattedAmount
        // On error the checkbox turns INVISIBLE, which keeps its space in the layout, and a null
        // amount shows the gift_card_unknown text inside the summary.
        if (model.profileGiftCard.hasErrors()) {
            binding.errorLayout.errorView.visibility = View.VISIBLE
            binding.checkBox.visibility = View.INVISIBLE
            binding.titleText.text = resources.getString(
                    R.string.gift_card_summary,
                    formattedAmount ?: resources.getString(R.string.gift_card_unknown)
            )

            val errors = model.profileGiftCard.getErrors()
            // One error shows its own message and two or more show a generic string. With an empty
            // list, errorText is not set here.
            if (errors.size == 1) {
                binding.errorLayout.errorText.text = errors[0].message
            } else if (errors.size > 1) {
                binding.errorLayout.errorText.text = resources.getString(R.string.gift_card_multiple_errors)
            }
        } else {
            binding.errorLayout.errorView.visibility = View.GONE
            val currency = model.profileGiftCard.currency
            // The checkbox appears only in checkout and only for a currency with minorUnits above
            // zero; for example, 2 shows it and 0 hides it. It is checked when the current bag
            // holds a gift card with this card's uid.
            if (model.inCheckoutFlow && currency != null && currency.minorUnits > 0) {
                binding.checkBox.visibility = View.VISIBLE
                binding.checkBox.isChecked =
                    Order().getCurrentBag().findGiftCardByNumber(model.profileGiftCard.uid) != null
            } else {
                binding.checkBox.visibility = View.INVISIBLE
            }
            // Without errors, a null amount shows the loading text in the summary instead.
            binding.titleText.text = resources.getString(
                    R.string.gift_card_summary,
                    formattedAmount ?: resources.getString(R.string.gift_card_loading)
            )
        }

        val backgroundRes: Int
        // Each of the four positions has its own background. Top and Middle show the divider,
        // while Bottom and Single hide it.
        when (model.cardPosition) {
            CheckoutFragmentV2.CardPosition.Top -> {
                backgroundRes = R.drawable.card_top_bg_gray
                binding.gcDivider.show()
            }
            CheckoutFragmentV2.CardPosition.Middle -> {
                backgroundRes = R.drawable.card_middle_bg_gray
                binding.gcDivider.show()
            }
            CheckoutFragmentV2.CardPosition.Bottom -> {
                backgroundRes = R.drawable.card_bottom_bg_gray
                binding.gcDivider.hide()
            }
            CheckoutFragmentV2.CardPosition.Single -> {
                backgroundRes = R.drawable.card_single_bg_gray
                binding.gcDivider.hide()
            }
        }
        itemView.setBackgroundResource(backgroundRes)
        // This branch runs only outside checkout. It removes the foreground and shows the delete
        // button.
        if (!model.inCheckoutFlow) {
            binding.root.foreground = null
            binding.gcDeleteButton.show()
            binding.gcDeleteButton.setOnClickListener {
                // The dialog gets a title, a description, negative and positive button labels, and
                // the callback that removes the card. The callback casts itemView.context to
                // BaseActivity, so any other context throws.
                AlertController.instance.showCancelableDialog(
                        itemView.context,
                        resources.getString(R.string.gift_card_delete_dialog_title),
                        resources.getString(R.string.gift_card_delete_dialog_description),
                        itemView.context.getString(R.string.gift_card_delete_dialog_negative_button),
                        itemView.context.getString(R.string.gift_card_delete_dialog_positive_button),
                        { _, _ ->
                            val giftCard:
                                    OrderGiftCard? = Order(null).getCurrentBag().findGiftCardByNumber(model.profileGiftCard.uid)
                            // The bag's copy of the card is marked removed first if one exists,
                            // then the profile card is marked removed.
                            giftCard?.setRemoved(true, CallingContext(itemView.context as BaseActivity))
                            model.profileGiftCard.setRemoved(true, CallingContext(itemView.context as BaseActivity))
                        },
                        null,
                        true)

            }
        }
        // Both the card and its model are passed, so the listener can tell which row was tapped.
        itemView.setOnClickListener {
            model.listener.onGiftCardSelected(model.profileGiftCard, model)
        }
    }

    /**
     * Implemented by the screen that hosts the list and supplied through each GiftCardModelHolder.
     */
    interface GiftCardSelectedListener {

        fun onGiftCardSelected(profileGiftCard: ProfileGiftCard, model: ModelHolder)
    }
}
