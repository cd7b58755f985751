/*
 * Wraps an EditText in a FrameLayout with a floating hint label, a clear button and a helper line
 * for errors, all configured from XML attributes. initView reads the styled attributes, inflates
 * one of two layouts and finds the child views. It attaches the text watcher and the focus
 * listener only when the field is editable. Both listeners drive animateHint and
 * updateClearButton, so the hint shrinks and moves up on focus or text, and drops back when the
 * field loses focus while empty. Every edit clears the error through setError(null), and an
 * outside focus listener is kept aside and called after the internal handling.
 */
package com.veldevan.shop.ui.view

import android.content.Context
import android.content.res.Resources
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.veldevan.shop.R
import com.veldevan.shop.util.hide
import com.veldevan.shop.util.show

class LuluEditText : FrameLayout {

    /**
     * Assigned in initView during construction, so it is set before any public member can be
     * reached.
     */
    lateinit var editText: EditText

    /**
     * setOnFocusChangeListener stores the listener here instead of registering it, and
     * onFocusChanged calls it last, after the hint and clear button have been updated.
     */
    private var externalFocusListener: OnFocusChangeListener? = null
    /**
     * When false, initView zeroes the EditText's padding and, for an editable field, removes its
     * key listener.
     */
    private var enableKeyListener: Boolean = false
    /**
     * Set only by input type code 8, and then, with minLines of 1, the watcher grows the line
     * count to fit the text.
     */
    private var multiLine = false
    private var minLines = 1

    private lateinit var clearButton: ImageView
    private lateinit var hintTextView: TextView
    private lateinit var helperTextView: TextView
    private var onClearCallback: (() -> Unit)? = null

    /**
     * These sizes go to TextView.setTextSize(float), which reads them as sp, and the large one
     * also estimates the label's pixel height in animateHint.
     */
    private val hintTextSizeSmall = 12f
    private val hintTextSizeLarge = 18f

    /**
     * This constructor passes null attributes, so every setting keeps its default from initView.
     */
    constructor(context: Context) : super(context) {
        initView(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView(context, attrs)
    }

    /**
     * Moves the label down and enlarges it only for up false with empty text, and any other case
     * shrinks it and moves it to (4, 10), so text stays readable under a raised label.
     */
    private fun animateHint(up: Boolean) {
        if (!up && editText.text.toString().isEmpty()) {
            val hintTextSizeAsDp = run {
                val px = run {
                    (hintTextSizeLarge * Resources.getSystem().displayMetrics.density).toInt()
                }
                px
            }
            // The label is centred on the EditText; for example, density 2 gives 18 × 2 = 36 px,
            // and a height of 100 gives 50 − 18 = 32.
            val yStart = editText.height / 2f - hintTextSizeAsDp / 2f
            val xPos = hintTextView.x
            val yPos = hintTextView.y
            hintTextView.setTextSize(hintTextSizeLarge)

            // The downward move runs only when the label has a positive x or y; otherwise only its
            // size changes.
            if (xPos > 0 || yPos > 0) {
                hintTextView.animate()
                    .x(-4f)
                    .y(yStart)
            }
        } else {
            hintTextView.setTextSize(hintTextSizeSmall)
            hintTextView.animate()
                .x(4f)
                .y(10f)
        }
    }

    private fun updateClearButton(show: Boolean) {
        if (show) {
            clearButton.show()
        } else {
            clearButton.hide()
        }
    }

    private val textWatcher = object : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }

        // Runs on every edit, including setText calls from the text property and the clear button.
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            val hasText = !editText.text.toString().isNullOrEmpty()
            // Any edit hides the helper line and resets the hint colour, so an error shown by
            // setError lasts only until the text changes.
            setError(null)

            if (hasText) {
                editText.isEnabled = true
                animateHint(true)
            }

            // The clear button needs both focus and text; after the clear button empties the field
            // this is false, so the button hides itself.
            val showClearButton = editText.isFocused && editText.text.isNotEmpty()
            updateClearButton(showClearButton)

