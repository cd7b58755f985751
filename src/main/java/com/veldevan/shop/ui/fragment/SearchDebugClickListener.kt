/*
 * Positive-button handler for the search debug password dialog: if the entered text equals
 * DebugService.password, SearchFragment.openTypedUri opens the search field's text as a route;
 * otherwise nothing happens.
 */
package com.veldevan.shop.ui.fragment

import android.content.DialogInterface
import android.widget.EditText
import com.veldevan.shop.service.DebugService

internal class SearchDebugClickListener(private val fragment: SearchFragment, private val text: EditText)
    : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        if (text.text.toString() == DebugService.password) {
            SearchFragment.openTypedUri(fragment)
        }
    }
}
