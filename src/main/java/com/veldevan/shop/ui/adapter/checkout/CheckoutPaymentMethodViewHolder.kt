/*
 * Renders one checkout payment option row from a CheckoutPaymentMethodModelHolder, covering
 * ANDROID_PAY, KLARNA, PAY_PAL, AFTER_PAY and CREDIT_CARD. bindModel first resets every subview to
 * a common baseline and picks the background and divider from the row's card position. It then
 * branches on the payment method type to set the icon, the checked state and the click handler.
 * Most taps check the radio, pass the holder to radioGroupCallback and set the current bag's
 * payment flow; some credit-card states open the card list or add-card screens instead.
 * Installment rows drive an expander from holder.installmentExpanded, and unbindModel cancels its
 * animation.
 */
package com.veldevan.shop.ui.adapter.checkout

import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat

import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.model.CreditCardType
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.ErrorState
import com.veldevan.shop.model.ICreditCard
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.OrderPaymentFlow
import com.veldevan.shop.model.PaymentMethodType
import com.veldevan.shop.model.ProfileCreditCard
import com.veldevan.shop.model.findByUid
import com.veldevan.shop.model.formatCardNumberSuffix
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory
import com.veldevan.shop.ui.fragment.CheckoutFragmentV2
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.hide
import com.veldevan.shop.util.makeInvisible
import com.veldevan.shop.util.setGrayscale
import com.veldevan.shop.util.show

internal class CheckoutPaymentMethodViewHolder(context: Context, parent: ViewGroup, @LayoutRes layoutId: Int) : ModelViewHolder<CheckoutPaymentMethodModelHolder>(context, parent, layoutId) {

    companion object {
        /**
         * Captures viewType and layoutId so each createViewHolder call builds a new holder that
         * inflates the given layout for that view type.
         */
        fun createViewHolderFactory(viewType: Int, @LayoutRes layoutId: Int): ViewHolderFactory<CheckoutPaymentMethodViewHolder> {
            return object : ViewHolderFactory<CheckoutPaymentMethodViewHolder> {
                override val type = viewType
                override fun createViewHolder(context: Context, parent: ViewGroup): CheckoutPaymentMethodViewHolder = CheckoutPaymentMethodViewHolder(context, parent, layoutId)
            }
        }
    }

    /**
     * Compared with the attached card's getWalletType() so that a card carrying this wallet type
     * is not shown as the attached credit card.
     */
    private val afterPayWalletType = "afterPay"

    private val radioButton = itemView.findViewById(R.id.payment_type_radio) as RadioButton

    private val typeImage = itemView.findViewById(R.id.payment_type_image) as ImageView
    private val expiryText = itemView.findViewById(R.id.payment_type_exp) as TextView
    private val optionsText = itemView.findViewById(R.id.payment_type_options) as TextView
    private val extenderImage = itemView.findViewById(R.id.payment_type_extender) as ImageView

    private val subtitleText = itemView.findViewById(R.id.payment_type_subtitle) as TextView
    private val errorText = itemView.findViewById(R.id.payment_type_error) as TextView

    private val nameText = itemView.findViewById(R.id.payment_type_name) as TextView
    private val dividerView = itemView.findViewById(R.id.payment_type_divider) as View

    private val loadingProgress = itemView.findViewById(R.id.payment_subview_loading) as ProgressBar

    /**
     * Builds two strings: the visible name and a fuller spoken description. With a card type
     * labelled "Visa" and a suffix "1234", nameString becomes "Visa 1234" and fullString copies
     * it. fullString may then gain the expiry accessibility text, and nameString is cut back to
     * "1234". If the suffix is null, both strings stay as the label, or stay empty when cardType
     * is null. The expiry line appears only when issuer and securityCode are both non-null; they
     * are the two format arguments.
     */
    private fun bindCreditCard(holder: CheckoutPaymentMethodViewHolder, resources: Resources, card: ICreditCard, showOptions: Boolean) {
        var nameString = ""
        card.cardType?.let {
            typeImage.setImageResource(it.iconResId)
            nameString = it.label
        }
        var fullString = nameString
        card.formatCardNumberSuffix()?.let {
            nameString += " $it"
            fullString = nameString
            if (card.issuer != null && card.securityCode != null) {
                expiryText.text = resources.getString(R.string.checkout_payment_method_credit_card_expiry_format, card.issuer, card.securityCode)
                expiryText.show()
                fullString += resources.getString(R.string.checkout_payment_method_credit_card_expiry_accessibility_format, card.issuer, card.securityCode)
            }
            // From here the visible name is the suffix alone, while fullString keeps the label and
            // expiry text.
            nameString = it
        }
        nameText.text = nameString
        nameText.contentDescription = fullString
        // makeInvisible keeps the extender's layout space, so card rows line up with installment
        // rows.
        extenderImage.makeInvisible()
        if (showOptions) {
            optionsText.show()
            optionsText.text = resources.getString(R.string.checkout_payment_method_select_another)
        }
    }