            // Allow the view to expand based on the text content
            if (multiLine && minLines == 1)
            {
                // Posted so lineCount reflects the new text after layout; a field wrapping to
                // three lines is then set to three lines.
                post {
                    editText.setLines(editText.lineCount)
                }
            }
        }

        override fun afterTextChanged(s: Editable) { }
    }

    /**
     * Shared by the EditText and the hint label, so focusing either one moves the hint.
     */
    private val focusListener = OnFocusChangeListener { view, hasFocus ->
        onFocusChanged(view, hasFocus)
    }

    private fun onFocusChanged(view: View, hasFocus: Boolean) {
        animateHint(hasFocus)
        val showClearButton = hasFocus && editText.text.isNotEmpty()
        updateClearButton(showClearButton)
        externalFocusListener?.onFocusChange(view, hasFocus)
    }

    private fun initView(context: Context, attrs: AttributeSet?) {
        var initialText: String? = null
        var hintText: String? = null
        var errorText: CharSequence? = null
        var isEnabled = true // default value
        var isEditable = true
        var isLargeView = false
        var editorActionCode = -1 // Default, no action
        var inputTypeCode = 0
        var restrictToMaxChars = -1 // Default, no limit
        var typedValue = 0.0f // Default, no padding
        var editTextHeight = -1f // Default, no fixed height

        // Defaults to true so a view built without attributes keeps its key listener and padding.
        enableKeyListener = true

        attrs?.let {
            // Values are read by numeric index into R.styleable.LuluEditText, so each index must
            // match that array's attribute order.
            val typedArray = context.theme.obtainStyledAttributes(it, R.styleable.LuluEditText, 0, 0)
            try {
                initialText = typedArray.getString(12)
                errorText = typedArray.getString(6)
                isEnabled = typedArray.getBoolean(5, true)
                hintText = typedArray.getString(7)
                isEditable = typedArray.getBoolean(2, true)

                isLargeView = typedArray.getBoolean(0, false)
                editorActionCode = typedArray.getInt(8, -1)
                inputTypeCode = typedArray.getInt(9, 0)
                restrictToMaxChars = typedArray.getInt(10, -1)

                enableKeyListener = typedArray.getBoolean(1, true)

                typedValue = typedArray.getDimension(4, 0f)

                minLines = typedArray.getInt(11, 1)

                // Fixed height of the edit text
                editTextHeight = typedArray.getDimension(3, -1f)

            } finally {
                // Recycled in finally so the array is released even if a read throws.
                typedArray.recycle()
            }
        }

        val rId = if (isLargeView) R.layout.transparent_button_textfield_large else R.layout.transparent_button_textfield_normal
        // Inflated into this view itself, so the findViewById calls below search the inflated
        // layout.
        inflate(context, rId, this)

        hintTextView = findViewById(R.id.hintTextView)
        editText = findViewById(R.id.edittext)
        helperTextView = findViewById(R.id.helperText)
        val baseLayout = findViewById<RelativeLayout>(R.id.borderView)
        clearButton = findViewById(R.id.clearButton)
        editText.setCompoundDrawables(null, null, null, null)

        // No padding when the key listener is disabled
        if (!enableKeyListener) {
            editText.setPadding(0, 0, 0, 0)
        }

        // Set the height of the edit text
        editTextHeight.let {
            // The −1 default skips this; any nonnegative dimension becomes a fixed pixel height,
            // truncated by toInt.
            if (it >= 0 && editText.layoutParams != null) {
                val editTextLayoutParams = editText.layoutParams
                editTextLayoutParams.height = it.toInt()
                editText.layoutParams = editTextLayoutParams
            }
        }

        // Set start padding of the editor
        typedValue.let {
            if (it > 0)
            {
                // setPadding sets the top, end and bottom padding to zero as well, not just the
                // start.
                editText.setPadding(it.toInt(), 0, 0, 0)
            }
        }

        // Editable field: listeners, length limit, IME action and input type
        if (isEditable) {
            if(!enableKeyListener){
                editText.keyListener = null
            }
            // Only a positive limit installs a filter, and it replaces any filters the layout
            // defined.
            if(restrictToMaxChars > 0){
                editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(restrictToMaxChars))
            }

            editText.addTextChangedListener(textWatcher)
            editText.onFocusChangeListener = focusListener
            hintTextView.onFocusChangeListener = focusListener
            editText.isEnabled = isEnabled

            // Codes other than 0 and 1, including the −1 default, leave the layout's imeOptions in
            // place.
            when(editorActionCode) {
                0 -> editText.imeOptions = EditorInfo.IME_ACTION_NEXT
                1 -> editText.imeOptions = EditorInfo.IME_ACTION_DONE
            }

            editText.gravity = Gravity.CENTER_VERTICAL

            var isSingleText = true

            // Codes 1 to 7 change only the input type and keep the field single-line; 0 and
            // unknown codes keep the layout's input type.
            when(inputTypeCode)
            {
                1 -> {
                    editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                }
                2 -> {
                    editText.inputType = InputType.TYPE_CLASS_PHONE
                }
                3 -> {
                    editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS or
                            InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                }
                4 -> {
                    editText.inputType = InputType.TYPE_CLASS_NUMBER
                }
                5 -> {
                    editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                }
                6 -> {
                    editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or
                            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                }
                7 -> {
                    editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                }

                // Multiline text editor
                8 -> {
                    // Multiline mode lets the text wrap and grow from the top, with minLines as
                    // the starting height.
                    editText.setSingleLine(false)
                    editText.gravity = Gravity.TOP
                    editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE
                    editText.imeOptions = EditorInfo.IME_ACTION_DONE
                    editText.setHorizontallyScrolling(false)
                    multiLine = true

                    // Set lines and min lines for multiline
                    editText.setLines(minLines)
                    editText.minLines = minLines

                    isSingleText = false
                }
                else -> {
                    isSingleText = true
                }
            }

            if (isSingleText)
            {
                editText.setLines(1)
                editText.maxLines = 1
            }
        }
        else {
            // A read-only field gets no watcher or focus listener, so its hint and clear button
            // never react to input.
            editText.keyListener = null
            editText.isFocusable = false
            hintTextView.isFocusable = false
        }

        if (!initialText.isNullOrEmpty()) {
            editText.setText(initialText)
        }

        if (!hintText.isNullOrEmpty()) {
            hintTextView.hint = hintText
        }

        if (!errorText.isNullOrEmpty()) {
            // Posted so the helper text is set after construction returns.
            post { showHelperText(errorText) }
        }

        // Clear button
        clearButton.setOnClickListener { view ->
            editText.setText("")
            if (onClearCallback != null) {
                onClearCallback?.invoke()
            }
        }

        // Places the hint in its resting position when the view is created; text set from
        // attributes has already raised it through the watcher.
        animateHint(false)
    }

    /**
     * Shows the message in the colour resource that setError(null) applies to the hint, not the
     * one setError uses for non-empty errors.
     */
    private fun showHelperText(errorText: CharSequence?) {
        helperTextView.visibility = View.VISIBLE
        helperTextView.setTextColor(ResourcesCompat.getColor(resources,
            2131099906, null))
        helperTextView.text = errorText
    }

    fun addTextWatcher(textWatcher: TextWatcher?) {
        editText.addTextChangedListener(textWatcher)
    }

    /**
     * The getter returns a String copy of the content; the setter moves the cursor to the end of
     * non-empty text.
     */
    var text: CharSequence?
        get() = editText.text.toString()
        /**
         * Renamed for Java so the generated setter does not clash with the setText function below.
         */
        @JvmName("setTextValue") set(text) {
            editText.setText(text)

            val currentString = editText.text.toString()
            // With text present this only shrinks the label; it moves down only when the new text
            // is empty.
            animateHint(false)
            if (!currentString.isNullOrEmpty()) {
                editText.setSelection(currentString.length)
            }
        }

    fun setText(text: CharSequence?) {
        this.text = text
    }

    fun getTextValue(): CharSequence? = text

    /**
     * Turning editing off removes the key listener, and the field and the label both follow the
     * flag for focusability.
     */
    fun setEditable(isEditable: Boolean) {
        if (!isEditable) {
            editText.keyListener = null
        }
        editText.isFocusable = isEditable
        hintTextView.isFocusable = isEditable
    }

    @JvmOverloads
    fun setError(error: CharSequence?, ignoreContainer: Boolean = false) {
        if (error == null) {
            helperTextView.visibility = GONE
            hintTextView.setHintTextColor(
                ResourcesCompat.getColor(resources,
                    2131099906, null))
        } else {
            if (error.isEmpty()) {
                editText.error = null
            } else {
                helperTextView.visibility = VISIBLE
                helperTextView.text = error
                helperTextView.setTextColor(
                    ResourcesCompat.getColor(resources,
                        2131099788, null))

                if (!error.isNullOrEmpty()) {
                    hintTextView.setHintTextColor(
                        ResourcesCompat.getColor(resources,
                            2131099788, null))
                }
            }
        }
    }

    fun setHint(hint: CharSequence?) {
        hintTextView.hint = hint
    }

    fun setOnClearButtonListener(callback: () -> Unit) {
        onClearCallback = callback
    }

    /**
     * Forwarded to the inner EditText, which receives the touches, so the listener fires on taps
     * on the field.
     */
    override fun setOnClickListener(onClickListener: OnClickListener?) {
        editText.setOnClickListener(onClickListener)
    }

    fun setOnEditorActionListener(listener: TextView.OnEditorActionListener?) {
        editText.setOnEditorActionListener(listener)
    }

    /**
     * Kept here rather than set on the frame, because the inner views' focus changes are what
     * onFocusChanged forwards.
     */
    override fun setOnFocusChangeListener(onFocusChangeListener: OnFocusChangeListener?) {
        externalFocusListener = onFocusChangeListener
    }

    companion object {}
}
