/*
 * Extension helpers for views. They cover Glide image loading and clearing, visibility shortcuts,
 * placeholder drawables for list items, bold clickable spans, and per-vendor installment limits,
 * names and flags read from the shared Config. loadImage starts a Glide request bound to the view,
 * and clearImage cancels that request and empties the view.
 */
package com.veldevan.shop.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.CharacterStyle
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.veldevan.kernel.Currency
import com.veldevan.shop.R
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.OrderItem
import com.veldevan.shop.model.ProductType
import com.veldevan.shop.ui.fragment.BaseFragment
import com.veldevan.shop.ui.view.CenteredIconDrawable
import com.veldevan.shop.util.InstallmentChecker.Vendor

fun ImageView.clearImage() {
    clearImageWithContext(context)
}

fun ImageView.clearImageWithContext(context: Context) {
    // Unwraps ContextWrappers to reach the hosting Activity; with none, or a destroyed one,
    // nothing is cleared, so Glide.with never sees a destroyed activity.
    val activity = findActivity(context) ?: return
    if (activity.isDestroyed) return
    Glide.with(context).clear(this)
    setImageDrawable(null)
}

/**
 * Uses the same size, icon and colour resources as createErrorDrawable, so the placeholder and the
 * error drawable look the same.
 */
fun RecyclerView.ViewHolder.createPlaceholderDrawable(): Drawable =
CenteredIconDrawable(
itemView.context,
R.dimen.image_placeholder_icon_size,
R.drawable.ic_equilibrium_app_logo_grey,
R.color.colour_ebebeb,
)

fun RecyclerView.ViewHolder.createErrorDrawable(): Drawable =
CenteredIconDrawable(
itemView.context,
R.dimen.image_placeholder_icon_size,
R.drawable.ic_equilibrium_app_logo_grey,
R.color.colour_ebebeb,
)

fun View.hide() {
    visibility = View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

fun View.makeInvisible() {
    visibility = View.INVISIBLE
}

/**
 * true removes any filter and restores full opacity; false sets saturation to 0 and alpha to 200
 * of 255.
 */
fun ImageView.setGrayscale(enabled: Boolean) {
    if (enabled) {
        colorFilter = null
        imageAlpha = 0xFF
    } else {
        val matrixColor = ColorMatrix().apply { setSaturation(0F) }
        colorFilter = ColorMatrixColorFilter(matrixColor)
        imageAlpha = 200
    }
}

/**
 * Recurses through baseContext until it finds an Activity; a context that is not a wrapper ends
 * the search with null.
 */
private fun findActivity(context: Context): Activity? = when (context) {
    is Activity -> context
    is ContextWrapper -> findActivity(context.baseContext)
    else -> null
}

// Loads the url with a cross-fade; unless the config has a fixed size,
// the view bounds follow the loaded image
fun ImageView.loadImage(url: String?, imageConfig: ImageConfig) {
    url ?: return

    if (!imageConfig.hasFixedSize) {
        // Before loading, bounds follow the image only for wrap-content height; once the image is
        // ready they are turned on whenever the size is not fixed.
        adjustViewBounds = (layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    Glide
        .with(this)
        .load(url)
        .let {
            if (imageConfig.placeholderDrawable != null) {
                it.placeholder(imageConfig.placeholderDrawable)
            } else {
                it
            }
        }
        .transition(
            DrawableTransitionOptions.withCrossFade(resources.getInteger(android.R.integer.config_mediumAnimTime)),
    )
    .listener(
        object : RequestListener<Drawable> {
            // Returning true marks the failure as handled, so Glide sets no error drawable.
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>,
                isFirstResource: Boolean,
            ) = true
            override fun onResourceReady(
                resource: Drawable,
                model: Any,
                target: Target<Drawable>?,
                dataSource: DataSource,
                isFirstResource: Boolean,
            ): Boolean {
                if (!imageConfig.hasFixedSize) {
                    adjustViewBounds = true
                }
                // Returning true stops Glide from setting the resource itself, so it is set here.
                setImageDrawable(resource)
                return true
            }
        },
    )
    .into(this)
        .run {
            // into returns the view target; waitForLayout makes Glide wait for a pending layout
            // pass before it reads the size.
            if (imageConfig.waitForLayout) {
                waitForLayout()
            }
        }
}

// Makes each key of stringsToReplacePaths bold and clickable in the text;
// pass a LinkedHashMap to keep the order of the entries
fun TextView?.setupClickSpanTexts(fragment: BaseFragment, stringsToReplacePaths: Map<String, String>) {
    if(this != null) {
        val originalText = this.text
        val spannable = SpannableStringBuilder(originalText)

        // Each key gets new span objects, because setting one span instance again only moves it.
        for (entry in stringsToReplacePaths) {
            val boldStyleSpan = StyleSpan(Typeface.BOLD)
            val clickableSpan = ClickSpanTextsClickableSpan(entry, fragment)
            spannable.setSpanOnText(entry.key, boldStyleSpan)
            spannable.setSpanOnText(entry.key, clickableSpan)
        }

        this.text = spannable
        this.movementMethod = LinkMovementMethod.getInstance()
    }

}

fun SpannableStringBuilder.setSpanOnText(text: String, span: CharacterStyle) {
    // Only the first occurrence is styled, and text must be present, since indexOf otherwise
    // returns -1.
    val start = toString().indexOf(text)
    val end = toString().indexOf(text) + text.length
    setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
}

/**
 * The when covers every vendor with no else branch, so a new Vendor value must be added here.
 */
fun Vendor.getMinimumAmount(): Currency {
    return when (this) {
        Vendor.KLARNA -> Config.instance.klarnaMinimumAmount
        Vendor.AFTERPAY -> Config.instance.afterPayMinimumAmount
    }
}

fun Vendor.getMaximumAmount(): Currency {
    return when (this) {
        Vendor.KLARNA -> Config.instance.klarnaMaximumAmount
        Vendor.AFTERPAY -> Config.instance.afterPayMaximumAmount
    }
}

fun Vendor.getVendorName(context: Context): String {
    return when (this) {
        Vendor.KLARNA -> context.getString(R.string.klarna)
        Vendor.AFTERPAY -> context.getString(R.string.afterpay)
    }
}

/**
 * Counts only items whose product is non-null and of type GIFT_CARD.
 */
fun Order.hasGiftCardItems(): Boolean {
    val orderItems = findAllItems() as ArrayList<OrderItem>
    return !orderItems.isEmpty() && orderItems.any { it.product?.getProductType() == ProductType.GIFT_CARD }
}

fun Vendor.isInstallmentEnabled(): Boolean {
    return when (this) {
        Vendor.KLARNA -> Config.instance.isKlarnaEnabled
        Vendor.AFTERPAY -> Config.instance.afterPayEnabled
    }
}
