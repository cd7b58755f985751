/*
 * Shows a four-installment split of the bag's amount due: three equal installments rounded to
 * whole major units, plus a final one that takes the remainder. Each later installment gets a due
 * label spaced by a configured number of weeks. Binding also attaches a learn-more tap that opens
 * the configured about URL through a modal web page route. The companion factory pairs a view type
 * with a layout id.
 */
package com.veldevan.shop.ui.adapter.checkout

import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.veldevan.kernel.Currency
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.model.Config
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory
import com.veldevan.shop.util.CallingContext

class CheckoutAfterpayBreakdownViewHolder(
    context: Context, parent: ViewGroup,
    @LayoutRes layoutId: Int)
    : ModelViewHolder<ModelHolder>(context, parent, layoutId) {

    private val payment1View: TextView
    private val payment2View: TextView
    private val payment3View: TextView
    private val payment4View: TextView
    private val due2View: TextView
    private val due3View: TextView
    private val due4View: TextView
    private val learnMoreContainer: View

    init {

        payment1View = itemView.findViewById(R.id.afterpay_payment1) as TextView
        payment2View = itemView.findViewById(R.id.afterpay_payment2) as TextView
        payment3View = itemView.findViewById(R.id.afterpay_payment3) as TextView
        payment4View = itemView.findViewById(R.id.afterpay_payment4) as TextView
        due2View = itemView.findViewById(R.id.afterpay_due2) as TextView
        due3View = itemView.findViewById(R.id.afterpay_due3) as TextView
        due4View = itemView.findViewById(R.id.afterpay_due4) as TextView
        learnMoreContainer = itemView.findViewById(R.id.after_pay_learn_more_container)
    }

    /**
     * The cast throws for any other holder type, so this view type must carry a
     * CheckoutAfterpayBreakdownModelHolder.
     */
    override fun bindModel(holder: ModelHolder) {
        val afterpayHolder = holder as CheckoutAfterpayBreakdownModelHolder
        super.bindModel(afterpayHolder)

        val resources = itemView.resources
        val aboutUrl = Config.instance.afterpayAboutUrl

        // The tap is wired only when a non-empty URL is configured.
        if (!aboutUrl.isNullOrEmpty()) {
            learnMoreContainer.setOnClickListener { view -> openAfterpayAboutPage(aboutUrl, resources, view) }
        }

        // The first three installments are rounded; the last one takes the remainder.
        val total = afterpayHolder.shoppingBag.amountDue
        // Math.rint rounds halves to even. For 10001 minor units, 100.01 / 4 = 25.0025 rounds to
        // 25. For 10600, 106 / 4 = 26.5 rounds to 26.
        val basePayment = Math.rint((total.minorUnits.toDouble() / 100) / 4)
        // Currency is built from minor units, so the rounded major amount is multiplied back by
        // 100; 25 becomes 2500.
        val basePaymentTotal = Currency(basePayment.toInt() * 100)
        // A separate Currency built from the total's minor units has the base installment
        // subtracted three times. For 10001, that leaves 10001 - 7500 = 2501; for 10600, it leaves
        // 10600 - 7800 = 2800.
        val lastPayment = Currency(total.minorUnits)
        lastPayment.subtract(basePaymentTotal)
        lastPayment.subtract(basePaymentTotal)
        lastPayment.subtract(basePaymentTotal)

        payment1View.text = basePaymentTotal.toFormattedString()
        payment2View.text = basePaymentTotal.toFormattedString()
        payment3View.text = basePaymentTotal.toFormattedString()
        payment4View.text = lastPayment.toFormattedString()

        // Labels count weeks from the first payment, which has no label. With 2 weeks,
        // installments two to four read 2, 4 and 6.
        val numberOfWeeksBetweenPayments = Config.instance.numberOfWeeksBetweenAfterpayInstallments
        due2View.text = resources.getString(R.string.when_in_weeks, numberOfWeeksBetweenPayments)
        due3View.text = resources.getString(R.string.when_in_weeks, numberOfWeeksBetweenPayments * 2)
        due4View.text = resources.getString(R.string.when_in_weeks, numberOfWeeksBetweenPayments * 3)
    }

    companion object {

        fun createViewHolderFactory(type: Int,
                                    @LayoutRes layoutId: Int
        ): ViewHolderFactory<CheckoutAfterpayBreakdownViewHolder> {

            return object : ViewHolderFactory<CheckoutAfterpayBreakdownViewHolder> {

                override fun createViewHolder(context: Context, parent: ViewGroup): CheckoutAfterpayBreakdownViewHolder {
                    return CheckoutAfterpayBreakdownViewHolder(context, parent, layoutId)
                }

                override val type: Int = type
            }
        }

        /**
         * Opens the URL as a modal web page titled with the Afterpay about string.
         */
        private fun openAfterpayAboutPage(url: String, resources: Resources, view: View) {
            val route = Route("/web_page", CallingContext(view))
            route.targetUrl = url
            route.enableModal()
            route.screenTitle = resources.getString(R.string.afterpay_about_title)

            Controller.getInstance().handleRoute(route)
        }
    }
}
