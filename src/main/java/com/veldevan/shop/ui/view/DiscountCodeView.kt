/*
 * Shows a discount-code row that switches between five visual states and reports user actions to
 * an optional listener. The host supplies a DiscountCodeListener and drives the view through
 * setState and setDiscountAmount. The Done key or the add button submits the typed code through
 * onApply, but only when StringUtil.isNotEmpty accepts the text. The remove button and the edit
 * text's clear button both call onRemove. The binding is created in onFinishInflate, so the public
 * setters may only be called after inflation.
 */
package com.veldevan.shop.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import androidx.constraintlayout.widget.ConstraintLayout
import com.veldevan.shop.databinding.DiscountCodeViewBinding
import com.veldevan.kernel.StringUtil
import com.veldevan.shop.util.ViewUtil
import com.veldevan.shop.util.hide
import com.veldevan.shop.util.show

class DiscountCodeView : ConstraintLayout {
    /**
     * Assigned in onFinishInflate; setState or setDiscountAmount called before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: DiscountCodeViewBinding

    /**
     * When null, apply and remove actions are silently dropped.
     */
    private var discountCodeListener: DiscountCodeListener? = null

    /**
     * Assigning this directly changes no child visibility; only setState updates the views to
     * match.
     */
    var state = DiscountViewState.Gone

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, attributeSetId: Int) : super(context, attrs, attributeSetId)

    interface DiscountCodeListener {
        fun onApply(code: String?)
        fun onRemove()
    }

    enum class DiscountViewState {
        Gone,
        Enter,
        Loading,
        Error,
        Display
    }

    /**
     * Hides the keyboard before calling the listener and passes the text exactly as typed, without
     * trimming.
     */
    private fun submitCode() {
        ViewUtil.hideKeyboard(binding.discountEditText)
        discountCodeListener?.onApply(binding.discountEditText.text.toString())
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        binding = DiscountCodeViewBinding.bind(this)
        // The Done key submits only when StringUtil.isNotEmpty accepts the text and then
        // consumes the action; returning false otherwise lets the editor handle it normally.
        binding.discountEditText.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE && StringUtil.isNotEmpty(v.text.toString())) {
                submitCode()
                true
            } else {
                false
            }
        }
        // Uses the same emptiness check as the Done key, so an empty field makes the add button do
        // nothing.
        binding.discountAdd.setOnClickListener {
            if (StringUtil.isNotEmpty(binding.discountEditText.text.toString())) {
                submitCode()
            }
        }
        binding.discountRemove.setOnClickListener {
            discountCodeListener?.onRemove()
        }
        // Clearing the field counts as removing the code, the same as tapping the remove button.
        binding.discountEditText.setOnClearButtonListener { discountCodeListener?.onRemove() }
    }

    fun setDiscountAmount(discountedAmount: String?) {
        ViewUtil.setPriceText(binding.discountAmount, discountedAmount, false)
    }

    fun setDiscountCodeListener(listener: DiscountCodeListener?) {
        discountCodeListener = listener
    }

    /**
     * Records the state, updates the field's text and error, then sets the visibility of the root
     * and each child for that state.
     */
    fun setState(state: DiscountViewState, displayString: String? = null, errorString: String? = null) {
        this.state = state
        // A null displayString re-assigns the current text, so the field keeps what the user
        // typed.
        binding.discountEditText.text = displayString ?: binding.discountEditText.text.toString()
        binding.discountEditText.setError(errorString)
        // The root is hidden only for Gone, so every other state makes the whole view visible
        // again.
        if (this.state == DiscountViewState.Gone) {
            this.hide()
        } else {
            this.show()
        }
        when (this.state) {
            DiscountViewState.Gone -> {
                this.hide()
                binding.discountLoading.hide()
                binding.discountEditText.hide()
                binding.discountAdd.hide()
                binding.discountLabel.hide()
                binding.discountAmount.hide()
                binding.discountRemove.hide()
            }
            DiscountViewState.Loading -> {
                binding.discountEditText.hide()
                binding.discountAdd.hide()
                binding.discountLabel.hide()
                binding.discountAmount.hide()
                binding.discountRemove.hide()
                binding.discountLoading.show()
            }
            DiscountViewState.Display -> {
                binding.discountLoading.hide()
                binding.discountEditText.hide()
                binding.discountAdd.hide()
                binding.discountLabel.show()
                binding.discountAmount.show()
                binding.discountRemove.show()
            }
            else -> {
                binding.discountLoading.hide()
                binding.discountEditText.show()
                binding.discountAdd.show()
                binding.discountLabel.hide()
                binding.discountAmount.hide()
                binding.discountRemove.hide()
            }
        }
    }
}