    /**
     * Builds the description for the collapsed state by putting the AFTER_PAY or KLARNA terms
     * string into installment_breakdown_extend. Any other type returns an empty string without
     * reading resources.
     */
    private fun extendBreakdownText(resources: Resources, paymentMethodType: PaymentMethodType): String {
        val suffix = when (paymentMethodType) {
            PaymentMethodType.AFTER_PAY -> R.string.checkout_payment_method_afterpay_terms_and_conditions
            PaymentMethodType.KLARNA -> R.string.checkout_payment_method_pay_in_installments_klarna_terms_and_conditions
            else -> return ""
        }
        val formatSuffix = resources.getString(suffix)
        return resources.getString(R.string.installment_breakdown_extend, formatSuffix)
    }

    /**
     * The retract counterpart of extendBreakdownText. It uses the same type-to-terms mapping but
     * formats with installment_breakdown_retract.
     */
    private fun retractBreakdownText(resources: Resources, paymentMethodType: PaymentMethodType): String {
        val suffix = when (paymentMethodType) {
            PaymentMethodType.AFTER_PAY -> R.string.checkout_payment_method_afterpay_terms_and_conditions
            PaymentMethodType.KLARNA -> R.string.checkout_payment_method_pay_in_installments_klarna_terms_and_conditions
            else -> return ""
        }
        val formatSuffix = resources.getString(suffix)
        return resources.getString(R.string.installment_breakdown_retract, formatSuffix)
    }

    /**
     * Changes only the radio, so the checked state of an already bound row can be set without a
     * full rebind.
     */
    fun setRadioChecked(isChecked: Boolean) {
        radioButton.isChecked = isChecked
    }

