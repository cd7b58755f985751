/*
 * onCreate finds the product from the route. onViewCreated then wires the views and the two image
 * adapters before bindProduct fills in colours, sizes, inseams and attribute rows. Every choice of
 * colour, size or inseam ends in updateSku, which looks up the matching sku and refreshes the
 * price and availability. The add-to-bag and navigation buttons read that sku and the selected
 * colour when tapped. Choosing an inseam of another product swaps the whole product and binds it
 * again. The pager adapters and their nested helpers reach back into this fragment's views,
 * animation duration and resize flag, so they only work after onViewCreated.
 */
package com.veldevan.shop.ui.fragment

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import app.gateway.TextUtils2
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.DataObjectSort
import com.veldevan.shop.model.Product
import com.veldevan.shop.model.ProductColor
import com.veldevan.shop.model.ProductInseam
import com.veldevan.shop.model.ProductSize
import com.veldevan.shop.model.ProductSku
import com.veldevan.shop.model.ProductWWMT
import com.veldevan.shop.model.Sku
import com.veldevan.shop.model.findByUid
import com.veldevan.shop.service.ImageService
import com.veldevan.shop.service.SelectedStoreService
import com.veldevan.shop.ui.view.ColorSwatchView
import com.veldevan.shop.ui.view.InseamPickerView
import com.veldevan.shop.ui.view.PdpShipOrPickupView
import com.veldevan.shop.ui.view.ProductAvailabilityView
import com.veldevan.shop.ui.view.SizePickerView
import com.veldevan.shop.ui.view.TouchImageView
import com.veldevan.shop.ui.view.ViewPagerIndicator
import com.veldevan.shop.ui.view.ZoomViewPager
import com.veldevan.shop.util.CallingContext

/**
 * Product detail (/product): images of the chosen colour, colours, sizes and inseams, the price,
 * ship or pick up with the store availability, and the ways on to reviews, product attributes,
 * instalments, find in store and the bag. The route names the product by uid; gift-card products
 * are sent to AddPhysicalGiftCardFragment by ProductRouteFactory before this fragment is made.
 */
class ProductFragment : BaseFragment() {

    companion object {
        /**
         * Also the page name that getPageName reports.
         */
        val TAG: String = TextUtils2.getKotlinClassName(ProductFragment::class.java)

        /**
         * Pager images are loaded at the default image width, in the pager's 2:3 portrait ratio.
         */
        fun preloadedProductImageSize(): Size =
            Size(ImageService.defaultWidth, ImageService.defaultWidth * 3 / 2)

        /**
         * Colour swatches are small squares of a third of the default width.
         */
        fun preloadedColorImageSize(): Size =
            Size(ImageService.defaultWidth / 3, ImageService.defaultWidth / 3)
    }

    /**
     * Set from the route's uid in onCreate and replaced when an inseam of another product is
     * chosen. It is null when the route names no product or the uid is not found, and bindProduct
     * then shows an empty state.
     */
    var product: Product? = null
        private set
    private var selectedColor: ProductColor? = null
    private var selectedSize: ProductSize? = null
    private var selectedInseam: ProductInseam? = null
    /**
     * Non-null only once colour, size and, for inseam products, inseam are all chosen and a
     * matching ProductSku row exists.
     */
    private var selectedSku: Sku? = null

    /**
     * Bound in onViewCreated. The adapters and listeners read these fields directly, so touching
     * them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var imagePager: ZoomViewPager
    lateinit var imageContainer: View
    lateinit var imageIndicator: ViewPagerIndicator
    lateinit var zoomOverlay: View
    lateinit var zoomPager: ZoomViewPager
    lateinit var shipOrPickupView: PdpShipOrPickupView
    private lateinit var availabilityView: ProductAvailabilityView
    private lateinit var nameView: TextView
    private lateinit var priceView: TextView
    private lateinit var colourNameView: TextView
    private lateinit var colourContainer: LinearLayout
    private lateinit var sizeContainer: LinearLayout
    private lateinit var inseamContainer: LinearLayout
    private lateinit var wwmtContainer: LinearLayout

    lateinit var imagesAdapter: ImagesPagerAdapter
    lateinit var zoomAdapter: TouchImageAdapter

    /**
     * Height the pager was last sized to from a loaded image; 0 before the first image.
     */
    var savedPagerHeight = 0

