/*
 * Wraps a Spinner with a floating hint label and an error line, all inflated in the attribute
 * constructor. Touches on the spinner and focus changes on the hint both go through animateHint.
 * It shrinks the hint and moves it up on focus, a finger lifting, or non-empty selected item text,
 * and otherwise enlarges it and moves it down. setError recolours the hint and toggles the error
 * text, and setSelectedItemPosition selects and then re-places the hint.
 */
package com.veldevan.shop.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.veldevan.shop.R
import com.veldevan.shop.util.hide
import com.veldevan.shop.util.show

class LuluSpinner : FrameLayout {
    lateinit var spinner: Spinner
    lateinit var hintTextView: TextView
    private lateinit var errorTextView: TextView
    private val focusListener = OnFocusChangeListener { v: View, focus: Boolean -> handleFocusChange(v, focus) }
    private val touchListener = View.OnTouchListener { v: View?, event: MotionEvent? -> handleTouch(event) }
    /**
     * Returning false leaves the touch unconsumed, so the Spinner's own onTouchEvent still runs
     * for it.
     */
    private fun handleTouch(event: MotionEvent?): Boolean {
        animateHint(false, event)
        return false
    }

    private fun handleFocusChange(v: View, focus: Boolean) {
        animateHint(focus)
    }

    constructor(context: Context) : super(context) {}
    @SuppressLint("Recycle")
    constructor(context: Context, attrs: AttributeSet?) : super(
        context, attrs
    ) {
        val ta = context.theme.obtainStyledAttributes(attrs, R.styleable.LuluEditText, 0, 0)
        // Index 0 is the first attribute of the LuluEditText styleable; its string replaces the
        // layout's hint text only when non-empty.
        val text = ta.getString(0)
        inflate(getContext(), R.layout.custom_spinner, this)
        spinner = findViewById(R.id.spinner)
        hintTextView = findViewById(R.id.hintTextView)
        errorTextView = findViewById(R.id.errorText)
        hintTextView.onFocusChangeListener = focusListener
        spinner.setOnTouchListener(touchListener)
        if (!text.isNullOrEmpty()) {
            hintTextView.text = text
        }
    }

    private fun animateHint(focus: Boolean, event: MotionEvent? = null) {
        var action = false
        // Only an ACTION_UP touch counts, so a down or move event with empty selected text still
        // takes the large-hint branch.
        if (event != null) {
            action = event.action == MotionEvent.ACTION_UP
        }
        val text = spinner.selectedItem.toString()
        if (focus || !text.isNullOrEmpty() || action) {
            hintTextView.textSize = 12f
            hintTextView.animate().x(4f).y(10f)
        } else {
            val x = hintTextView.x
            val y = hintTextView.y
            hintTextView.textSize = 18f
            // The downward move runs only while the hint sits at positive x and y, so a hint
            // already moved to x = -4 is not animated again.
            if (x > 0 && y > 0) {
                hintTextView.animate().x(-4f).y(40f)
            }
        }
    }

    fun setError(text: CharSequence?) {
        if (!text.isNullOrEmpty()) {
            errorTextView.show()
            errorTextView.text = text
            hintTextView.setTextColor(ResourcesCompat.getColor(resources, R.color.red, null))
        } else {
            hintTextView.setTextColor(ResourcesCompat.getColor(resources, R.color.dark, null))
            errorTextView.hide()
        }
    }

    fun setSelectedItemPosition(position: Int) {
        spinner.setSelection(position)
        animateHint(false)
    }
}