    override fun bindModel(holder: CheckoutPaymentMethodModelHolder) {
        super.bindModel(holder)

        val resources = itemView.resources
        val context = itemView.context

        // Every control's enabled state follows holder.selected, and setGrayscale receives the
        // same flag.
        itemView.isEnabled = holder.selected
        radioButton.isEnabled = holder.selected
        nameText.isEnabled = holder.selected
        optionsText.isEnabled = holder.selected
        typeImage.setGrayscale(holder.selected)
        extenderImage.isEnabled = holder.selected

        // The row's place in the card sets its background shape. Top and Middle rows show a
        // divider below them; Bottom and Single rows hide it, so the last row in a card has no
        // trailing divider.
        val backgroundId = when (holder.cardPosition) {
            CheckoutFragmentV2.CardPosition.Top -> {
                dividerView.show()
                R.drawable.background_checkout_in_card_option_top
            }
            CheckoutFragmentV2.CardPosition.Middle -> {
                dividerView.show()
                R.drawable.background_checkout_in_card_option_middle
            }
            CheckoutFragmentV2.CardPosition.Bottom -> {
                dividerView.hide()
                R.drawable.background_checkout_in_card_option_bottom
            }
            CheckoutFragmentV2.CardPosition.Single -> {
                dividerView.hide()
                R.drawable.background_checkout_in_card_option_single
            }
        }

        itemView.setBackgroundResource(backgroundId)

        // Default name and spoken label. The credit-card branch may replace both below.
        nameText.text = holder.paymentMethodType.displayName
        nameText.contentDescription = resources.getString(R.string.checkout_payment_eligible_wallet_button_accessibility_format, nameText.text.toString())

        // Holders are recycled, so each optional view is reset here before the type branch decides
        // what to show. Without this reset, views shown for an earlier model would stay on screen.
        radioButton.show()
        radioButton.isChecked = false
        expiryText.hide()
        optionsText.hide()
        extenderImage.hide()
        subtitleText.hide()
        errorText.hide()

        val shoppingBag = holder.shoppingBag
        val paymentFlow = shoppingBag.paymentFlow
        // Types not listed keep the baseline set above.
        when (holder.paymentMethodType) {
            PaymentMethodType.ANDROID_PAY -> {
                // The radio is checked only when the bag's current payment flow is this method's
                // flow.
                radioButton.isChecked = paymentFlow == OrderPaymentFlow.ANDROID_PAY
                typeImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_google_pay))
                // A tap marks this radio, passes the holder to radioGroupCallback, and then sets
                // the flow on Order(null).currentBag rather than on holder.shoppingBag.
                itemView.setOnClickListener {
                    radioButton.isChecked = true
                    holder.radioGroupCallback(holder)
                    Order(null).currentBag.setPaymentFlow(OrderPaymentFlow.ANDROID_PAY, CallingContext(itemView))
                }
            }
            PaymentMethodType.KLARNA -> {
                radioButton.isChecked = paymentFlow == OrderPaymentFlow.KLARNA
                typeImage.setImageResource(R.drawable.ic_klarna)
                // The handler reads installmentExpanded as it was before the tap. If it is true,
                // the handler sets the extend description, rotates the icon back to 0 and shows
                // the divider; otherwise it sets the retract description, rotates to 45 degrees
                // and hides the divider. Either way it then passes the holder to
                // installmentExpansionCallback, if one is set.
                extenderImage.setOnClickListener {
                    extenderImage.contentDescription = if (holder.installmentExpanded) { extendBreakdownText(resources, holder.paymentMethodType) } else { retractBreakdownText(resources, holder.paymentMethodType) }
                    extenderImage.animate().rotation(if (holder.installmentExpanded) 0f else 45f).start()
                    if (holder.installmentExpanded) { dividerView.show() } else { dividerView.hide() }
                    holder.installmentExpansionCallback?.invoke(holder)
                }
                // The static pose on bind mirrors the handler. When expanded, the icon sits at 45
                // degrees with the retract description and the divider hidden. When collapsed, it
                // sits at 0 with the extend description and the divider left as the card position
                // set it.
                extenderImage.rotation = if (holder.installmentExpanded) { extenderImage.contentDescription = retractBreakdownText(resources, holder.paymentMethodType); dividerView.hide(); 45f } else { extenderImage.contentDescription = extendBreakdownText(resources, holder.paymentMethodType); 0f }

                // The checks run in order. highlighted hides both views; otherwise enabled shows
                // the spinner instead of the extender; failing both, only the extender shows.
                if (holder.highlighted) {
                    extenderImage.makeInvisible()
                    loadingProgress.makeInvisible()
                } else if (holder.enabled) {
                    extenderImage.makeInvisible()
                    loadingProgress.show()
                } else {
                    loadingProgress.makeInvisible()
                    extenderImage.show()
                }

                extenderImage.setImageResource(R.drawable.ic_installment_expand)

                itemView.setOnClickListener {
                    radioButton.isChecked = true
                    holder.radioGroupCallback(holder)
                    Order(null).currentBag.setPaymentFlow(OrderPaymentFlow.KLARNA, CallingContext(itemView))
                }
            }
            PaymentMethodType.PAY_PAL -> {
                radioButton.isChecked = paymentFlow == OrderPaymentFlow.PAY_PAL
                typeImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_paypal))
                itemView.setOnClickListener {
                    radioButton.isChecked = true
                    holder.radioGroupCallback(holder)
                    Order(null).currentBag.setPaymentFlow(OrderPaymentFlow.PAY_PAL, CallingContext(itemView))
                }
            }
            PaymentMethodType.AFTER_PAY -> {
                radioButton.isChecked = paymentFlow == OrderPaymentFlow.AFTERPAY
                typeImage.setImageResource(R.drawable.ic_afterpay)

                extenderImage.setOnClickListener {
                    extenderImage.contentDescription = if (holder.installmentExpanded) { extendBreakdownText(resources, holder.paymentMethodType) } else { retractBreakdownText(resources, holder.paymentMethodType) }
                    extenderImage.animate().rotation(if (holder.installmentExpanded) 0f else 45f).start()
                    if (holder.installmentExpanded) { dividerView.show() } else { dividerView.hide() }
                    holder.installmentExpansionCallback?.invoke(holder)
                }
                // Unlike Klarna, Afterpay uses its own show and hide accessibility strings. The
                // expanded state gets the "show" string and the collapsed state the "hide" string.
                extenderImage.rotation = if (holder.installmentExpanded) { extenderImage.contentDescription = resources.getString(R.string.checkout_payment_method_extender_accessibility_show_afterpay); dividerView.hide(); 45f } else { extenderImage.contentDescription = resources.getString(R.string.checkout_payment_method_extender_accessibility_hide_afterpay); 0f }

                extenderImage.setImageResource(R.drawable.ic_installment_expand)
                // Afterpay always shows the extender; it has no loading state here.
                extenderImage.show()

                itemView.setOnClickListener {
                    radioButton.isChecked = true
                    holder.radioGroupCallback(holder)
                    Order(null).currentBag.setPaymentFlow(OrderPaymentFlow.AFTERPAY, CallingContext(itemView))
                }
            }
            PaymentMethodType.CREDIT_CARD -> {
                // This is only the starting value; the card branches below may override it.
                radioButton.isChecked = paymentFlow == OrderPaymentFlow.DEFAULT
                val attachedCard = shoppingBag.findCreditCard()
                // The profile's primary card, looked up by the uid returned from
                // getPrimaryCardUid.
                val defaultCard = ProfileCreditCard(null).let { it.findByUid(it.getPrimaryCardUid()) }
                // Three cases follow. An attached, non-ANDROID_PAY card without the afterPay
                // wallet type, under the DEFAULT flow, is shown as chosen. Otherwise, a valid
                // primary card is offered while another flow is active. Failing both, the row
                // becomes an add-card prompt. For example, under the PAY_PAL flow with an
                // error-free primary card, the second case applies.
                if (attachedCard != null && attachedCard.cardType != CreditCardType.ANDROID_PAY && attachedCard.getWalletType() != afterPayWalletType && holder.shoppingBag.paymentFlow == OrderPaymentFlow.DEFAULT) {
                    //attached credit card
                    radioButton.isChecked = true
                    // Reports the selection during bind so the group treats this row as checked
                    // without waiting for a tap.
                    holder.radioGroupCallback(holder)
                    typeImage.setImageResource(R.drawable.ic_payment_default_24dp)
                    bindCreditCard(this, resources, attachedCard, true)

                    // The charged-amount subtitle appears only when a formatted amount exists.
                    attachedCard.getFormattedAmount()?.let {
                        val paymentString = resources.getString(R.string.credit_card_charged, it)
                        subtitleText.text = paymentString
                        subtitleText.show()
                    }

                    // Errors are collected from the attached card first and then from its profile
                    // card; only the first one is displayed.
                    val errors = ArrayList<ErrorState>()
                    attachedCard.getErrors()?.let { errors.addAll(it) }
                    attachedCard.getProfileCreditCard()?.getErrors()?.let { errors.addAll(it) }
                    errors.firstOrNull()?.let {
                        errorText.text = it.message
                        errorText.show()
                    }

                    itemView.setOnClickListener {
                        // While a card is attached, a tap opens the card list as a modal instead
                        // of changing the selection.
                        Controller.getInstance().handleRoute(Route("/checkout_credit_card_list", CallingContext(itemView)).apply { enableModal() })
                    }
                } else if (defaultCard != null && defaultCard.cardType != CreditCardType.ANDROID_PAY && !defaultCard.hasErrors() && holder.shoppingBag.paymentFlow != OrderPaymentFlow.DEFAULT) {
                    //default credit card
                    radioButton.isChecked = false
                    typeImage.setImageResource(R.drawable.ic_payment_default_24dp)
                    bindCreditCard(this, resources, defaultCard, false)

                    itemView.setOnClickListener {
                        radioButton.isChecked = true
                        holder.radioGroupCallback(holder)
                        // The card is attached to holder.shoppingBag before the flow on
                        // Order(null).currentBag switches to DEFAULT.
                        shoppingBag.attachCreditCard(defaultCard, defaultCard.cardNumber, CallingContext(itemView))
                        Order(null).currentBag.setPaymentFlow(OrderPaymentFlow.DEFAULT, CallingContext(itemView))
                    }
                } else {
                    //no attached card and no default card
                    radioButton.hide()
                    typeImage.setImageResource(R.drawable.ic_payment_default_24dp)
                    nameText.text = resources.getString(R.string.profile_credit_card_add_card)
                    nameText.contentDescription = resources.getString(R.string.checkout_payment_eligible_wallet_button_accessibility_format, nameText.text.toString())
                    optionsText.show()
                    // The options view is shown empty and made non-clickable and non-focusable, so
                    // it does not take the tap and the row's own listener handles it.
                    optionsText.text = null
                    optionsText.isClickable = false
                    optionsText.isFocusable = false

                    itemView.setOnClickListener {
                        // If no profile card matches the filter, the tap opens the add-card
                        // screen; otherwise it opens the card list, both as modals.
                        val filter = DataObjectFilter().apply { isTaxable = false }
                        val route = if (ProfileCreditCard(null).findAll<ProfileCreditCard>(filter).isEmpty()) "/add_credit_card" else "/checkout_credit_card_list"
                        Controller.getInstance().handleRoute(Route(route, CallingContext(itemView)).apply { enableModal() })
                    }
                }
            }
            else -> {}
        }
    }

    override fun unbindModel() {
        super.unbindModel()
        // Stops any rotation still running, so a recycled view does not keep animating from the
        // previous model.
        extenderImage.animate().cancel()
    }
}
