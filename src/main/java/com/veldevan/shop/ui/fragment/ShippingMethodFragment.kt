/*
 * Builds the list of shipping methods the user can pick for the current order and shows it in a
 * recycler view. runAction rebuilds the holders and then runs its callback, and onModelUpdated
 * gives those holders to the adapter and may show a hazmat banner. Between onStart and onStop the
 * fragment listens for status changes, and it rebuilds whenever an Order changes and on every
 * resume. Picking a method stores it on the order and then routes to "/close".
 */
package com.veldevan.shop.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import app.gateway.TextUtils2
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.databinding.ShippingMethodFragmentBinding
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DataObjectStatus
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.OrderShippingMethod
import com.veldevan.shop.ui.adapter.ModelAdapter
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory
import com.veldevan.shop.ui.adapter.shippingMethodHolder.ShippingMethodModelHolder
import com.veldevan.shop.ui.adapter.shippingMethodHolder.ShippingMethodViewHolder
import com.veldevan.shop.ui.fragment.CheckoutFragmentV2.CardPosition.Bottom
import com.veldevan.shop.ui.fragment.CheckoutFragmentV2.CardPosition.Middle
import com.veldevan.shop.ui.fragment.CheckoutFragmentV2.CardPosition.Single
import com.veldevan.shop.ui.fragment.CheckoutFragmentV2.CardPosition.Top
import com.veldevan.shop.ui.view.Banner
import com.veldevan.shop.util.CallingContext

/**
 * Display a list of shipping methods which can be selected by the user
 * for the order that the user is currently working with
 */
class ShippingMethodFragment : BaseFragment(), DataObjectStatus.DataObjectStatusListener {

    /**
     * This getter has no backing field, so every read of order calls getCurrentBag again rather
     * than reusing an earlier result.
     */
    private val order: Order
        get() = TextUtils2.getCurrentBag(null)

    /**
     * Set only between onCreateView and onDestroyView, and the !! reads in onViewCreated depend on
     * that window.
     */
    private var binding: ShippingMethodFragmentBinding? = null
    /**
     * Created once in onViewCreated and kept when the view is recreated, because onDestroyView
     * clears only binding.
     */
    private var adapter: ModelAdapter? = null

    /**
     * Filled by runAction and handed to the adapter in onModelUpdated, and cleared at the start of
     * each rebuild so entries from earlier runs don't pile up.
     */
    private val holders = ArrayList<ModelHolder>()

    /**
     * {@inheritDoc}
     *
     * Build a list of model holders for shipping methods
     */
    override fun runAction(callback: Runnable) {
        holders.clear()

        val currentShippingMethod = order.selectedShippingMethod?.shippingMethod
        // With pending items the choice shrinks to the method already selected, or to nothing if
        // none is selected, and otherwise every method found for the order is offered.
        val methods = when {
            order.hasPendingItems() -> {
                val list = mutableListOf<OrderShippingMethod>()
                currentShippingMethod?.let {
                    list.add(currentShippingMethod)
                }
                list
            }
            else -> {
                order.findShippingMethods()
            }
        }
        // Card shapes follow list position: 3 methods give Top, Middle, Bottom; 2 give Top,
        // Bottom; 1 gives Single; 0 gives an empty list from mapIndexed, so no holders are made.
        val positions = when (val size = methods.size) {
            1 -> listOf(Single)
            else -> methods.mapIndexed { index, _ ->
                when (index) {
                    0 -> Top
                    size - 1 -> Bottom
                    else -> Middle
                }
            }
        }
        // positions always has the same length as methods, so both can be read with the same
        // index.
        holders.addAll(methods.indices.map {
            ShippingMethodModelHolder(method = methods[it], cardPosition = positions[it], listener = selectListener)
        })

        // The callback runs only once the holders are complete.
        callback.run()
    }

    /**
     * {@inheritDoc}
     *
     * Replace the contents of the shipping method recycler view
     * with updated model
     */
    override fun onModelUpdated(updated: Boolean) {
        adapter?.let {
            // Before onViewCreated has made the adapter this update is skipped, and the holders
            // wait for the next onModelUpdated.
            it.replaceItems(holders)
        }
        // The restriction banner appears only with pending items and the hazmat setting on, which
        // is the same case where runAction offers just the current method.
        if (order.hasPendingItems() && Config.instance.isHazmatEnabled) {
            showBanner(Banner.Style.NEUTRAL,
                Config.instance.hazmatOrderShippingRestrictionMessage)
        }
        hideEmptyState()
    }

    /**
     * {@inheritDoc}
     *
     * Refresh the fragment whenever changes in order status occur
     */
    override fun onStatusChanged(updatedObject: DataObjectStatus) {
        // Status changes on objects other than an Order are ignored.
        if (updatedObject.dataObject is Order) {
            refreshModel()
        }
    }

    /**
     * {@inheritDoc}
     *
     * Inflate the layout and view hierarchy for this fragment
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        binding = ShippingMethodFragmentBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        // Drops the view binding so the destroyed view is not held, while adapter survives for the
        // next view.
        binding = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        refreshModel()
    }

    override fun onStart() {
        super.onStart()

        showMessageResource(R.string.select_shipping_method_label)
        // Matched by removeListener in onStop, so status callbacks arrive only while the fragment
        // is started.
        DataObjectStatus.addListener(this)
    }

    override fun onStop() {
        super.onStop()
        DataObjectStatus.removeListener(this)
    }

    /**
     * {@inheritDoc}
     *
     * Initialize the recycler view with an adapter and initialize an empty
     * state view flipper
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        emptyStateFlipper = binding!!.emptyFlipper
        banner = binding!!.bannerView

        // The adapter and its single factory, for view type 0, are set up only the first time a
        // view is created.
        if (null == adapter) {
            adapter = ModelAdapter(context,
                HashMap<Int, ViewHolderFactory<ModelViewHolder<ModelHolder>>>())

            adapter!!.registerViewHolderFactory(
                ShippingMethodViewHolder.createFactory(0))
        }

        with (binding!!.shippingList) {
            layoutManager = LinearLayoutManager(activity)
            itemAnimator = DefaultItemAnimator()
            // The qualified this is needed because inside the with block a bare adapter would mean
            // the RecyclerView's own property.
            adapter = this@ShippingMethodFragment.adapter
        }
    }

    /**
     * {@inheritDoc}
     *
     * Return the simple class name
     */
    override fun getPageName(): String = TAG

    private val selectListener = object : ShippingMethodViewHolder.OnSelectListener {

        /**
         * {@inheritDoc}
         *
         * Given the method selected, update the order data object
         * with the new shipping details
         */
        override fun onMethodSelected(shippingMethod: OrderShippingMethod) {
            // The chosen method is stored on the order before the close route is handled, so the
            // order is already updated when the screen closes.
            order.setShippingMethod(shippingMethod, CallingContext(this@ShippingMethodFragment))
            val route = Route("/close", CallingContext(this@ShippingMethodFragment))
            Controller.getInstance().handleRoute(route)
        }
    }

    companion object {
        /**
         * Tag identifying this fragment
         */
        private val TAG = ShippingMethodFragment::class.java.simpleName
    }
}
