/*
 * Shows a list screen of either home tiles or product categories, chosen from the fragment's
 * current route. runAction reads the route and fills the adapter and title. The adapter is created
 * in onCreate and attached to the RecyclerView in onViewCreated, which then calls refreshModel.
 * While the fragment is started, it listens to DBStatus and ModelContextStatus and refreshes after
 * forced database updates or logout-driven context changes. The search and bag menu actions each
 * open a modal route through RouterService.
 */
package com.veldevan.shop.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.gateway.TextUtils2
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.RouterService
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DBStatus
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.HomeTile
import com.veldevan.shop.model.ITile
import com.veldevan.shop.model.ModelContextStatus
import com.veldevan.shop.model.ProductCategory
import com.veldevan.shop.model.Tile
import com.veldevan.shop.model.findByUid
import com.veldevan.shop.util.CallingContext

/**
 * Computed once from the class name and returned by getPageName.
 */
private val PAGE_NAME: String = TextUtils2.getKotlinClassName(VisualNavigationFragment::class.java)

class VisualNavigationFragment : BaseFragment(),
  DBStatus.DBStatusListener,
  ModelContextStatus.ModelContextStatusListener {
  private var titleView: TextView? = null
  private var adapter: VisualNavAdapter? = null
  private fun onSearchMenuClick(it: MenuItem): Boolean {
    val route = Route(
      "/product_search",
      CallingContext(this)
    )
    route.enableModal()
    RouterService.getInstance().navigate(route)
    return true
  }

  private fun onBagClick(view: View?) {
    val route = Route(
      "/shopping_bag",
      CallingContext(this)
    )
    route.enableModal()
    RouterService.getInstance().navigate(route)
  }

  override fun runAction(callback: Runnable) {
    val route: Route? = this.route
    // A tile uid takes priority over a product category. If the route has neither, or is null,
    // nothing is loaded but the callback still runs.
    if (route?.tile != null) {
      val home: HomeTile? = HomeTile.create(null).findByUid(route.tile)
      // The children are copied into a new ArrayList. A missing HomeTile passes null to setTiles
      // and leaves the title null.
      adapter?.setTiles(home?.children?.let { ArrayList(it) })
      titleView?.text = home?.categoryId
    } else if (route?.productCategory != null) {
      val dof = DataObjectFilter()
      // With shop-home preview on, the category is treated as a tile zone name. Otherwise it
      // filters product categories by name.
      if (Config.instance.isShopHomePreviewEnabled) {
        dof.zoneName = route.productCategory

        val tempArr: ArrayList<Tile> = Tile().findAll<Tile>(dof)
        var arr: ArrayList<ITile>? = ArrayList<ITile>()
        for (t in tempArr) {
          // Only visible tiles reach the adapter.
          if (t.isVisible) {
            arr!!.add(t)
          }
        }
        adapter?.setTiles(arr)
        // The title falls back from categoryId to altText to an empty string. It becomes null only
        // when no tile has that uid.
        titleView?.text = Tile().findByUid(route.productCategory)
          ?.let { it.categoryId ?: it.altText ?: "" }
      } else {
        dof.firstNameContains = route.productCategory
        adapter?.setProductCategories(ProductCategory().findAll<ProductCategory>(dof))
        titleView?.text =
          ProductCategory().findByUid(route.productCategory)?.name
      }
    }
    // This runs on every path, including when the route matched nothing.
    callback.run()
  }

  override fun onStatusChanged(dbStatus: DBStatus) {
    // Only finished updates flagged as forced trigger a refresh; other DB status changes are
    // ignored.
    if (dbStatus.statusType == DBStatus.StatusType.UPDATE_FINISHED && dbStatus.forced) refreshModel()
  }

  override fun onStatusChanged(status: ModelContextStatus) {
    if (status.getStatus() === ModelContextStatus.StatusType.LOGOUT_MODEL_CONTEXT_CHANGE) refreshModel()
  }

  override fun onCreate(args: Bundle?) {
    super.onCreate(args)
    // The fragment is attached before onCreate, so context is expected to be non-null here.
    adapter = VisualNavAdapter(context!!)
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    inflater.inflate(R.menu.menu_shop, menu)
    // The shop menu is inflated before the superclass hook runs, so the search and bag items exist
    // when they are looked up below.
    super.onCreateOptionsMenu(menu, inflater)
    val searchItem = menu.findItem(R.id.search)
    searchItem.setOnMenuItemClickListener(::onSearchMenuClick)
    val bagMenuItem = menu.findItem(R.id.menu_bag)
    val view = bagMenuItem.actionView
    // Clicks on the bag item are wired to its action view. If the item has no action view, no
    // click handler is set.
    view?.setOnClickListener(::onBagClick)
  }

  override fun onCreateView(
    inflater: LayoutInflater?,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater?.inflate(
      R.layout.fragment_visual_nav,
      container,
      false
    )
  }

  override fun onStart() {
    super.onStart()
    // Listeners are added here and removed in onStop, so refreshes only happen while the fragment
    // is started.
    DBStatus.addListener(this)
    ModelContextStatus.addListener(this)
    val route = this.route
    showMessage(route?.message)
  }

  override fun onStop() {
    super.onStop()
    DBStatus.removeListener(this)
    ModelContextStatus.removeListener(this)
  }

  override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    titleView = view?.findViewById(R.id.visual_nav_title)
    val recycler = view?.findViewById<RecyclerView>(R.id.visual_nav_recycler)
    val decor = DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)
    decor.setDrawable(resources.getDrawable(R.drawable.kb_screen_recycler_divider))
    recycler?.setLayoutManager(LinearLayoutManager(context))
    recycler?.addItemDecoration(decor)
    recycler?.setAdapter(adapter)
    // This runs after the adapter and title view are in place, so the loaded data has views to
    // fill.
    refreshModel()
  }

  override fun getPageName(): String =
    PAGE_NAME
}
