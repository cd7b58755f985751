package com.veldevan.shop.ui.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.DataObjectSort
import com.veldevan.shop.model.Store
import com.veldevan.shop.service.SelectedStoreService
import com.veldevan.shop.ui.adapter.CardViewItemDecoration
import com.veldevan.shop.util.CallingContext
import app.gateway.TextUtils2

/**
 * Used as this fragment's pageName.
 */
private val TAG: String = TextUtils2.getKotlinClassName(BopisStoreSelectorFragment::class.java)

/**
 * Lets the shopper pick a store from active stores, searchable by text. The choice is written to
 * SelectedStoreService only when Done is tapped.
 */
class BopisStoreSelectorFragment : BaseFragment() {

    override val pageName: String
        get() = TAG

    private var adapter = BopisStoresAdapter()

    private var searchField: EditText? = null
    private var clearButton: View? = null
    private var recyclerView: RecyclerView? = null

    private var stores = arrayListOf<Store>()
    private var selectedStore: Store? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.bopis_store_select_list_fragment, container, false)

        // Seeded from the current bopis store, so that store starts checked and is moved to the
        // top of the list.
        selectedStore = SelectedStoreService.getInstance().bopisStore
        emptyStateFlipper = view.findViewById(R.id.empty_state_flipper)
        val layoutManager = LinearLayoutManager(activity)
        val itemDecoration = CardViewItemDecoration()
        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView?.addItemDecoration(itemDecoration)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.adapter = adapter

        searchField = view.findViewById(R.id.search_field)
        clearButton = view.findViewById(R.id.clear_button)

        searchField?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            // Every edit, including clearing, triggers a full requery through refreshModel. There
            // is no debouncing between keystrokes.
            override fun afterTextChanged(s: Editable) {
                refreshModel()
            }
        })

        clearButton?.setOnClickListener {
            // Setting null empties the field, which fires afterTextChanged and so reloads the
            // unfiltered list.
            searchField?.setText(null)
        }

        return view
    }

    override fun onStart() {
        super.onStart()
        showMessageResource(R.string.message_loading)
    }

    /**
     * Rebuilds the list from the current search text, then runs the callback. Excluded uids and
     * non-active stores are filtered out. Search results are sorted by name; with an empty search,
     * the list is sorted by distance, ascending in both cases.
     */
    override fun runAction(runnable: Runnable) {

        val direction = DataObjectSort.SortDirection.ASCENDING
        val storeFilter = DataObjectFilter()
        storeFilter.uids = Config.instance.storeInventoryExclusions
        storeFilter.storeStatus = Store.StoreStatus.Active

        val text: String = searchField?.text.toString()
        stores = if (text.isNotEmpty()) {
            storeFilter.fileName = text
            Store(null).queryList(storeFilter, DataObjectSort(DataObjectSort.SortName.Name, direction))
        } else {
            Store(null).queryList(storeFilter, DataObjectSort(DataObjectSort.SortName.Distance, direction))
        }

        // The selected store moves to position 0 only if it is already in the results, and it is
        // never added otherwise. The contains check relies on Store equality.
        selectedStore?.let {
            if (stores.contains(it)) {
                stores.remove(it)
                stores.add(0, it)
            }
        }

        adapter.setStores(stores)
        runnable.run()
    }

    /**
     * With no stores, the no-results message appears only when search text is present; otherwise
     * the empty state has no text. When stores exist, child 1 is shown, and the guard skips
     * reassigning it if it is already displayed.
     */
    override fun onModelUpdated(scrollToTop: Boolean) {
        when {
            stores.size == 0 -> {
                val emptyText: String? = if (searchField?.text.toString().isNotEmpty()) {
                    Controller.getInstance().getString(R.string.message_no_stores_found)
                } else {
                    null
                }

                emptyStateFlipper.showEmptyState(emptyText, null, null, null)
            }
            else -> {
                emptyStateFlipper.let {
                    if (it.displayedChild != 1) it.displayedChild = 1
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.done, menu)
        menu.findItem(R.id.menu_item_done)
                .setOnMenuItemClickListener {
                    // The selection is committed only here; tapping a row changes just the local
                    // selectedStore.
                    SelectedStoreService.getInstance().selectedStore = selectedStore
                    val route = Route("/close", CallingContext(this@BopisStoreSelectorFragment))
                    Controller.getInstance().handleRoute(route)
                    return@setOnMenuItemClickListener true
                }
    }


    private inner class BopisStoresAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var stores: List<Store> = arrayListOf()


        fun setStores(stores: List<Store>) {
            this.stores = stores
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return stores.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.bopis_store_list_item, parent, false)
            return BopisStoreViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as BopisStoreViewHolder).bind(stores[position])
        }


        private inner class BopisStoreViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val nameView: TextView = view.findViewById(R.id.bopis_store_name)
            private val addressView: TextView = view.findViewById(R.id.bopis_store_address)
            private val detailsView: View = view.findViewById(R.id.bopis_store_details)
            private val radioButton: RadioButton = view.findViewById(R.id.bopis_store_radio)

            /**
             * The distance is appended to the name only when formattedDistance is non-empty.
             */
            fun bind(store: Store) {
                val formattedDistance = store.formattedDistance
                if (TextUtils.isEmpty(formattedDistance)) {
                    nameView.text = store.storeName
                } else {
                    nameView.text = getString(R.string.message_format_store_name_with_distance, store.storeName, formattedDistance)
                }

                addressView.text = store.formattedAddress

                // Rebinding every row keeps exactly one radio checked after the selection moves.
                itemView.setOnClickListener {
                    selectedStore = store
                    adapter.notifyDataSetChanged()
                }
                detailsView.setOnClickListener {
                    // Opens the store details modally without changing the selection.
                    val route = Route("/store", CallingContext(view))
                    route.store = store.uid
                    route.enableModal()
                    Controller.getInstance().handleRoute(route)
                }

                // Compared by uid, so a different Store instance for the same store still shows as
                // checked.
                radioButton.isChecked = store.uid == selectedStore?.uid
            }

        }
    }
}
