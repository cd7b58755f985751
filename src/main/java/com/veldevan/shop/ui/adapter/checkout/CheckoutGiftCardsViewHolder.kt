/*
 * Renders the gift card row of the checkout list, either as an add prompt when the model has no
 * gift card or as the applied card with its label, amount, remaining balance and first error. The
 * companion builds the adapter's factory for one view type and layout, and holds the two click
 * handlers that open a modal route carrying the order uid. bindModel first styles the row from its
 * card position, then resets the optional views to defaults, then fills either the add branch or
 * the card branch and installs that branch's click listener.
 */
package com.veldevan.shop.ui.adapter.checkout

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.veldevan.kernel.Currency
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.model.ErrorState
import com.veldevan.shop.model.PaymentMethodType
import com.veldevan.shop.model.ProfileGiftCard
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory
import com.veldevan.shop.ui.fragment.CheckoutFragmentV2
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.FormattingUtils
import com.veldevan.shop.util.hide
import com.veldevan.shop.util.setGrayscale
import com.veldevan.shop.util.show

class CheckoutGiftCardsViewHolder(context: Context, parent: ViewGroup, @LayoutRes layoutId: Int) :
    ModelViewHolder<ModelHolder>(context, parent, layoutId) {

    companion object {
        /**
         * Captures viewType and layoutId in an anonymous factory, so the adapter can create
         * holders of this class for that type without knowing the layout.
         */
        fun createViewHolderFactory(viewType: Int, @LayoutRes layoutId: Int): ViewHolderFactory<CheckoutGiftCardsViewHolder> {
            return object : ViewHolderFactory<CheckoutGiftCardsViewHolder> {
                override val type = viewType

                override fun createViewHolder(context: Context, parent: ViewGroup): CheckoutGiftCardsViewHolder {
                    return CheckoutGiftCardsViewHolder(context, parent, layoutId)
                }
            }
        }

        private fun openGiftCardFlow(
            viewHolder: CheckoutGiftCardsViewHolder,
            modelHolder: CheckoutGiftCardsModelHolder,
            view: View,
        ) {
            // Reads the saved profile gift cards at click time: with none the user goes straight
            // to the add screen, otherwise to the list to pick one.
            val profileGiftCards = ProfileGiftCard.create(null).findAll<ProfileGiftCard>(null)
            val path = if (profileGiftCards.isEmpty()) {
                "/add_gift_card"
            } else {
                "/checkout_gift_card_list"
            }

            // Handle Route
            val route = Route(path, CallingContext(viewHolder.itemView))
            // Both handlers open their route as a modal and attach the order uid, so the opened
            // screen knows which order the card applies to.
            route.enableModal()

            // Set order data
            route.setOrder(modelHolder.orderUid)

            // Open Route
            Controller.getInstance().handleRoute(route)
        }

        /**
         * Used when a card is already applied, so it always opens the list, and its CallingContext
         * is built from the clicked view rather than from itemView.
         */
        private fun openGiftCardList(
            modelHolder: CheckoutGiftCardsModelHolder,
            view: View,
        ) {
            val path = "/checkout_gift_card_list"

            // Handle Route
            val route = Route(path, CallingContext(view))
            route.enableModal()

            // Set order data
            route.setOrder(modelHolder.orderUid)

            // Open Route
            Controller.getInstance().handleRoute(route)
        }
    }

    private val radioButton: RadioButton = itemView.findViewById(R.id.payment_type_radio)
    private val image: ImageView = itemView.findViewById(R.id.payment_type_image)
    private val expiry: TextView = itemView.findViewById(R.id.payment_type_exp)
    private val options: TextView = itemView.findViewById(R.id.payment_type_options)
    private val extender: ImageView = itemView.findViewById(R.id.payment_type_extender)
    private val subtitle: TextView = itemView.findViewById(R.id.payment_type_subtitle)
    private val error: TextView = itemView.findViewById(R.id.payment_type_error)
    private val name: TextView = itemView.findViewById(R.id.payment_type_name)
    private val divider: View = itemView.findViewById(R.id.payment_type_divider)

    override fun bindModel(modelHolder: ModelHolder) {
        // The cast throws a ClassCastException if the adapter binds any other model type to this
        // holder.
        val holder = modelHolder as CheckoutGiftCardsModelHolder

        super.bindModel(holder)

        // Grab Resources
        val resources = itemView.resources

        // Set Margin
        @DrawableRes var dividerResId: Int
        // Every branch sets the top margin and background explicitly, because a recycled holder
        // would otherwise keep the previous row's values; Top and Single get the space_16 margin,
        // Middle and Bottom get zero, and only Top and Middle show the divider.
        when (holder.cardPosition) {
            CheckoutFragmentV2.CardPosition.Top -> {
                val layoutParams = itemView.layoutParams as RecyclerView.LayoutParams
                layoutParams.topMargin = resources.getDimensionPixelSize(R.dimen.space_16)
                dividerResId = R.drawable.bg_light_gray
                divider.show()
            }
            CheckoutFragmentV2.CardPosition.Middle -> {
                val layoutParams = itemView.layoutParams as RecyclerView.LayoutParams
                layoutParams.topMargin = 0
                dividerResId = R.drawable.bg_light_gray_with_border
                divider.show()
            }
            CheckoutFragmentV2.CardPosition.Bottom -> {
                val layoutParams = itemView.layoutParams as RecyclerView.LayoutParams
                layoutParams.topMargin = 0
                dividerResId = R.drawable.bg_light_gray_with_border_bottom
                divider.hide()
            }
            CheckoutFragmentV2.CardPosition.Single -> {
                val layoutParams = itemView.layoutParams as RecyclerView.LayoutParams
                layoutParams.topMargin = resources.getDimensionPixelSize(R.dimen.space_16)
                dividerResId = R.drawable.bg_light_gray_with_border_all
                divider.hide()
            }
        }
        itemView.setBackgroundResource(dividerResId)

        // Defaults
        radioButton.hide()
        expiry.hide()
        subtitle.hide()
        extender.hide()
        error.hide()
        options.show()

        // Set Values
        itemView.isEnabled = holder.enabled
        name.isEnabled = holder.enabled
        options.isEnabled = holder.enabled
        image.setGrayscale(holder.enabled)

        // Split into Add / List
        val giftCard = holder.giftCard
        // A null gift card means nothing is applied, so the row becomes an add button and the
        // options text is cleared.
        if (giftCard == null) {
            // no cards, display add button
            image.setImageResource(R.drawable.icv2_gift_card_add)
            name.text = resources.getString(R.string.checkout_gift_cards_add)
            name.contentDescription = resources.getString(R.string.cd_button, name.text.toString())
            options.text = null
            // Each bind replaces the previous click listener, so the listener always matches the
            // branch chosen for the current model.
            itemView.setOnClickListener { view ->
                CheckoutGiftCardsViewHolder.Companion.openGiftCardFlow(
                    this,
                    holder, view
                )
            }
        } else {
            // display active gift card
            image.setImageResource(R.drawable.icv2_gift_card_checkout)

            var cardNumber = PaymentMethodType.GIFT_CARD.displayName
            var contentDescription = resources.getString(R.string.gift_card_label)

            val code = giftCard.getCode()
            var lastFourDigits = giftCard.getLastFourDigits()
            // If no last four digits are stored, they are taken from the code: for "ABCD1234" this
            // gives "1234", while a code of four characters or fewer leaves the value null.
            if (lastFourDigits == null) {
                if (code != null && code.length > 4) {
                    lastFourDigits = code.substring(code.length - 4, code.length)
                }
            }
            // A null or empty value keeps the generic gift card name as the label and the plain
            // label as the content description.
            if (lastFourDigits != null && lastFourDigits.length != 0) {
                contentDescription += " $lastFourDigits"
                cardNumber = lastFourDigits
            }


            // Display Card Amount
            val amount = giftCard.getAmount()
            if (amount != null) {
                val amountString = FormattingUtils.formattedBasicPrice(amount, null, null, false)
                // The label becomes the last four digits, then " - ", then the formatted amount,
                // and the amount is also appended to the content description for accessibility.
                cardNumber += " - $amountString"
                contentDescription += resources.getString(R.string.checkout_gift_card_amount, amountString)
            }

            // Set text
            name.text = cardNumber
            name.contentDescription = contentDescription

            // Set Subtitle
            val availableAmount = giftCard.getAmountAvailable()
            // The balance line needs both values; the remaining balance is the available amount
            // minus the amount used here, so 5000 minor units available and 2000 used gives 3000
            // before formatting.
            if (availableAmount != null && amount != null) {
                val newAmount = Currency(availableAmount.minorUnits)
                newAmount.subtract(amount)

                val remainingAmount = FormattingUtils.formattedBasicPrice(newAmount, null, null, false)

                val subtitleText = resources.getString(R.string.gift_card_balance_after_purchase, remainingAmount)
                subtitle.text = subtitleText
                subtitle.show()
            }

            // Click listener
            itemView.setOnClickListener { view ->
                CheckoutGiftCardsViewHolder.Companion.openGiftCardList(
                    holder,
                    view
                )
            }

            // Display Error (if any)
            val errors = ArrayList<ErrorState>()

            // Add Errors
            val errorState = giftCard.getErrors()
            // Errors from the gift card are gathered first and then those of its profile card, so
            // a card-level error comes before a profile error.
            errors.addAll(errorState)

            // Add Profile Errors
            val dataObject = giftCard.getProfileGiftCard()
            if (dataObject != null) {
                val profileErrors = dataObject.getErrors()
                if (profileErrors != null) {
                    errors.addAll(profileErrors)
                }
            }

            // Only the first gathered error is shown in the error view.
            if (!errors.isEmpty()) {
                // TODO: Maybe support multiple errors?
                val errorState = errors.firstOrNull()
                if (errorState != null) {
                    error.text = errorState.getMessage()
                    error.show()
                }
            }
        }
    }

}
