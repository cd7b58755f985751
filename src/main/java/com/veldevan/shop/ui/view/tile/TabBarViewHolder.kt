/*
 * Renders a tab bar tile as a TabLayout whose tabs mirror the child tiles of a TabBarModelHolder.
 * Each tab shows the child's categoryId and carries the child tile as its tag. Binding keeps the
 * model in selectedTabHolder. When a tab is selected, the listener writes the child's uid back to
 * that model and passes a TabPanelModelHolder to the model's callback, and TileActionHandler
 * (tileAction) handles it. The companion also picks the initial tab from route params and stored
 * prefs, and switches tab text between medium and regular typefaces.
 */
package com.veldevan.shop.ui.view.tile

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.gateway.TextUtils2
import com.google.android.material.tabs.TabLayout
import com.selviren.mobile.sdk.a.d.h.AppHelpers
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.ITile
import com.veldevan.shop.model.Prefs
import com.veldevan.shop.model.TileType
import com.veldevan.shop.profiler.Profiler
import com.veldevan.shop.service.ProfilerService
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.ModelViewHolder
import kotlin.math.abs

class TabBarViewHolder (context: Context,
                        parent: ViewGroup)
  : ModelViewHolder<TileModelHolder>(context, parent, R.layout.tabbar_tile_view_new),
    TabLayout.OnTabSelectedListener {

  /**
   * Pairs the chosen child tile, held as the model, with the tab bar tile that owns it, so the
   * action handler can find the owner's range and read the child's children.
   */
  class TabPanelModelHolder (val owner: ITile,
                             tile: ITile)
    : TileModelHolder(tile, null) {
  }

  /**
   * The layout's root view must be the TabLayout itself; any other root makes this cast throw.
   */
  private val tabLayout = itemView as TabLayout

  init {
    tabLayout.addOnTabSelectedListener(this)
  }

  /**
   * Null after unbindModel, and then onTabSelected skips the callback.
   */
  private var selectedTabHolder: TabBarModelHolder? = null

  override fun bindModel(newModel: TileModelHolder) {
    performanceProfiler?.start()

    AppHelpers.pushProfiler(profiler)

    super.bindModel(newModel)

    // Any TileModelHolder other than a TabBarModelHolder throws ClassCastException here.
    newModel as TabBarModelHolder

    // Filter tab bars hide the selection indicator by giving it zero height.
    if (newModel.tileType == TileType.TabBarFilter) {
      tabLayout.setSelectedTabIndicatorHeight(0)
    }

    val inflater = LayoutInflater.from(itemView.context)

    val tabCount = tabLayout.tabCount

    val children = newModel.children

    // Grow or shrink the tab list to match the number of child tiles
    val diff = tabCount - children.size

    // Example: 3 tabs and 5 children give diff -2, so two tabs are appended. 5 tabs and 3 children
    // give diff 2, so the first two are removed and the remaining three are relabelled below.
    if (diff < 0) {
      repeat(abs(diff)) {
        val tab = tabLayout.newTab()
        // The TextView custom view is cast back by the loop below and by the selection listeners.
        val view = inflater.inflate(R.layout.simple_label_tile_view_new, tabLayout, false) as TextView
        tab.customView = view
        tabLayout.addTab(tab)
      }
    }
    else if (diff > 0) {
      repeat(diff) {
        tabLayout.removeTabAt(0)
      }
    }

    // After resizing, the tab count equals the child count, so each index resolves.
    for ((index, tile) in children.withIndex()) {
      val tab = tabLayout.getTabAt(index)
      tab!!
      val view = tab.customView as TextView
      view.text = tile.categoryId
      tab.tag = tile

      // select() dispatches to the listener registered in init, which can invoke the callback.
      if (tile.uid == newModel.selectedTileUid) {
        tab.select()
      }
    }

    selectedTabHolder = newModel

    performanceProfiler?.end(newModel)

    profiler?.let { AppHelpers.popProfiler(it) }
  }

  override fun unbindModel() {
    selectedTabHolder = null

    super.unbindModel()
  }

  override fun onTabReselected(tab: TabLayout.Tab) {

  }

  /**
   * The as? cast leaves tabs without a TextView untouched.
   */
  override fun onTabUnselected(tab: TabLayout.Tab) {
    val textView = tab.customView as? TextView
    textView?.typeface = regularTypeface
  }

  /**
   * Stores the chosen uid on the bound model so a rebind reselects the same tab. The medium
   * typeface is applied even when no model is bound.
   */
  override fun onTabSelected(tab: TabLayout.Tab) {
    val tile = tab.tag as? ITile
    val holder = selectedTabHolder
    if (tile != null && holder != null) {
      holder.selectedTileUid = tile.uid
      val callback = holder.callback
      callback?.invoke(this, TabPanelModelHolder(holder, tile))
    }
    val textView = tab.customView as TextView
    textView.typeface = mediumTypeface
  }

  companion object {
    /**
     * Function-typed entry points backed by the TileActionHandler and TileTransformer objects.
     */
    val tileAction: (ModelViewHolder<TileModelHolder>, TileModelHolder, TileActionContext) -> Unit = TileActionHandler

    val tileTransformer: (TileToModelHolderTransformerContext, ITile, MutableList<ModelHolder>) -> Unit = TileTransformer

    // Profiler

    private val performanceProfiler: PerformanceProfiler? = null

    init {
      PerformanceProfiler.forClass(javaClass)

      ProfilerService.instance.findProfiler(javaClass)
    }

    private val profiler: Profiler? = null

    // Fonts

    @JvmStatic private val regularTypeface = TextUtils2.loadTypeface("fonts/Calibre-Regular.otf")
    @JvmStatic private val mediumTypeface = TextUtils2.loadTypeface("fonts/Calibre-Medium.otf")

    /**
     * A "gender" of "female" or "male" maps to a Config uid. Any other gender, or none, falls back
     * to the "tile" param. A valid choice is saved to Prefs, and the stored value is returned
     * when the check fails or nothing was chosen.
     */
    fun resolveTileUid(route: Route?): String? {
      val tabParam = route?.params?.get("tile")
      val genderParam = route?.params?.get("gender")

      val tabMap = mapOf(
        "female" to Config.instance.homeTabWomenTileUid,
        "male" to Config.instance.homeTabMenTileUid
      )

      // Example: gender "male" with tile "x" yields homeTabMenTileUid unless that is null. Gender
      // "kids" yields "x". No route yields null, so the stored tab is returned.
      val desiredUid = if (genderParam != null) {
        tabMap[genderParam] ?: tabParam
      } else {
        tabParam
      }

      desiredUid?.takeIf { !it.isNullOrEmpty() }?.let {
        Prefs.getInstance().lastSelectedShopHomeTab = it
      }

      val selectedUid = desiredUid.takeIf { !desiredUid.isNullOrEmpty() }
        ?: Prefs.getInstance().lastSelectedShopHomeTab

      return selectedUid
    }
  }
}
