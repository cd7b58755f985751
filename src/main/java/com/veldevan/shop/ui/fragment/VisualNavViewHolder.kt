/*
 * Shows one navigation row: a name, up to three product thumbnails, and a click that opens a modal
 * route. Each bind method first sets the name and builds a Route, then passes it to bindImages and
 * sets a click handler that sends the route to the Controller. bindImages picks products either by
 * the route's fusion assortment key or by category name. Products beyond the third are ignored.
 * Each slot's placeholder is shown until Glide reports that the image is ready.
 */
package com.veldevan.shop.ui.fragment

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.ITile
import com.veldevan.shop.model.Product
import com.veldevan.shop.model.ProductAssortment
import com.veldevan.shop.model.ProductCategory
import com.veldevan.shop.model.Tile
import com.veldevan.shop.util.CallingContext

internal class VisualNavViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
  private val nameView: TextView = itemView.findViewById(R.id.visual_nav_item_name)
  private val imageViews: Array<ImageView> = arrayOf(
    itemView.findViewById(R.id.nav_image_1),
    itemView.findViewById(R.id.nav_image_2),
    itemView.findViewById(R.id.nav_image_3)
  )
  private val emptyViews: Array<ImageView> = arrayOf(
    itemView.findViewById(R.id.nav_empty_1),
    itemView.findViewById(R.id.nav_empty_2),
    itemView.findViewById(R.id.nav_empty_3)
  )

  fun bindTile(context: Context, tile: ITile) {
    // A Tile shows its footer; any other ITile shows its categoryId.
    nameView.text = if (tile is Tile) tile.footer else tile.categoryId
    val route = Route.parse(tile.route(), CallingContext(itemView))
    // If the route can't be parsed, no images are loaded, and the click handler receives a null
    // route and does nothing.
    if (route != null) {
      bindImages(context, route, route.productCategory)
    }
    itemView.setOnClickListener { view: View? -> onTileClick(route, tile, view) }
  }

  fun bindCategory(context: Context, productCategory: ProductCategory) {
    nameView.text = productCategory.name
    // The route is built by hand rather than parsed, and carries the category uid and name to the
    // product list screen.
    val route = Route("/product_list", CallingContext(itemView))
    route.productCategory = productCategory.uid
    route.screenTitle = productCategory.name
    bindImages(context, route, productCategory.uid)
    itemView.setOnClickListener { view: View? -> onRouteClick(route, view) }
  }

  private fun onTileClick(route: Route?, tile: ITile, view: View?) {
    if (route != null) {
      route.enableModal()
      // The title is set at click time, so the tile's categoryId replaces whatever title the
      // parsed route carried.
      route.screenTitle = tile.categoryId
      Controller.getInstance().handleRoute(route)
    }
  }

  private fun onRouteClick(route: Route, view: View?) {
    route.enableModal()
    Controller.getInstance().handleRoute(route)
  }

  // Loads up to one product image per slot; the placeholder stays visible until an image is ready.
  private fun bindImages(context: Context, route: Route, productCategory: String?) {
    val filter = DataObjectFilter()
    val fusionId: String? = route.fusionId
    // A fusion route is matched through its assortment key, built from the fusion id and the
    // route's cid. Otherwise products are matched by category name.
    if (fusionId != null) {
      filter.descriptionContains = ProductAssortment.buildKey(fusionId, route.getCid(), null)
    } else {
      filter.firstNameContains = productCategory
    }
    val products: ArrayList<Product> = Product().findAll<Product>(filter)
    val length = imageViews.size
    for (i in 0 until length) {
      // With fewer products than slots, for example one product for three slots, slots 2 and 3 get
      // a null product and so a null image URL.
      val product: Product? = if (i < products.size) products[i] else null
      val imageView = imageViews[i]
      val emptyView = emptyViews[i]
      // Recycled holders may have hidden this placeholder in an earlier bind, so it is reset to
      // visible before each new load.
      emptyView.visibility = View.VISIBLE
      Glide.with(context)
        .load(product?.getImageUrl())
        .addListener(object : RequestListener<Drawable> {
          override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>,
            isFirstResource: Boolean
          ): Boolean {
            emptyView.visibility = View.VISIBLE
            imageView.visibility = View.INVISIBLE
            // Returning false lets Glide carry on with its own failure handling for the target.
            return false
          }

          override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: Target<Drawable>,
            dataSource: DataSource,
            isFirstResource: Boolean
          ): Boolean {
            emptyView.visibility = View.GONE
            imageView.visibility = View.VISIBLE
            // Returning false lets Glide still set the drawable on the image view; the listener
            // only switches visibility.
            return false
          }
        })
        .into(imageView)
    }
  }
}
