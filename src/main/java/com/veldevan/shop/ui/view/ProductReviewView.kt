/*
 * Binds one ProductReview to a layout of child views that onFinishInflate looks up, so the view
 * must be inflated from XML before setReview is called. setReview fills the fixed text fields,
 * then builds one row per item for the author infos, secondary ratings, photos and responses. The
 * author info, secondary rating and response containers are emptied first, so calling it again
 * replaces their rows rather than adding more. Each section that has nothing to show is set to
 * GONE so it takes no space.
 */
package com.veldevan.shop.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSeekBar

import com.bumptech.glide.Glide
import com.veldevan.kernel.DateUtil
import com.veldevan.shop.R
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.ProductReview

import java.util.Locale

/** View displaying a single [ProductReview]. */
class ProductReviewView : LinearLayout {

    /**
     * These fields are only assigned in onFinishInflate, and reading any of them before that
     * throws.
     */
    private lateinit var ratingBar: RatingBar
    private lateinit var reviewerAuthorName: TextView
    private lateinit var reviewerLocation: TextView
    private lateinit var reviewerAuthorInfoContainer: ViewGroup
    private lateinit var reviewDate: TextView
    private lateinit var secondaryReviewContainer: ViewGroup
    private lateinit var title: TextView
    private lateinit var description: TextView
    private lateinit var photosLabel: TextView
    private lateinit var photosContainer: LinearLayout
    private lateinit var helpful: TextView
    private lateinit var responseContainer: ViewGroup

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setReview(productReview: ProductReview) {
        val inflater = LayoutInflater.from(context)
        // A null rating shows as zero stars.
        ratingBar.rating = productReview.rating?.toFloat() ?: 0f
        reviewerAuthorName.text = productReview.authorUsername
        reviewerLocation.text = productReview.authorLocation

        reviewerAuthorInfoContainer.removeAllViews()
        reviewerAuthorInfoContainer.visibility = if (productReview.authorInfos.isNotEmpty()) View.VISIBLE else View.GONE
        for (info in productReview.authorInfos) {
            val tv = TextView(context)
            // Each info fills label_colon_value_format with its label first and its value second.
            tv.text = String.format(context.getString(R.string.label_colon_value_format), info.label, info.value)
            reviewerAuthorInfoContainer.addView(tv)
        }

        reviewDate.text = DateUtil.formatDisplay(productReview.date)

        // secondary ratings view
        secondaryReviewContainer.removeAllViews()
        secondaryReviewContainer.visibility = if (productReview.secondaryRatings.isNotEmpty()) View.VISIBLE else View.GONE
        for (sr in productReview.secondaryRatings) {
            // Inflating with attachToRoot false takes layout params from the container but leaves
            // the row unattached, so the addView below adds it exactly once.
            val ratingView = inflater.inflate(R.layout.product_review_secondary_rating, secondaryReviewContainer, false)
            val name = ratingView.findViewById<TextView>(R.id.secondaryReviewRatingDisplayName)
            val min = ratingView.findViewById<TextView>(R.id.secondaryReviewRatingLabelLeft)
            val max = ratingView.findViewById<TextView>(R.id.secondaryReviewRatingLabelRight)
            val seekBar = ratingView.findViewById<AppCompatSeekBar>(R.id.review_secondary_seekbar)
            name.text = sr.name
            min.text = sr.minLabel
            max.text = sr.maxLabel
            seekBar.progress = sr.value.toInt()
            // The listener returns true for every event, so the seek bar shows the value but
            // cannot be dragged.
            seekBar.setOnTouchListener(Companion::consumeTouchEvent) // prevents interaction
            secondaryReviewContainer.addView(ratingView)
        }

        title.text = productReview.title
        description.text = productReview.text

        // Photos appear only when the config flag is on and the review has at least one photo;
        // otherwise the label and container are both hidden.
        if (Config.instance.productReviewPhotosEnabled && productReview.photos.isNotEmpty()) {
            photosContainer.removeAllViews()
            photosLabel.visibility = View.VISIBLE
            photosContainer.visibility = View.VISIBLE
            for (photo in productReview.photos) {
                // The ImageView is added first, and Glide then fills it with the thumbnail once
                // the load finishes.
                val iv = ImageView(context)
                photosContainer.addView(iv)
                Glide.with(context)
                        .load(photo.thumbnailUrlString)
                        .into(iv)
            }
        } else {
            photosLabel.visibility = View.GONE
            photosContainer.visibility = View.GONE
        }

        // feedback count
        if (productReview.feedbackCount != null
                && productReview.positiveFeedbackCount != null
                && productReview.feedbackCount > 0
                && productReview.positiveFeedbackCount > 0) {
            // Reached only when both counts are non-null and above zero, which also smart-casts
            // them to Int; for example 3 positive out of 5 passes 3 and then 5 to reviews_helpful.
            helpful.visibility = View.VISIBLE
            // Formatting with the default locale makes the counts follow the device's number
            // style.
            helpful.text = String.format(Locale.getDefault(), context.getString(R.string.reviews_helpful),
                    productReview.positiveFeedbackCount, productReview.feedbackCount)
        } else {
            helpful.visibility = View.GONE
        }

        //    review responses
        responseContainer.removeAllViews()
        responseContainer.visibility = if (productReview.responses.isNotEmpty()) View.VISIBLE else View.GONE
        for (response in productReview.responses) {
            val reviewResponseView = inflater.inflate(R.layout.product_review_response, secondaryReviewContainer, false)
            val reviewResponseAuthor = reviewResponseView.findViewById<TextView>(R.id.reviewResponseAuthor)
            val reviewResponseDate = reviewResponseView.findViewById<TextView>(R.id.reviewResponseDate)
            val reviewResponseText = reviewResponseView.findViewById<TextView>(R.id.reviewResponseText)
            // reviews_response receives the author name first and the department second.
            reviewResponseAuthor.text = String.format(Locale.getDefault(), context.getString(R.string.reviews_response), response.authorName, response.authorDepartment)
            reviewResponseDate.text = DateUtil.formatDisplay(response.date)
            reviewResponseText.text = response.text

            responseContainer.addView(reviewResponseView)
        }
    }

    /**
     * Assigning a findViewById result to a non-null lateinit field throws here if an id is missing
     * from the inflated layout.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        ratingBar = findViewById(R.id.review_rating_bar)
        reviewerAuthorName = findViewById(R.id.review_author_name)
        reviewerLocation = findViewById(R.id.review_location)
        reviewerAuthorInfoContainer = findViewById(R.id.review_author_info_container)
        reviewDate = findViewById(R.id.review_date)
        secondaryReviewContainer = findViewById(R.id.review_secondary_container)
        title = findViewById(R.id.review_title)
        description = findViewById(R.id.review_description)
        photosLabel = findViewById(R.id.review_photos_title)
        photosContainer = findViewById(R.id.review_photos_container)
        helpful = findViewById(R.id.review_helpful)
        responseContainer = findViewById(R.id.review_response_container)
    }

    companion object {
        @JvmStatic
        fun consumeTouchEvent(v: View?, m: MotionEvent?): Boolean {
            return true
        }
    }
}
