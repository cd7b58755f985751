/*
 * Autocomplete field built on the AppCompat widget. The one- and two-argument constructors chain
 * to the three-argument one, which falls back to AppCompat's autoCompleteTextViewStyle as the
 * default style.
 */
package com.veldevan.shop.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.R

class AutoCompleteEditText: androidx.appcompat.widget.AppCompatAutoCompleteTextView {
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, R.attr.autoCompleteTextViewStyle)

    constructor(context: Context) : this(context, null)

    // Keeps the typed text when a suggestion is picked.
    override fun replaceText(text: CharSequence?) {
    }
}
