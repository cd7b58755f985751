/*
 * Renders a detail page for one product attribute record: a media area (a video poster, a pager of
 * still images, or a fallback style image) above a title, an icon and one or two bullet lists.
 * onViewCreated binds every view and then calls refreshModel. runAction resolves the product, sku,
 * color, attribute record and its video entry from the route into fields, and onModelUpdated reads
 * those fields to fill the bound views. When the route names no attribute record, the route's
 * legacy flags choose a layout built from the sku's style features, its care list and its fabric
 * content.
 */
package com.veldevan.shop.ui.fragment

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.veldevan.kernel.CollectionUtil
import com.veldevan.kernel.StringUtil
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.Product
import com.veldevan.shop.model.ProductColor
import com.veldevan.shop.model.ProductStyleColorFabricContent
import com.veldevan.shop.model.ProductWWMT
import com.veldevan.shop.model.ProductWWMTMedia
import com.veldevan.shop.model.Sku
import com.veldevan.shop.model.findByUid
import com.veldevan.shop.ui.activity.BaseActivity
import com.veldevan.shop.ui.view.ViewPagerIndicator
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.ImageUtil

/**
 * Screen for a single attribute of one product variant; every input arrives through the route's
 * uid fields.
 */
class WwmtAttributeFragment : BaseFragment() {
    /**
     * Model fields written by runAction and read by onModelUpdated; each stays null when the route
     * lacks the uid or the lookup finds nothing.
     */
    private var product: Product? = null
    private var sku: Sku? = null
    private var color: ProductColor? = null
    private var wwmt: ProductWWMT? = null
    private var wwmtMedia: ProductWWMTMedia? = null

    /**
     * View references bound in onViewCreated; they are nullable because each lookup may miss and
     * the view argument itself is nullable.
     */
    private var pagerLayout: View? = null
    private var viewPager: ViewPager? = null
    private var viewPagerIndicator: ViewPagerIndicator? = null
    private var singleImageLayout: View? = null
    private var mediaImage: ImageView? = null
    private var videoOverlay: View? = null
    private var placeholderView: View? = null
    private var iconImage: ImageView? = null
    private var titleView: TextView? = null
    private var careTitle: TextView? = null
    private var attributeBulletPoints: LinearLayout? = null
    private var fabricTitle: TextView? = null
    private var attributeBulletPointsSecond: LinearLayout? = null

