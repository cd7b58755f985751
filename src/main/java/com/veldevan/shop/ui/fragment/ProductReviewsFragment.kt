/*
 * Shows a product's average rating, its review count and a paged list of its reviews, and fetches
 * more pages as the list is scrolled to its end. The product is looked up from the route's uid,
 * and loadReviews queues a ProductReviewsAction. onReviewsLoaded reads the feed back from the
 * product, hands its reviews to the inner adapter and refreshes the empty state. The loadingMore
 * flag, together with the feed's loaded size compared with its total count, decides whether
 * another request goes out. A network reconnect while the list is empty triggers a reload, and
 * every path checks whether the view binding still exists before touching views.
 */
package com.veldevan.shop.ui.fragment

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veldevan.kernel.AppError
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.RouterService
import com.veldevan.shop.databinding.ProductReviewsFragmentBinding
import com.veldevan.shop.model.Product
import com.veldevan.shop.model.ProductReview
import com.veldevan.shop.model.ProductReviewsFeed
import com.veldevan.shop.model.findByUid
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.NetworkStatus
import com.veldevan.shop.network.atgapi.action.ProductReviewsAction
import com.veldevan.shop.ui.view.ProductReviewView
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.hide
import com.veldevan.shop.util.show
import java.util.ArrayList
import java.util.Locale

/**
 * Fragment that shows product reviews.
 */
class ProductReviewsFragment : BaseFragment(), NetworkStatus.Listener {

    private var _binding: ProductReviewsFragmentBinding? = null
    /**
     * Non-null accessor that is valid only between onCreateView and onDestroyView; reading it
     * outside that window throws.
     */
    private val binding get() = _binding!!

