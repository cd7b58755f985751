/*
 * Renders one saved payment card row: error banner, selection radio, title with card-type icon,
 * expiry, issuer and security code line, and a background picked by the card's position in the
 * group. Every value comes from the bound PaymentCardModelHolder. Both click handlers forward the
 * card to that model's listener, so each row reports to whatever listener its model carries. The
 * companion builds factories that create holders with the credit_card_view layout for a given view
 * type.
 */
package com.veldevan.shop.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.core.view.isVisible
import com.veldevan.shop.R
import com.veldevan.shop.databinding.CreditCardViewBinding
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.ProfileCreditCard
import com.veldevan.shop.model.formatCardNumberSuffix
import com.veldevan.shop.ui.fragment.CheckoutFragmentV2.CardPosition
import com.veldevan.shop.util.hide
import com.veldevan.shop.util.show
import kotlin.jvm.JvmStatic

class PaymentCardViewHolder(
    context: Context,
    parent: ViewGroup,
    @LayoutRes layoutId: Int
) : ModelViewHolder<PaymentCardModelHolder>(context, parent, layoutId) {

    private val binding = CreditCardViewBinding.bind(itemView)

    override fun bindModel(newModel: PaymentCardModelHolder) {
        super.bindModel(newModel)

        val res = itemView.resources

        // Only the first error counts; a non-empty message shows the error view and makes the row
        // unclickable.
        val error = newModel.profileCreditCard.getErrors().firstOrNull()
        val errorMessage = error?.message
        if (errorMessage.isNullOrEmpty()) {
            binding.errorLayout.errorView.isVisible = false
            itemView.isClickable = true
        } else {
            binding.errorLayout.errorView.isVisible = true
            binding.errorLayout.errorText.text = errorMessage
            itemView.isClickable = false
        }

        if (newModel.showRadioSelection) {
            // Reset first so a reused holder never keeps an earlier check; it is set only when the
            // current bag's card has the same uid.
            binding.saveRadioButton.isChecked = false
            Order().currentBag.findCreditCard()?.let {
                binding.saveRadioButton.isChecked = newModel.profileCreditCard.uid == it.getProfileCreditCardUid()
            }
        }

        val title = formatCardNumberSuffix(newModel.profileCreditCard)
            ?: res.getString(R.string.credit_card_placeholder)
        binding.titleText.text = title
        // Resource id 0 means no drawable, so a card with no type shows no icon.
        binding.titleText.setCompoundDrawablesWithIntrinsicBounds(
            newModel.profileCreditCard.cardType?.iconResId ?: 0, 0, 0, 0
        )

        // The placeholder string fills the expiry format when no date is stored.
        val expiryDate = newModel.profileCreditCard.expiryDate
            ?: res.getString(R.string.credit_card_placeholder)
        binding.expiryText.text = res.getString(R.string.credit_card_expiry_format, expiryDate)

        val issuerId = newModel.profileCreditCard.issuer
        val securityNumber = newModel.profileCreditCard.securityCode
        // Both values are needed; otherwise the text is cleared so a recycled row shows nothing
        // stale.
        if (issuerId != null && securityNumber != null) {
            binding.cardNumberText.text = res.getString(
                R.string.issuer_id_security_code,
                issuerId.toInt(),
                securityNumber.toInt()
            )
        } else {
            binding.cardNumberText.text = null
        }

        binding.saveRadioButton.visibility =
            if (newModel.showRadioSelection) View.VISIBLE else View.GONE

        // Top and Bottom show the divider, while Middle and Single hide it.
        val backgroundResId: Int = when (newModel.cardPosition) {
            CardPosition.Top -> {
                binding.dividerView.show()
                R.drawable.accordion_view_item_top
            }
            CardPosition.Bottom -> {
                binding.dividerView.show()
                R.drawable.accordion_view_item_bottom
            }
            CardPosition.Middle -> {
                binding.dividerView.hide()
                R.drawable.accordion_view_item_middle
            }
            CardPosition.Single -> {
                binding.dividerView.hide()
                R.drawable.accordion_view_item_single
            }
        }
        itemView.setBackgroundResource(backgroundResId)

        // The submit button selects the card, while tapping the row itself requests a card action.
        binding.submitButton.setOnClickListener { view ->
            onCardSelectedClick(
                newModel,
                view
            )
        }
        itemView.setOnClickListener { view ->
            onCardActionClick(
                newModel,
                view
            )
        }
        // Reapplied after setOnClickListener, which makes a view clickable, so rows with an error
        // stay unclickable.
        itemView.isClickable = errorMessage.isNullOrEmpty()
    }

    interface CardSelectedListener {

        fun onCardSelected(card: ProfileCreditCard)

        fun onCardActionRequested(card: ProfileCreditCard)
    }

    companion object {

        /**
         * Returns a factory whose type is viewType, ready for registerViewHolderFactory.
         */
        @JvmStatic
        fun createViewHolderFactory(viewType: Int) =
            object : ViewHolderFactory<PaymentCardViewHolder> {
                override val type = viewType

                override fun createViewHolder(
                    context: Context,
                    parent: ViewGroup
                ) = PaymentCardViewHolder(context, parent, R.layout.credit_card_view)
            }

        private fun onCardSelectedClick(cardHolder: PaymentCardModelHolder, view: View) {
            cardHolder.listener.onCardSelected(cardHolder.profileCreditCard)
        }

        private fun onCardActionClick(cardHolder: PaymentCardModelHolder, view: View) {
            cardHolder.listener.onCardActionRequested(cardHolder.profileCreditCard)
        }
    }
}