    /**
     * Runs on every start, so the back button and the collapsed app bar are restored each time;
     * hosts that are not a BaseActivity are left alone.
     */
    override fun onStart() {
        super.onStart()
        if (activity is BaseActivity) {
            (activity as BaseActivity).setBackVisible(true)
        }
        if (activity is BaseActivity) {
            (activity as BaseActivity).collapseAppBar()
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Assigned before refreshModel so that the empty-state calls in onModelUpdated have the
        // flipper to act on.
        emptyStateFlipper = view?.findViewById(R.id.flipper_empty_state)

        pagerLayout = view?.findViewById(R.id.wwmt_image_pager_layout)
        viewPager = view?.findViewById(R.id.wwmt_view_pager)
        viewPagerIndicator = view?.findViewById(R.id.view_pager_indicator)
        singleImageLayout = view?.findViewById(R.id.single_image_layout)
        mediaImage = view?.findViewById(R.id.image_wwmt_media)
        videoOverlay = view?.findViewById(R.id.overlay_video)
        placeholderView = view?.findViewById(R.id.image_media_placeholder)
        iconImage = view?.findViewById(R.id.image_wwmt_icon)
        titleView = view?.findViewById(R.id.text_wwmt_title)
        careTitle = view?.findViewById(R.id.text_care_title)
        attributeBulletPoints = view?.findViewById(R.id.layout_bullet_points)
        fabricTitle = view?.findViewById(R.id.text_fabric_title)
        attributeBulletPointsSecond = view?.findViewById(R.id.layout_bullet_points_second)

        // Called last because onModelUpdated dereferences every view bound above.
        refreshModel()
    }

    /**
     * Inflates without attaching to the container; the fragment framework attaches the returned
     * view.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_wwmt_attribute, container, false)
    }

    /**
     * Each route field holds a uid, and each lookup runs only when that uid is present, so a
     * missing uid leaves the field null rather than failing.
     */
    override fun runAction(callback: Runnable) {
        val productUid = route?.product
        product = productUid?.let { Product().findByUid(it) }
        val skuUid = route?.sku
        sku = skuUid?.let { Sku(null).findByUid(it) }
        color = route?.productColor?.let { ProductColor(null).findByUid(it) }
        wwmt = route?.productWwmt?.let { ProductWWMT().findByUid(it) }

        // Keeps the first media entry matching this sku and product that is a video and has a
        // media string; null when none qualifies. This single entry later decides whether the
        // poster and video branch is used.
        wwmtMedia = wwmt?.run {
            findMedia(skuUid, productUid)?.firstOrNull {
                it.isMediaVideo == true && it.mediaString != null
            }
        }

        // The callback runs synchronously, only after all lookups have filled the fields.
        callback.run()
    }

    /**
     * Product, sku and color are each required. The first one missing shows the same not-found
     * error with a close route and returns, so nothing below runs. For example, a route with a
     * product but no sku stops here.
     */
    override fun onModelUpdated(success: Boolean) {
        val product = product ?: return showEmptyStateWithRoute(
                getString(R.string.sc_apologies_error_occurred),
                getString(R.string.sc_error_product_not_found),
                Route("/close", CallingContext(this))
        )
        val sku = sku ?: return showEmptyStateWithRoute(
                getString(R.string.sc_apologies_error_occurred),
                getString(R.string.sc_error_product_not_found),
                Route("/close", CallingContext(this))
        )
        val color = color ?: return showEmptyStateWithRoute(
                getString(R.string.sc_apologies_error_occurred),
                getString(R.string.sc_error_product_not_found),
                Route("/close", CallingContext(this))
        )

        hideEmptyState()
        // Inflater used for every bullet row added below.
        val inflater = LayoutInflater.from(activity)

        val product_Id = product.uid
        val sku_Id = sku.uid

        // Gathers still-image URLs: an entry counts only when isMediaVideo is exactly false (null
        // does not) and its URL is non-null. For example, [video, image "a", image with null URL]
        // yields ["a"].
        val imageUrls = mutableListOf<String>()
        wwmt?.findMedia(sku_Id, product_Id)?.forEach { media ->
            val url = media.mediaString
            if (media.isMediaVideo == false && url != null) {
                imageUrls.add(url)
            }
        }

        if (wwmt != null) {
            val posterUrl = wwmtMedia?.posterImageString
            // Repeats the video check runAction already made, so this is the media string of the
            // chosen video entry, or null.
            val videoUrl = 
                if (wwmtMedia != null && wwmtMedia?.isMediaVideo == true) wwmtMedia?.mediaString
                else null

            // Precedence: a video entry with a poster wins; otherwise the pager is used for one or
            // more still images (a single image also uses the pager); otherwise the style fallback
            // image is shown.
            when {
                wwmtMedia != null && posterUrl != null -> {
                    pagerLayout?.visibility = View.GONE
                    singleImageLayout?.visibility = View.VISIBLE
                    // The listener hides the placeholder once the poster is ready.
                    Glide.with(mediaImage!!).load(posterUrl).listener(ImageRequestListener()).into(mediaImage!!)

                    // Only a non-empty video URL adds the overlay and the click handler; without
                    // one the poster stays a static image.
                    if (!TextUtils.isEmpty(videoUrl)) {
                        videoOverlay?.visibility = View.VISIBLE
                        mediaImage?.setOnClickListener {
                            val route = Route("/video_player", CallingContext(mediaImage))
                            route.targetUrl = videoUrl
                            Controller.getInstance().handleRoute(route)
                        }
                        // With the route's autoplay flag, the player opens after a one-second
                        // delay posted to the current thread's looper, in addition to the tap
                        // handler.
                        if (route?.isAutoPlayVideo == true) {
                            Handler().postDelayed({ openVideoPlayer(videoUrl) }, 1000)
                        }
                    }
                }
                imageUrls.size > 0 -> {
                    pagerLayout?.visibility = View.VISIBLE
                    singleImageLayout?.visibility = View.GONE
                    // The adapter is set before the indicator is attached, so the indicator sees
                    // the final page count.
                    val viewPagerAdapter = ImagePagerAdapter(imageUrls)
                    viewPager?.adapter = viewPagerAdapter
                    viewPagerIndicator?.attachToPager(viewPager)
                    viewPagerAdapter.notifyDataSetChanged()
                }
                else -> showFallbackImage(sku, product, color)
            }

            titleView?.text = wwmt?.title

            // A non-positive id from ImageUtil means no resource, and the icon is then hidden.
            val icon = ImageUtil.getDrawableId(wwmt?.iconImageUrl)
            if (icon > 0) {
                iconImage?.setImageResource(icon)
                iconImage?.visibility = View.VISIBLE
            } else {
                iconImage?.visibility = View.GONE
            }

            // One bullet row per detail matching this sku and product, appended to the first list
            // in order.
            val detailList = wwmt?.findDetails(sku_Id, product_Id)
            detailList?.forEach { detail ->
                val bulletPoint = inflater.inflate(R.layout.wwmt_bullet_point, attributeBulletPoints, false)

                val bulletPointEntryText = bulletPoint.findViewById<TextView>(R.id.text_bullet_point_entry)
                bulletPointEntryText.text = detail.description
                attributeBulletPoints?.addView(bulletPoint)
            }
        } else {
            // With no attribute record, the fallback image is always shown, and the route then
            // selects the text layout.
            showFallbackImage(sku, product, color)
            when {
                // Only three keys are handled; any other value leaves the title and both lists
                // untouched, since the inner when has no else.
                route?.legacySelfCareAttribute != null -> {
                    when (route?.legacySelfCareAttribute) {
                        "self_care_key_benefits" -> {
                            titleView?.text = getString(R.string.attribute_self_care_key_benefits)

                            // Fabric content records are queried with the sku uid in the filter's
                            // mediaUrl field. When any are found, the fabric heading is shown and
                            // each record's details become a row in the second list.
                            val fccList = ProductStyleColorFabricContent().findAll<ProductStyleColorFabricContent>(DataObjectFilter().apply {
                                mediaUrl = sku_Id
                            })
                            if (fccList.isNotEmpty()) {
                                bindText(fabricTitle, getString(R.string.attribute_fabric))
                                for (fcc in fccList) {
                                    val bulletPoint = inflater.inflate(R.layout.wwmt_bullet_point, attributeBulletPointsSecond, false)
                                    val bulletPointEntryText = bulletPoint.findViewById<TextView>(R.id.text_bullet_point_entry)
                                    bulletPointEntryText.text = fcc.getDetails()
                                    attributeBulletPointsSecond?.addView(bulletPoint)
                                }
                            } else {
                                // Without fabric content, the style's fabric descriptions are
                                // listed, but here the fabric heading stays hidden, unlike in the
                                // default layout below.
                                val style = sku.getStyleForProduct(product)
                                style?.getFabrics()?.apply {
                                    for (fabric in this) {
                                         val bulletPoint = inflater.inflate(R.layout.wwmt_bullet_point, attributeBulletPointsSecond, false)
                                         val bulletPointEntryText = bulletPoint.findViewById<TextView>(R.id.text_bullet_point_entry)
                                         bulletPointEntryText.text = fabric.getDescriptionOrNull()
                                         attributeBulletPointsSecond?.addView(bulletPoint)
                                     }
                                }
                            }
                        }                
                        "self_care_how_to_use" -> {
                            titleView?.text = getString(R.string.attribute_self_care_how_to_use)

                            val style = sku.getStyleForProduct(product)
                            style?.features?.apply {
                                for (feature in this) {
                                     val bulletPoint = inflater.inflate(R.layout.wwmt_bullet_point, attributeBulletPoints, false)
                                     val bulletPointEntryText = bulletPoint.findViewById<TextView>(R.id.text_bullet_point_entry)
                                     // Builds "name: description", adding the separator only when
                                     // the capitalized name has no colon. For example, "Fit" and
                                     // "Slim" give "Fit: Slim", while "Fit:" gives "Fit:Slim".
                                     var bulletPointText = StringUtil.capitalize(feature.name)                                     
                                     if (bulletPointText != null && !bulletPointText.contains(":")) {
                                        bulletPointText += ": "
                                     }
                                     bulletPointText += feature.description
                                     bulletPointEntryText.text = bulletPointText
                                     attributeBulletPoints?.addView(bulletPoint)
                                 }
                            }
                        }
                        "self_care_ingredients" -> {
                            titleView?.text = getString(R.string.attribute_self_care_ingredients)

                            // Same care rows as the default layout, but without the care heading.
                            val products = sku.getCareList(product)
                            if (products.isNotEmpty()) {
                                for (productCare in products) {
                                    val bulletPoint = inflater.inflate(R.layout.wwmt_bullet_point, attributeBulletPoints, false)
                                    // A care entry whose iconImageUrl matches a key in
                                    // careIconResIds gets its bullet glyph hidden and the icon
                                    // drawn left of the text; unknown keys keep the plain bullet.
                                    var res_Id: Int? = careIconResIds.get(productCare.iconImageUrl)
                                    if (res_Id != null && res_Id > 0) {
                                        bulletPoint.findViewById<TextView>(R.id.text_bullet_point_bullet).visibility = View.GONE
                                        bulletPoint.findViewById<TextView>(R.id.text_bullet_point_entry).setCompoundDrawablesWithIntrinsicBounds(res_Id.toInt(), 0, 0, 0)
                                    }
                                    val bulletPointEntryText = bulletPoint.findViewById<TextView>(R.id.text_bullet_point_entry)
                                    bulletPointEntryText.text = productCare.description
                                    attributeBulletPoints?.addView(bulletPoint)
                                }
                            }
                        }
                    }
                }
                // Legacy features use the product_feature layout, with the capitalized name and
                // the description in separate title and body views.
                route?.isLegacyProductFeatures == true -> {
                    titleView?.text = getString(R.string.sc_product_features_legacy)
                    iconImage?.setImageResource(R.drawable.icon_product_features_large)

                    val style = sku.getStyleForProduct(product)
                    style?.features?.apply {
                        for (feature in this) {
                             val productFeatureView = inflater.inflate(R.layout.product_feature, attributeBulletPoints, false)
                             val bulletPointTitle = productFeatureView.findViewById<TextView>(R.id.product_feature_title)
                             bulletPointTitle.text = StringUtil.capitalize(feature.name)
                             val bulletPointText = productFeatureView.findViewById<TextView>(R.id.product_feature_body)
                             bulletPointText.text = feature.description
                             attributeBulletPoints?.addView(productFeatureView)
                         }
                    }
                }
                else -> {
                    // Default layout: care instructions under a care heading in the first list,
                    // then the fabric section in the second list.
                    titleView?.text = getString(R.string.sc_product_features)
                    iconImage?.setImageResource(R.drawable.icon_product_details_large)

                    val products = sku.getCareList(product)
                    if (products.isNotEmpty()) {
                        bindText(careTitle, getString(R.string.attribute_care))
                        for (productCare in products) {
                             val bulletPoint = inflater.inflate(R.layout.wwmt_bullet_point, attributeBulletPoints, false)
                             var res_Id: Int? = careIconResIds.get(productCare.iconImageUrl)
                             if (res_Id != null && res_Id > 0) {
                                bulletPoint.findViewById<TextView>(R.id.text_bullet_point_bullet).visibility = View.GONE
                                bulletPoint.findViewById<TextView>(R.id.text_bullet_point_entry).setCompoundDrawablesWithIntrinsicBounds(res_Id.toInt(), 0, 0, 0)
                             }
                             val bulletPointEntryText = bulletPoint.findViewById<TextView>(R.id.text_bullet_point_entry)
                             bulletPointEntryText.text = productCare.description
                             attributeBulletPoints?.addView(bulletPoint)
                         }
                    }

                    // Same fabric content query as the key-benefits case: rows from the records
                    // when any exist, else from the style's fabrics.
                    val fccList = ProductStyleColorFabricContent().findAll<ProductStyleColorFabricContent>(DataObjectFilter().apply {
                        mediaUrl = sku_Id
                    })
                    if (fccList.isNotEmpty()) {
                        bindText(fabricTitle, getString(R.string.attribute_fabric))
                        for (fcc in fccList) {
                            val bulletPoint = inflater.inflate(R.layout.wwmt_bullet_point, attributeBulletPointsSecond, false)
                            val bulletPointEntryText = bulletPoint.findViewById<TextView>(R.id.text_bullet_point_entry)
                            bulletPointEntryText.text = fcc.getDetails()
                            attributeBulletPointsSecond?.addView(bulletPoint)
                        }
                    } else {
                        val style = sku.getStyleForProduct(product)
                        style?.getFabrics()?.apply {
                            // The heading appears only when the fabric list is non-empty. Each
                            // fabric row is followed by its purposes in sentence case, so fabric A
                            // with purposes p1 and p2 yields rows A, p1, p2.
                            if (isNotEmpty()) bindText(fabricTitle, getString(R.string.attribute_fabric))
                            for (fabric in this) {
                                 val bulletPoint = inflater.inflate(R.layout.wwmt_bullet_point, attributeBulletPointsSecond, false)
                                 val bulletPointEntryText = bulletPoint.findViewById<TextView>(R.id.text_bullet_point_entry)
                                 bulletPointEntryText.text = fabric.getDescriptionOrNull()
                                 attributeBulletPointsSecond?.addView(bulletPoint)

                                 fabric.getPurposes().apply {
                                    for (purpose in this) {
                                         val bulletPoint = inflater.inflate(R.layout.wwmt_bullet_point, attributeBulletPointsSecond, false)
                                         val bulletPointEntryText = bulletPoint.findViewById<TextView>(R.id.text_bullet_point_entry)
                                         var bulletPointText = StringUtil.toSentenceCase(purpose)
                                         bulletPointEntryText.text = bulletPointText
                                         attributeBulletPointsSecond?.addView(bulletPoint)
                                     }
                                 }
                             }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returning false from both callbacks lets Glide go on with its normal handling of the target.
     * Only a successful load hides the placeholder; a failure leaves it visible.
     */
    inner class ImageRequestListener : RequestListener<Drawable> {
        override fun onResourceReady(drawable: Drawable, any: Any, target: Target<Drawable>, dataSource: DataSource, b: Boolean): Boolean {
            placeholderView?.visibility = View.GONE
            return false
        }

        override fun onLoadFailed(e: GlideException?, o: Any?, target: Target<Drawable>, b: Boolean): Boolean {
            return false
        }
    }

    /**
     * One page per URL; a null list counts as zero pages. The inflated page view is itself the key
     * object, so isViewFromObject compares the view to it and destroyItem removes it directly.
     */
    class ImagePagerAdapter(private val imageUrls: List<String>?) : PagerAdapter() {

        override fun getCount(): Int {
            return imageUrls?.size ?: 0
        }

        override fun isViewFromObject(view: View, any: Any): Boolean {
            return view == any
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val layoutInflater = LayoutInflater.from(container.context)
            val layout = layoutInflater.inflate(R.layout.wwmt_pager_item, container, false)
            val imageView = layout.findViewById<ImageView>(R.id.image_wwmt_view_pager)
            val imageUrl = imageUrls?.get(position)
            // Glide is bound to the container, so the load follows that view's lifecycle.
            Glide.with(container).load(imageUrl).into(imageView)
            container.addView(layout)
            return layout
        }

        override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
            container.removeView(any as View)
        }
    }

    /**
     * Sets text and visibility together: null or empty text hides the view, so a heading only
     * appears with content.
     */
    private fun bindText(textView: TextView?, text: String?) {
        textView?.text = text
        textView?.visibility = if (TextUtils.isEmpty(text)) View.GONE else View.VISIBLE
    }

    /**
     * Builds the same route the poster's click handler builds, for the delayed autoplay path.
     */
    private fun openVideoPlayer(videoUrl: String?) {
        val route = Route("/video_player", CallingContext(mediaImage))
        route.targetUrl = videoUrl
        Controller.getInstance().handleRoute(route)
    }

    /**
     * Chooses the single fallback image. When the sku has a style for the product that is not tier
     * 4, the style's image URL is used if non-empty; otherwise the product's images for the color
     * are used. A tier-4 style yields no URL, and the layout is hidden. With no style at all, the
     * run block uses the product images.
     */
    private fun showFallbackImage(sku: Sku, product: Product, color: ProductColor) {
        // Fall back on our default style image
                pagerLayout?.visibility = View.GONE
                singleImageLayout?.visibility = View.VISIBLE
                var defaultMediaUrl: String? = null
                sku.getStyleForProduct(product)?.apply {
                    if (!isTier4()) {
                        if (!TextUtils.isEmpty(this.getWwmtImageUrl())) {
                            defaultMediaUrl = this.getWwmtImageUrl()
                        }
                        if (defaultMediaUrl == null) {
                            // Prefers the second product image when there are several. For
                            // example, [a, b, c] gives b and [a] gives a; an empty list leaves
                            // whatever CollectionUtil.first returns.
                            val defaultImageUrls = product.collectImageUrls(color, false)
                            defaultMediaUrl = if (defaultImageUrls.size > 1) defaultImageUrls[1]
                                              else CollectionUtil.first(defaultImageUrls)
                        }
                    }
                } ?: run {
                    val defaultImageUrls = product.collectImageUrls(color, false)
                         defaultMediaUrl = if (defaultImageUrls.size > 1) defaultImageUrls[1]
                                           else CollectionUtil.first(defaultImageUrls)
                }

        // With no URL chosen, or no image view bound, the whole single-image area is hidden
        // instead of loading.
        if (defaultMediaUrl == null || mediaImage == null) {
            singleImageLayout?.visibility = View.GONE
        } else {
            Glide.with(mediaImage!!).load(defaultMediaUrl)
                 .listener(ImageRequestListener())
                 .into(mediaImage!!)
        }
    }

    /**
     * The page name is the attributeFragmentTag constant, whatever attribute is shown.
     */
    override fun getPageName(): String {
        return attributeFragmentTag
    }

    /**
     * Maps care iconImageUrl values to drawables for the care rows above; keys must match exactly,
     * and any value not among these sixteen keeps the plain bullet glyph.
     */
    private val careIconResIds: Map<String, Int> = mapOf(
        "icon-do-not-bleach" to R.drawable.icon_do_not_bleach,
        "icon-do-not-iron" to R.drawable.icon_do_not_iron,
        "icon-do-not-tumble-dry" to R.drawable.icon_do_not_tumble_dry,
        "icon-do-not-use-fabric-softners" to R.drawable.icon_do_not_use_fabric_softners,
        "icon-do-not-wash" to R.drawable.icon_do_not_wash,
        "icon-dry-clean-mild-cycle" to R.drawable.icon_dry_clean_mild_cycle,
        "icon-dry-clean-only" to R.drawable.icon_dry_clean_only,
        "icon-dry-flat" to R.drawable.icon_dry_flat,
        "icon-gentle-cycle-30-degree-wash" to R.drawable.icon_gentle_cycle_30_degree_wash,
        "icon-gentle-cycle-tumble-dry-low" to R.drawable.icon_gentle_cycle_tumble_dry_low,
        "icon-hand-watch" to R.drawable.icon_hand_wash,
        "icon-iron-low" to R.drawable.icon_iron_low,
        "icon-line-dry-hang-to-dry" to R.drawable.icon_line_dry_hang_to_dry,
        "icon-permanent-press-cycle-30-degrees-machine_wash" to R.drawable.icon_permanent_press_cycle_30_degrees_machine_wash,
        "icon-permanent-press-cycle-tumble-dry-low" to R.drawable.icon_permanent_press_cycle_tumble_dry_low,
        "icon-wash-cold" to R.drawable.icon_wash_cold
    )
}
