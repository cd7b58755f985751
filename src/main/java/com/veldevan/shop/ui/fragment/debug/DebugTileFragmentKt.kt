/*
 * View helpers for the debug tile rows: hide empty text, and show a status icon.
 */
package com.veldevan.shop.ui.fragment.debug

import android.widget.ImageView
import android.widget.TextView
import com.veldevan.shop.util.hide
import com.veldevan.shop.util.show

internal fun TextView.setTextOrHide(text: String?) {
    // Null or empty text hides the view; non-empty text is set but does not make a hidden view
    // visible again.
    if (text == null || text.isEmpty()) {
        this.hide()
    } else {
        this.text = text
    }
}

internal fun ImageView.setStatusIcon(status: Boolean) {
    this.show()
    // background resources for a true / false status
    this.setBackgroundResource(if (status) { 2131099797 } else { 2131099929 })
}