    private lateinit var mProductReviewsAdapter: ProductReviewsAdapter
    private var reviewsFeed: ProductReviewsFeed? = null
    private var product: Product? = null
    /**
     * Guards against overlapping requests. It is set before a request is queued and cleared once
     * the result arrives, also when the view is already gone.
     */
    private var loadingMore: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = ProductReviewsFragmentBinding.inflate(inflater, container, false)
        // Hands the flipper to the base class field, which onDestroyView clears again together
        // with the binding.
        emptyStateFlipper = binding.emptyFlipper
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // A null binding is how loadReviews and onReviewsLoaded tell that the view is gone, so
        // this must be cleared here.
        _binding = null
        emptyStateFlipper = null
    }

    override fun onStart() {
        super.onStart()

        // The listener is registered only while the fragment is started, so onNetworkStatusChanged
        // fires only between onStart and onStop.
        NetworkStatus.addListener(this)

        product?.let {
            showMessage(it.getName())
        }
    }

    override fun onStop() {
        super.onStop()

        NetworkStatus.removeListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the header block below, which reads product to fill the rating and
        // count.
        loadProductFromRoute()

        binding.reviewsList.apply {
            mProductReviewsAdapter = ProductReviewsAdapter()

            val divider = DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)

            val outValue = TypedValue()
            activity.theme.resolveAttribute(android.R.attr.dividerHorizontal, outValue, true)
            // Uses the theme's dividerHorizontal drawable between review rows instead of the
            // decoration's default.
            divider.setDrawable(this@ProductReviewsFragment.resources.getDrawable(outValue.resourceId, null))
            addItemDecoration(divider)

            val linearLayoutManager = LinearLayoutManager(activity)
            layoutManager = linearLayoutManager
            adapter = mProductReviewsAdapter

            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Skips while a request is in flight, so each scroll event does not queue
                    // another page.
                    if (loadingMore) return

                    val childCount = linearLayoutManager.childCount
                    val totalRows = linearLayoutManager.itemCount
                    val scrolledRows = linearLayoutManager.findFirstVisibleItemPosition()
                    // Fires once the last item is on screen: with first visible 7, 5 children and
                    // 12 items, 7 + 5 >= 12, so a page is requested; loadReviews still declines if
                    // the feed is already complete.
                    if (scrolledRows + childCount >= totalRows) {
                        loadReviews()
                    }
                }
            })
        }

        binding.apply {
            val lRatingBar = this.reviewsRatingBar
            val lSummaryText = this.reviewsRatingText

            this@ProductReviewsFragment.product?.let { product ->
                lRatingBar.rating = (product.getReviewAverageRating() ?: 0.0).toFloat()
                lSummaryText.text = String.format(
                    Locale.getDefault(),
                    getString(R.string.reviews_total_count),
                    product.getReviewCount()
                )

                // Requests the first page; later pages come from the scroll listener.
                loadReviews()
            } ?: run {
                // Without a product no request is made; the error state's button dispatches the
                // "/close" route.
                showEmptyState(
                    getString(R.string.error_generic_title),
                    getString(R.string.button_retry)
                ) {
                    onCloseClicked(it)
                }
            }
        }
    }

    override fun getPageName(): String = TAG

    private fun loadProductFromRoute() {
        // Leaves product unchanged when there is no route or the route carries no product uid.
        route?.let {
            it.product?.let { productUid ->
                product = Product(null).findByUid(productUid)
            }
        }
    }

    private fun onCloseClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        val payload = Route("/close", CallingContext(this))
        RouterService.instance.dispatchRoute(payload)
    }

    private fun loadReviews() {
        // Guard for calls from the scroll or network listener that arrive after the view is
        // destroyed.
        if (_binding == null) return

        // Offline, no request is queued; the empty state shows the error text instead.
        if (!NetworkStatus.isNetworkAvailable()) {
            // no network
            updateEmptyState()
            return
        }

        var product = product
        // When the held product has no context, it is looked up again from the route, and the feed
        // it already holds is carried onto the new instance so loaded pages are kept.
        if (product != null && product.context == null) {
            loadProductFromRoute()

            val reviewsFeed = product.getReviewsFeed()
            if (reviewsFeed != null) {
                this.product?.updateReviewsFeed(reviewsFeed, CallingContext(this))
            }
            product = this.product
        }

        val reviewsFeed = reviewsFeed
        // Requests only when idle, when a product is known and when the feed is absent or
        // incomplete; with 20 of 20 reviews loaded, paging stops.
        if (!loadingMore && product != null && (reviewsFeed == null || reviewsFeed.getReviews().size != reviewsFeed.getTotalCount())) {
            // The blocking progress dialog is shown only for the first page; later pages use the
            // footer.
            if (mProductReviewsAdapter.itemCount == 0) {
                showProgressDialog(0, true)
            }

            loadingMore = true
            // The callback passes the captured product, so the result is read from the same
            // instance the request was made for.
            ProductReviewsAction(
                product,
                CallingContext(this),
                { action: AuthAction, success: Boolean, error: AppError? ->
                    onReviewsLoaded(
                        product,
                        action,
                        success,
                        error
                    )
                }
            ).requeue()
            binding.loadingMoreFooter.show()
        }
    }

    private fun onReviewsLoaded(
        product: Product?,
        @Suppress("UNUSED_PARAMETER") action: AuthAction?,
        @Suppress("UNUSED_PARAMETER") success: Boolean,
        @Suppress("UNUSED_PARAMETER") error: AppError?
    ) {
        // With the view gone, the dialog and flag are still cleared so that a later view can load
        // again.
        if (_binding == null) {
            dismissProgressDialog()
            loadingMore = false
            return
        }

        dismissProgressDialog()

        // The result is read from the product's feed rather than from the callback arguments;
        // success and error are not consulted.
        reviewsFeed = product!!.getReviewsFeed()
        binding.loadingMoreFooter.hide()
        updateEmptyState()

        reviewsFeed?.let {
            // The feed's review list replaces the adapter's list as a whole, not as an appended
            // page.
            mProductReviewsAdapter.setReviews(it.getReviews())
        }

        loadingMore = false
    }

    private fun updateEmptyState() {
        // The empty state is hidden only when the feed has at least one review; a null feed counts
        // as empty.
        if (reviewsFeed?.let { f -> f.getReviews().isNotEmpty() } == true) {
            hideEmptyState()
        } else {
            // With network available, the text says reviews are not available; offline, it shows
            // the error text.
            val reason = if (NetworkStatus.isNetworkAvailable()) {
                getString(R.string.product_reviews_not_available)
            } else {
                getString(R.string.product_reviews_error)
            }

            showEmptyState(
                reason,
                null,
                null
            )
        }
    }

    override fun onNetworkStatusChanged(networkStatus: NetworkStatus) {
        // Reloads only if nothing is displayed yet, so a reconnect after a page has loaded does
        // not request again.
        if (networkStatus.isConnected) {
            // we've reconnected to network, so reload the feed, if needed
            if (mProductReviewsAdapter.itemCount == 0) {
                loadReviews()
            }
        }
    }

    /**
     * Keeps a reference to the list passed in and redraws every row on each update.
     */
    private inner class ProductReviewsAdapter : RecyclerView.Adapter<ProductReviewsAdapter.ViewHolder>() {
        private var reviews: List<ProductReview> = ArrayList()

        fun setReviews(productReviews: List<ProductReview>) {
            reviews = productReviews

            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.product_review_item, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return reviews.size
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            val review = reviews[position]

            // Relies on the root of product_review_item being a ProductReviewView; any other root
            // throws on the cast.
            val productReviewView = viewHolder.itemView as ProductReviewView
            productReviewView.setReview(review)
        }

        inner class ViewHolder constructor(itemView: View?) : RecyclerView.ViewHolder(itemView!!)
    }

    companion object {
        private val TAG = ProductReviewsFragment::class.java.simpleName
    }
}
