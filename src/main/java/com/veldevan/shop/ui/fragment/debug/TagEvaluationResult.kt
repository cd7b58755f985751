/*
 * Holds one tag check result and binds it into a debug row: the title is indented by 16dp per
 * level, the value text is hidden and a pass or fail status icon is shown.
 */
package com.veldevan.shop.ui.fragment.debug

import android.util.TypedValue
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.veldevan.shop.util.hide
import com.veldevan.shop.R

class TagEvaluationResult(private val indentationLevel: Int, private val result: Boolean, private val name: String) {
    fun bindView(view: ViewGroup) {
        val title = view.findViewById<TextView>(R.id.title)
        // Assumes the title sits in a RelativeLayout; any other parent makes this cast throw.
        val layoutParams = (title.layoutParams as RelativeLayout.LayoutParams).also {
            // Level 2 gives 32dp, which is converted to pixels with the display density, for
            // example 64px at density 2.
            val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (indentationLevel * 16).toFloat(), title.resources.displayMetrics).toInt()
            it.leftMargin = margin
        }
        title.layoutParams = layoutParams
        title.text = this.name
        // value text view of the row
        val value = view.findViewById<TextView>(2131363237)
        value.hide()
        val icon = view.findViewById<ImageView>(R.id.icon)
        icon.setStatusIcon(this.result)
    }
}
