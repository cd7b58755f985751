/*
 * A section title plus an optional change listener; leaving the listener null hides the change
 * control.
 */
package com.veldevan.shop.ui.adapter.checkout

import android.view.View
import com.veldevan.shop.ui.adapter.ModelHolder

class CheckoutTitleModelHolder(override val type: Int, val title: String?, val changeClickListener: View.OnClickListener? = null) : ModelHolder