    /**
     * Set when an image failed and the container fell back to its fixed height.
     */
    var pagerResizePending = false
    /**
     * The platform's medium animation time, set in onCreate and used for every fade on this
     * screen.
     */
    var animDuration = 0
    /**
     * The running zoom fade-in. It is cancelled before a new show or a hide, so two fades never
     * run on the overlay at once.
     */
    var currentAnimator: Animator? = null

    override fun getPageName(): String = TAG

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        animDuration = resources.getInteger(android.R.integer.config_mediumAnimTime)
        // A route without a product uid leaves product null.
        product = route?.product?.let { Product(null).findByUid(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.product_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        imagePager = view.findViewById(R.id.product_image_pager)
        imageContainer = view.findViewById(R.id.product_image_container)
        imageIndicator = view.findViewById(R.id.product_image_indicator)
        zoomOverlay = view.findViewById(R.id.product_zoom_overlay)
        zoomPager = view.findViewById(R.id.product_zoom_pager)
        shipOrPickupView = view.findViewById(R.id.product_ship_or_pickup)
        availabilityView = view.findViewById(R.id.product_availability)
        nameView = view.findViewById(R.id.product_name)
        priceView = view.findViewById(R.id.product_price)
        colourNameView = view.findViewById(R.id.product_colour_name)
        colourContainer = view.findViewById(R.id.product_colours)
        sizeContainer = view.findViewById(R.id.product_sizes)
        inseamContainer = view.findViewById(R.id.product_inseams)
        wwmtContainer = view.findViewById(R.id.product_wwmt)

        // The adapters are set before bindProduct runs below, because selecting the first colour
        // hands them their image lists.
        imagesAdapter = ImagesPagerAdapter(this)
        zoomAdapter = TouchImageAdapter(this)
        imagePager.adapter = imagesAdapter
        imageIndicator.attachToPager(imagePager)
        zoomPager.adapter = zoomAdapter
        zoomPager.addOnPageChangeListener(ImagesPageChangeListener(imagesAdapter))
        // A tap on the overlay closes the zoom at once, without a fade.
        zoomOverlay.setOnClickListener { hideZoom() }

        shipOrPickupView.tabListener = object : PdpShipOrPickupView.TabListener {
            override fun onTabChanged() {
                // Keeps the availability view on the same tab as the ship-or-pickup switch.
                availabilityView.setPickupTabSelected(shipOrPickupView.isPickupSelected())
            }
        }

        view.findViewById<View>(R.id.product_add_to_bag).setOnClickListener { addToBag() }
        view.findViewById<View>(R.id.product_view_bag).setOnClickListener(ShoppingBagClickListener(this))
        view.findViewById<View>(R.id.product_find_in_store).setOnClickListener { openWithSku("/store_inventory") }
        view.findViewById<View>(R.id.product_reviews).setOnClickListener { openWithProduct("/product_reviews") }
        view.findViewById<View>(R.id.product_details).setOnClickListener { openWithSku("/wwmt_detail") }
        view.findViewById<View>(R.id.product_installments).setOnClickListener { openWithProduct("/installment_pay") }

        // Runs last because it needs every view and both adapters above.
        bindProduct()
    }

    private fun bindProduct() {
        val product = product
        // No product: the empty state offers a route that closes this screen, and nothing else is
        // bound.
        if (product == null) {
            showEmptyStateWithRoute(
                getString(R.string.sc_apologies_error_occurred),
                getString(R.string.sc_error_product_not_found),
                Route("/close", CallingContext(this))
            )
            return
        }
        nameView.text = product.getName()
        priceView.text = product.getFormattedPrice()
        showTitle(product.getName())

        val colors = product.getColors()
        // Each container is emptied first because bindProduct runs again after an inseam switch;
        // otherwise the old product's views would stay.
        colourContainer.removeAllViews()
        // context!! throws if the fragment is no longer attached.
        val inflater = LayoutInflater.from(context!!)
        colors.forEach { color ->
            val swatch = inflater.inflate(R.layout.colour_swatch, colourContainer, false) as ColorSwatchView
            swatch.setColor(color)
            swatch.setOnClickListener { selectColor(color) }
            colourContainer.addView(swatch)
        }

        sizeContainer.removeAllViews()
        product.getSizes().forEach { size ->
            val picker = SizePickerView(context!!)
            // A size without a name shows empty text.
            picker.setText(size.getName() ?: "", size)
            picker.setOnClickListener { selectSize(size) }
            sizeContainer.addView(picker)
        }

        inseamContainer.removeAllViews()
        if (product.isInseam()) {
            product.getInseams().forEach { inseam ->
                val picker = InseamPickerView(context!!)
                picker.setText(inseam.getName() ?: "", inseam)
                picker.setOnClickListener { selectInseam(inseam) }
                inseamContainer.addView(picker)
            }
        }
        // Hidden for products without inseams, and for inseam products that list none.
        inseamContainer.visibility = if (inseamContainer.childCount > 0) View.VISIBLE else View.GONE

        // The product's WWMT attributes, each opening its page.
        wwmtContainer.removeAllViews()
        val wwmtFilter = DataObjectFilter()
        // The product uid is carried in the filter's regionCode field, and rows come back in
        // ascending display order.
        wwmtFilter.regionCode = product.uid
        val wwmtSort = DataObjectSort(DataObjectSort.SortName.DisplayOrder, DataObjectSort.SortDirection.ASCENDING)
        ProductWWMT(product).queryList<ProductWWMT>(wwmtFilter, wwmtSort).forEach { wwmt ->
            val row = inflater.inflate(R.layout.product_wwmt_row, wwmtContainer, false) as TextView
            row.text = wwmt.title
            // Each row opens the attribute page with its own uid, along with the current sku and
            // colour.
            row.setOnClickListener { openWithSku("/wwmt_detail", wwmt.uid) }
            wwmtContainer.addView(row)
        }

        // The first colour is preselected, which also loads the images and recomputes the sku.
        // With no colours, the colour is null, the colour name is empty and there are no images.
        selectColor(colors.firstOrNull())
    }

    private fun selectColor(color: ProductColor?) {
        selectedColor = color
        // The display name comes first, then the plain name; both are null when no colour is
        // chosen.
        colourNameView.text = color?.getDisplayName() ?: color?.getName()
        for (i in 0 until colourContainer.childCount) {
            val swatch = colourContainer.getChildAt(i) as ColorSwatchView
            // The swatch whose colour, matched through matchColor with the current product, equals
            // the new colour is marked selected, and the others are cleared.
            swatch.isSelected = swatch.matchColor(product) == color
        }
        // A null colour or product gives both adapters empty lists.
        imagesAdapter.setImageUrls(product?.getImageUrls(color) ?: emptyList())
        zoomAdapter.setImageUrls(product?.collectImageUrls(color, true) ?: emptyList())
        updateSku()
    }

    private fun selectSize(size: ProductSize) {
        selectedSize = size
        for (i in 0 until sizeContainer.childCount) {
            val picker = sizeContainer.getChildAt(i) as SizePickerView
            picker.isSelected = picker.size == size
        }
        updateSku()
    }

    private fun selectInseam(inseam: ProductInseam) {
        if (inseam.getInseamProductUid() != product?.uid) {
            // The other length is another product: the screen shows it, with its own inseam chosen.
            product = Product(null).findByUid(inseam.getInseamProductUid())
            // Sizes belong to the old product, so that choice is dropped.
            selectedSize = null
            bindProduct()
            // Trace: on product A, choosing B's inseam loads B, clears the size chosen on A and
            // binds B with its first colour. It then finds B's own inseam and calls this method
            // again, which now takes the branch below because the uids match. If B is not found,
            // product is null, the empty state shows, and the chain stops at null.
            product?.getInseams()?.firstOrNull { it.getInseamProductUid() == product?.uid }?.let { selectInseam(it) }
            return
        }
        selectedInseam = inseam
        for (i in 0 until inseamContainer.childCount) {
            val picker = inseamContainer.getChildAt(i) as InseamPickerView
            picker.isSelected = picker.inseam == inseam
        }
        updateSku()
    }

    /**
     * The sku is the product's one with the chosen colour and size (and inseam, for products that
     * have inseams); none until all of them are chosen.
     */
    private fun updateSku() {
        val product = product ?: return
        val color = selectedColor
        val size = selectedSize
        // Example: with a colour and a size chosen on a product without inseams, the filter holds
        // the product uid, the colour uid in imageKey and the size uid in memberId. The first
        // ProductSku match supplies the sku, and no match leaves it null.
        selectedSku = if (color == null || size == null || (product.isInseam() && selectedInseam == null)) {
            null
        } else {
            val filter = DataObjectFilter()
            filter.regionCode = product.uid
            filter.imageKey = color.uid
            filter.memberId = size.uid
            // The inseam uid is carried in jobStatus, and only for inseam products.
            if (product.isInseam()) filter.jobStatus = selectedInseam?.uid
            ProductSku(product).findAll<ProductSku>(filter).firstOrNull()?.getSku()
        }
        val sku = selectedSku
        // A sku with an effective price shows that price; otherwise, including when there is no
        // sku, the product's price is shown again.
        sku?.getEffectivePrice()?.let { priceView.text = it.toFormattedString() } ?: run {
            priceView.text = product.getFormattedPrice()
        }
        availabilityView.setSku(sku)
        availabilityView.setupStyle()
        // With no sku, the view is told the item ships online and has no store inventory.
        shipOrPickupView.updateAvailability(
            sku?.isAvailableOnline() ?: true,
            sku?.hasBopisInventory() ?: false,
            false,
            SelectedStoreService.getInstance().bopisStore
        )
    }

    private fun addToBag() {
        val product = product ?: return
        val sku = selectedSku
        // Without a sku nothing is added, and a message is shown instead.
        if (sku == null) {
            showMessage(getString(R.string.pick_up_from_store_missing_sku_status_message))
            return
        }
        val pickup = shipOrPickupView.isPickupSelected()
        if (pickup && SelectedStoreService.getInstance().bopisStore == null) {
            // Picking up needs a store: the dialog brings the ship-or-pickup choice back.
            AlertDialog.Builder(context!!)
                .setMessage(R.string.pick_up_from_store_no_store_status_message)
                .setPositiveButton(android.R.string.ok, ShipOrPickupDialogClickListener(this))
                .show()
            return
        }
        // Pickup and shipping add through different routes, and only pickup carries the store uid.
        val route = Route(if (pickup) "/add_to_bopis_bag" else "/add_to_bag", CallingContext(this))
        route.product = product.uid
        route.sku = sku.uid
        if (pickup) route.store = SelectedStoreService.getInstance().bopisStore?.uid
        Controller.getInstance().handleRoute(route)
        // Shown right after handleRoute returns; cancel only closes the dialog.
        AlertDialog.Builder(context!!)
            .setMessage(if (pickup) R.string.store_inventory_added_to_bag else R.string.product_added_to_bag)
            .setPositiveButton(R.string.browse_menu_bag, ShoppingBagDialogClickListener(this))
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun openWithProduct(path: String) {
        val product = product ?: return
        val route = Route(path, CallingContext(this))
        route.product = product.uid
        // Opened as a modal, carrying only the product uid.
        route.enableModal()
        Controller.getInstance().handleRoute(route)
    }

    private fun openWithSku(path: String, productWwmt: String? = null) {
        val product = product ?: return
        val route = Route(path, CallingContext(this))
        route.product = product.uid
        // Sku and colour are null while they are not yet chosen; productWwmt is set only by the
        // attribute rows.
        route.sku = selectedSku?.uid
        route.productColor = selectedColor?.uid
        route.productWwmt = productWwmt
        route.enableModal()
        Controller.getInstance().handleRoute(route)
    }

    /**
     * Callers outside BaseFragment (the Google Pay completion) close the progress dialog too.
     */
    public override fun dismissProgressDialog() {
        super.dismissProgressDialog()
    }

    /**
     * Fades the page indicator in or out.
     */
    fun animateIndicator(show: Boolean) {
        // Made visible first so that a fade-in from a hidden indicator shows; a fade-out leaves
        // the indicator visible at alpha 0.
        imageIndicator.visibility = View.VISIBLE
        imageIndicator.animate()
            .alpha(if (show) 1f else 0f)
            .setDuration(animDuration.toLong())
            .start()
    }

    private fun showZoom(position: Int) {
        // Cancelling first keeps a half-finished fade from overriding this one.
        currentAnimator?.cancel()
        // Alpha is set to zero before the overlay becomes visible, so it never flashes at full
        // opacity.
        zoomOverlay.alpha = 0f
        zoomOverlay.visibility = View.VISIBLE
        // The zoom pager jumps to the tapped page before the fade starts.
        zoomPager.currentItem = position
        val animator = ObjectAnimator.ofFloat(zoomOverlay, View.ALPHA, 0f, 1f)
        animator.duration = animDuration.toLong()
        animator.addListener(ImagesAnimationListener(imagesAdapter))
        currentAnimator = animator
        animator.start()
    }

    private fun hideZoom() {
        currentAnimator?.cancel()
        // Hides at once, with no fade-out; the zoom pager keeps its pages.
        zoomOverlay.visibility = View.GONE
    }

    /**
     * Holds one pager page's image.
     */
    class ViewHolder(val imageView: ImageView)

    /**
     * Pages of the chosen colour's images. A loaded image sizes the pager to its ratio
     * (ImageLoadListener); a tap opens the zoom overlay on the same image.
     */
    class ImagesPagerAdapter(val fragment: ProductFragment) : PagerAdapter() {
        private var urls: List<String> = emptyList()

        fun setImageUrls(urls: List<String>) {
            this.urls = urls
            // Because getItemPosition returns POSITION_NONE, this rebuilds every page, so no page
            // of the old colour survives.
            notifyDataSetChanged()
            // A new colour always starts on its first image.
            fragment.imagePager.currentItem = 0
            if (fragment.pagerResizePending) {
                fragment.pagerResizePending = false
                // Posted to the pager's queue, so the resize runs after this call returns. The
                // flag is cleared first, so one failure leads to one resize.
                fragment.imagePager.post(PagerResizeRunnable(fragment))
            }
        }

        /**
         * Called once the zoom overlay has faded in: the zoom pager shows the page the image
         * pager shows.
         */
        fun setupZoomPager() {
            // Jumps straight to the page without a smooth scroll, so the overlay shows the image
            // the pager showed.
            fragment.zoomPager.setCurrentItem(fragment.imagePager.currentItem, false)
        }

        override fun getCount(): Int = urls.size

        override fun isViewFromObject(view: View, item: Any): Boolean = view === item

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = LayoutInflater.from(container.context).inflate(R.layout.product_pager_item, container, false)
            val holder = ViewHolder(view.findViewById(R.id.product_pager_image))
            Glide.with(container.context)
                .load(urls[position])
                .listener(ImageLoadListener(this, holder))
                .into(holder.imageView)
            // The page keeps its position, so the zoom opens on the same image.
            view.setOnClickListener { fragment.showZoom(position) }
            container.addView(view)
            // The page view itself is the key object, which isViewFromObject compares by identity.
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            container.removeView(item as View)
        }

        override fun getItemPosition(item: Any): Int = POSITION_NONE
    }

    /**
     * Pages of the zoom overlay: full-size images in TouchImageViews.
     */
    class TouchImageAdapter(val fragment: ProductFragment) : PagerAdapter() {
        private var urls: List<String> = emptyList()
        /**
         * Live zoom views by position, so findZoomView returns null for pages not yet created or
         * already destroyed.
         */
        private val zoomViews = HashMap<Int, TouchImageView>()

        fun setImageUrls(urls: List<String>) {
            this.urls = urls
            // Unlike the image pager, this keeps the current page; showZoom sets it when the
            // overlay opens.
            notifyDataSetChanged()
        }

        fun getImageCount(): Int = urls.size

        fun findZoomView(position: Int): TouchImageView? = zoomViews[position]

        override fun getCount(): Int = urls.size

        override fun isViewFromObject(view: View, item: Any): Boolean = view === item

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = LayoutInflater.from(container.context).inflate(R.layout.zoomed_pager_item, container, false)
            val imageView: TouchImageView = view.findViewById(R.id.zoomed_pager_image)
            // Recorded before loading, so the view can be found while its image is still loading.
            zoomViews[position] = imageView
            Glide.with(container.context).load(urls[position]).into(LowResSimpleTarget(this, imageView))
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            zoomViews.remove(position)
            container.removeView(item as View)
        }

        override fun getItemPosition(item: Any): Int = POSITION_NONE

        /**
         * Shows the loaded image; on failure the overlay flashes and announces it
         * (ZoomOverlayAnimationListener).
         */
        class LowResSimpleTarget(val adapter: TouchImageAdapter, private val imageView: TouchImageView) :
            CustomTarget<Drawable>() {

            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                imageView.setImageDrawable(resource)
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                val overlay = adapter.fragment.zoomOverlay
                // A failed image dims the whole overlay from full to half opacity over the
                // screen's animation duration.
                val animator = ObjectAnimator.ofFloat(overlay, View.ALPHA, 1f, 0.5f)
                animator.duration = adapter.fragment.animDuration.toLong()
                animator.addListener(ZoomOverlayAnimationListener(this))
                animator.start()
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                // Glide calls this when it takes the image back; showing the placeholder keeps the
                // view from drawing an image that Glide may reuse.
                imageView.setImageDrawable(placeholder)
            }
        }
    }
}
