/*
 * A composite button that inflates progress_button into itself and drives the label, icon and
 * progress bar inside it. There is no separate loading flag: the loading state is read back from
 * the progress bar's visibility.
 */
package com.veldevan.shop.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout

import com.veldevan.shop.R
import com.veldevan.shop.util.hide
import com.veldevan.shop.util.show

/**
 * Button that can be enabled/disabled and display a loading indicator.
 */
class ProgressButton : ConstraintLayout {
    private val label: TextView
    private val icon: ImageView
    private val progressBar: ProgressBar

    /**
     * True only while the progress bar's visibility is VISIBLE.
     */
    val isLoading: Boolean
        get() {
            return progressBar.visibility == View.VISIBLE
        }

    /**
     * Each constructor repeats the inflate and lookups because the val fields must be assigned in
     * every constructor path.
     */
    constructor(context: Context) : super(context) {
        inflate(context, R.layout.progress_button, this)
        label = findViewById(R.id.text)
        icon = findViewById(R.id.image)
        progressBar = findViewById(R.id.progress)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.progress_button, this)
        label = findViewById(R.id.text)
        icon = findViewById(R.id.image)
        progressBar = findViewById(R.id.progress)
    }

    constructor(context: Context, attrs: AttributeSet?, attributeSetId: Int) : super(context, attrs, attributeSetId) {
        inflate(context, R.layout.progress_button, this)
        label = findViewById(R.id.text)
        icon = findViewById(R.id.image)
        progressBar = findViewById(R.id.progress)
    }

    /**
     * Passes the state on to the label so its enabled styling matches the button.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        label.isEnabled = enabled
    }

    fun setImageResource(@DrawableRes drawableResId: Int) {
        // A resource id of 0 means no icon, so the image is hidden instead of loaded.
        if (drawableResId == 0) {
            icon.hide()
        } else {
            icon.show()
            icon.setImageResource(drawableResId)
        }
    }

    fun setLoading(value: Boolean) {
        if (value) {
            // Starting to load also disables the button, so taps are ignored while the bar is
            // shown.
            isEnabled = false
            progressBar.show()
        } else {
            progressBar.hide()
        }
    }

    fun setText(@StringRes textResId: Int) {
        label.show()
        label.setText(textResId)
    }

    fun setTextColor(@ColorInt colorId: Int) {
        label.setTextColor(colorId)
    }

    fun setText(text: CharSequence) {
        label.show()
        // Clearing the transformation method makes the label show the text as given, for example
        // without an all-caps transform from a style; the resource-id overload keeps it.
        label.transformationMethod = null
        label.text = text
    }
}
