/*
 * On tap, hands the Controller singleton a Route made from the entry's value and a CallingContext
 * wrapping the fragment; the entry's key is not read here.
 */
package com.veldevan.shop.util

import android.text.style.ClickableSpan
import android.view.View
import com.veldevan.shop.Controller
import com.veldevan.shop.Route
import com.veldevan.shop.ui.fragment.BaseFragment

/**
 * The clickable part of a text that setupClickSpanTexts marks: a click opens the entry's route
 * path from the fragment.
 */
class ClickSpanTextsClickableSpan(private val entry: Map.Entry<String, String>, private val fragment: BaseFragment) : ClickableSpan() {

    override fun onClick(widget: View) {
        Controller.getInstance().handleRoute(Route(entry.value, CallingContext(fragment)))
    }
}
