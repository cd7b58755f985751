/*
 * Binds the checkout card that shows the Klarna payment view. Each bind picks the card background
 * and divider from the card position and hides the payment view. It then installs a callback that
 * runs on the main thread. The first call after a bind loads the order into the view, and later
 * calls show it. The `ready` flag links `bindModel` with these posted callbacks. It is reset on
 * every bind. The view is initialised with a token only when the Klarna state is `Success`.
 */
package com.veldevan.shop.ui.adapter.checkout

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import com.veldevan.shop.R
import com.veldevan.shop.databinding.CheckoutKlarnaBreakdownBinding
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory
import com.veldevan.shop.ui.fragment.CheckoutFragmentV2
import com.veldevan.shop.util.hide
import com.veldevan.shop.util.show

class CheckoutKlarnaBreakdownViewHolder(context: Context, parent: ViewGroup, @LayoutRes layout: Int) : ModelViewHolder<ModelHolder>(context, parent, layout)
{
    private val binding = CheckoutKlarnaBreakdownBinding.bind(itemView)
    /**
     * Written by `bindModel` and by blocks posted to the main looper, so each bind resets it
     * before installing the new callback.
     */
    @Volatile
    private var ready = false

    companion object
    {
        // Each holder the factory creates inflates the given layout, and the factory reports the
        // given view type.
        fun createViewHolderFactory(type: Int, @LayoutRes layout: Int): ViewHolderFactory<CheckoutKlarnaBreakdownViewHolder>
        {
            return object : ViewHolderFactory<CheckoutKlarnaBreakdownViewHolder>
            {
                override fun createViewHolder(context: Context, parent: ViewGroup): CheckoutKlarnaBreakdownViewHolder
                {
                    return CheckoutKlarnaBreakdownViewHolder(context, parent, layout)
                }

                override val type: Int = type
            }
        }
    }

    override fun bindModel(modelHolder: ModelHolder)
    {
        // Throws `ClassCastException` if any other model holder is bound to this view type.
        val item = modelHolder as CheckoutKlarnaBreakdownModelHolder
        super.bindModel(item)

        // Holders are recycled. Without this reset, a reused holder would skip loading the new
        // order and show the view at once.
        ready = false

        // Top and Middle show the divider, while Single and Bottom hide it. For example, Bottom
        // gives the three-bottom box with no divider.
        @DrawableRes val resource: Int = when (item.cardPosition)
        {
            CheckoutFragmentV2.CardPosition.Top ->
            {
                binding.paymentTypeDivider.show()
                R.drawable.bg_checkout_three_top_box
            }
            CheckoutFragmentV2.CardPosition.Middle ->
            {
                binding.paymentTypeDivider.show()
                R.drawable.bg_checkout_three_middle_box
            }
            CheckoutFragmentV2.CardPosition.Single ->
            {
                binding.paymentTypeDivider.hide()
                R.drawable.bg_checkout_two_box
            }
            CheckoutFragmentV2.CardPosition.Bottom ->
            {
                binding.paymentTypeDivider.hide()
                R.drawable.bg_checkout_three_bottom_box
            }
        }
        binding.root.setBackgroundResource(resource)

        val paymentView = binding.klarnaPaymentView
        paymentView.hide()
        // Replaces any callback from an earlier bind. On the first call, `ready` is false, so the
        // order is loaded, or nothing happens if it is null. Later calls show the view.
        paymentView.loadedActionCallback = {
            runOnMainThread {
                if (!ready)
                {
                    item.order?.let { paymentView.loadPaymentWithOrder(it) }
                }
                else
                {
                    paymentView.show()
                }

                ready = true
            }
        }

        // In any state other than `Success`, the view is not initialised and stays hidden.
        if (item.state is KlarnaState.Success)
        {
            paymentView.initializeWithToken((item.state as KlarnaState.Success).getToken())
        }
    }

    private fun runOnMainThread(block: () -> Unit)
    {
        // Posts even when already on the main thread, so the block always runs later, never
        // inline.
        Handler(Looper.getMainLooper()).post { block() }
    }
}
