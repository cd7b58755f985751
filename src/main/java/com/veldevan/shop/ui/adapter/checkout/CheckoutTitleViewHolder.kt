/*
 * Binds a checkout section heading: the title text and an optional change control. The control is
 * shown and wired only when the model holder carries a click listener, so each section supplies
 * its own action for change. The factory binds the view type and layout that every holder it
 * creates will use.
 */
package com.veldevan.shop.ui.adapter.checkout

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import app.gateway.TextUtils2
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.hide
import com.veldevan.shop.util.show

class CheckoutTitleViewHolder constructor(context: Context, parent: ViewGroup, @LayoutRes layoutResId: Int)
  : ModelViewHolder<ModelHolder>(context, parent, layoutResId) {
  private val titleView: TextView = itemView.findViewById(R.id.checkout_title)
  private val changeView: View = itemView.findViewById(R.id.checkout_title_change)

  override fun bindModel(modelHolder: ModelHolder) {
    val titleHolder: CheckoutTitleModelHolder = modelHolder as CheckoutTitleModelHolder
    super.bindModel(titleHolder)
    titleView.text = titleHolder.title
    // Holders are recycled, so the hidden branch must clear the listener too. Otherwise a heading
    // without a listener would keep the previous row's click action on its change view.
    if (titleHolder.changeClickListener == null) {
      changeView.hide()
      changeView.setOnClickListener(null)
    } else {
      changeView.show()
      changeView.setOnClickListener(titleHolder.changeClickListener)
    }
  }

  companion object {

    fun createViewHolderFactory(type: Int, @LayoutRes layoutResId: Int): ViewHolderFactory<CheckoutTitleViewHolder> {
      return object : ViewHolderFactory<CheckoutTitleViewHolder> {
        override val type: Int = type

        override fun createViewHolder(context: Context, parent: ViewGroup): CheckoutTitleViewHolder {
          return CheckoutTitleViewHolder(context, parent, layoutResId)
        }
      }
    }

    private fun onChangeClick(view: View) {
      val route: Route = Route("/checkout_address_list", CallingContext(view))
      TextUtils2.handleAsModal(route, route)
    }
  }
}
