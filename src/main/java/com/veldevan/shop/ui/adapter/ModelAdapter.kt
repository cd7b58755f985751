/*
 * Holds an ordered list of ModelHolder items for a RecyclerView and builds each row's holder from
 * a factory registered under the item's type. Every mutation follows one path. It checks indices,
 * logging bad ones to AnalyticsService instead of throwing. It runs the insertion or deletion
 * processors, updates the list, tells the optional items listener, then posts the matching
 * RecyclerView notification. Bound holders that implement LifecycleListener are tracked from bind
 * to recycle so pause and resume reach them. An optional precache registry runs a per-type
 * callback on items added by insertItems or replaceItems.
 */
package com.veldevan.shop.ui.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.veldevan.shop.service.AnalyticsService
import com.veldevan.shop.ui.IPrecacheRegistry
import com.veldevan.shop.ui.view.tile.LifecycleListener

/**
 * Callback handed a batch of items being inserted into or removed from the adapter.
 */
private typealias Processor = (List<ModelHolder>) -> Unit

open class ModelAdapter(
    private val context: Context,
    private val _viewHolderFactories: MutableMap<Int, ViewHolderFactory<ModelViewHolder<ModelHolder>>> = HashMap()
) :
    RecyclerView.Adapter<ModelViewHolder<ModelHolder>>() {

    /**
     * Holds only currently bound holders that implement LifecycleListener; a set, so rebinding the
     * same holder does not add it twice.
     */
    private val lifecycleListeners: MutableSet<LifecycleListener> = HashSet()
    private var items: MutableList<ModelHolder> = mutableListOf()
    /**
     * When false, replaceItems skips processors, precaching and notifyDataSetChanged;
     * removeItemsInRange turns it off so it can post its own narrower removal.
     */
    private var notificationsEnabled = true
    private var precacheRegistry: IPrecacheRegistry<(ModelHolder) -> Unit>? = null
    private val insertionProcessors = mutableListOf<Processor>()
    private val deletionProcessors = mutableListOf<Processor>()
    private var itemsListener: ((List<ModelHolder>) -> Unit)? = null

    /**
     * For each item whose type the registry reports as cached, runs the callback the registry
     * returns for that type; does nothing when no registry is set.
     */
    private fun precacheItems(items: List<ModelHolder>) {
        val registry = precacheRegistry ?: return
        items.asSequence().filter { registry.isCached(it.type) }.forEach {
            registry.get(it.type)?.let { fn ->
                fn(it)
            }
        }
    }

    /**
     * Accepts 0 through size - 1; on an empty list the range 0..-1 is empty, so every index fails.
     */
    private fun isValidIndex(index: Int) = index in 0..(items.size - 1)

    /**
     * Bad indices are logged as unexpected errors rather than thrown, so the calling mutation
     * simply does nothing.
     */
    private fun reportInvalidIndex(index: Int) {
        AnalyticsService.getInstance().logUnexpectedError(
            IllegalArgumentException(
                "Invalid index: $index, size = ${items.size}"
            )
        )
    }

    /**
     * A processor already present by equality is not added again, so the same lambda instance runs
     * once per batch; returns this for chaining.
     */
    fun addInsertionProcessor(itemsProcessor: Processor): ModelAdapter {
        if (!insertionProcessors.contains(itemsProcessor)) {
            insertionProcessors.add(itemsProcessor)
        }
        return this
    }

    fun addDeletionProcessor(itemsProcessor: Processor): ModelAdapter {
        if (!deletionProcessors.contains(itemsProcessor)) {
            deletionProcessors.add(itemsProcessor)
        }
        return this
    }

    fun removeItem(index: Int) {
        if (!isValidIndex(index)) {
            return reportInvalidIndex(index)
        }
        // Deletion processors get a one-item list holding the entry after it has left the list.
        val removed = items.removeAt(index)
        if (deletionProcessors.isNotEmpty()) {
            val list = listOf(removed)
            deletionProcessors.forEach { it(list) }
        }
        itemsListener?.invoke(items)
        notifyItemRemoved(index)
    }

    /**
     * Removes count items from startIndex, e.g. (2, 3) gives range 2..4; both ends must be valid
     * or nothing changes and the error is logged.
     */
    fun removeItemRange(startIndex: Int, count: Int) {
        if (count == 0) return
        val range = startIndex until (startIndex + count)
        if (!isValidIndex(range.first) || !isValidIndex(range.last)) {
            AnalyticsService.getInstance().logUnexpectedError(
                IllegalArgumentException(
                    "Invalid index range: $range, size = ${items.size}"
                )
            )
            return
        }
        if (deletionProcessors.isNotEmpty()) {
            // Processors run before removal, so this sublist view still holds the entries about to
            // go.
            val list = items.subList(range.first, range.last + 1)
            deletionProcessors.forEach { it(list) }
        }
        // Removing at startIndex each pass works because later items shift down; range only
        // supplies how many passes.
        for (i in range) {
            items.removeAt(startIndex)
        }
        itemsListener?.invoke(items)
        notifyItemRangeRemoved(startIndex, count)
    }

    /**
     * Rebuilds the list without the indices in range, e.g. 1..2 on five items keeps positions 0, 3
     * and 4. Notifications are switched off so replaceItems neither calls processors nor posts a
     * full refresh; this method posts a range removal instead and restores the previous flag at
     * the end.
     */
    fun removeItemsInRange(range: IntRange) {
        val prevNotifier = notificationsEnabled
        notificationsEnabled = false
        val hasDeletionProcessors = deletionProcessors.isNotEmpty()
        val deletedList: ArrayList<ModelHolder>? = if (hasDeletionProcessors) {
            ArrayList(range.last - range.first + 1)
        } else {
            null
        }
        val newItems = items.filterIndexed { index: Int, item: ModelHolder ->
            val deleting = index in range.first..range.last
            if (hasDeletionProcessors && deleting)
                deletedList?.add(item)
            !deleting
        }
        replaceItems(newItems)
        if (hasDeletionProcessors) {
            // Deletion processors receive only the removed items, collected during the filter.
            deletionProcessors.forEach { it(deletedList!!) }
        }
        notifyItemRangeRemoved(range.first, range.count())
        notificationsEnabled = prevNotifier
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int): Int {
        return items[position].type
    }

    /**
     * Returns the backing list itself, so edits made through it skip processors, the items
     * listener and notifications.
     */
    fun getItems(): MutableList<ModelHolder> {
        return items
    }

    fun hasViewHolderFactory(viewType: Int): Boolean {
        return _viewHolderFactories.containsKey(viewType)
    }

    /**
     * Linear search by equals; returns -1 for null or when the item is absent.
     */
    fun indexOfItem(item: ModelHolder?): Int {
        return if (item != null) {
            for ((index, modelHolder) in items.withIndex()) {
                if (modelHolder == item) return index
            }
            -1
        } else {
            -1
        }
    }

    /**
     * Unlike removal, index may equal size to append, e.g. 3 on a three-item list.
     */
    fun insertItem(index: Int, insertion: ModelHolder) {
        if (index !in 0..items.size) {
            reportInvalidIndex(index)
            return
        }
        items.add(index, insertion)
        if (insertionProcessors.isNotEmpty()) {
            val list = listOf(insertion)
            insertionProcessors.forEach { it(list) }
        }
        itemsListener?.invoke(items)
        notifyItemInserted(index)
    }

    fun insertItems(startIndex: Int, insertion: List<ModelHolder>) {
        if (startIndex !in 0..items.size) {
            reportInvalidIndex(startIndex)
            return
        }
        // Precaching and insertion processors run before the new items join the list.
        precacheItems(insertion)
        insertionProcessors.forEach { it(insertion) }
        items.addAll(startIndex, insertion)
        itemsListener?.invoke(items)
        notifyItemRangeInserted(startIndex, insertion.size)
    }

    @Deprecated("")
    fun setItemsListener(itemsProcessor: (List<ModelHolder>) -> Unit): ModelAdapter {
        itemsListener = itemsProcessor
        return this
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ModelViewHolder<ModelHolder> {
        // A factory must be registered for every type present in the list; a missing one throws
        // here.
        val viewHolderFactory = _viewHolderFactories[viewType]!!
        return viewHolderFactory.createViewHolder(context, parent)
    }

    /**
     * Dropping the holder from lifecycleListeners before unbinding keeps pause and resume from
     * reaching recycled rows.
     */
    override fun onViewRecycled(holder: ModelViewHolder<ModelHolder>) {
        if (holder is LifecycleListener) {
            lifecycleListeners.remove(holder)
        }

        holder.unbindModel()
    }

    override fun onBindViewHolder(holder: ModelViewHolder<ModelHolder>, position: Int) {
        if (holder is LifecycleListener) {
            lifecycleListeners.add(holder)
        }
        holder.bindModel(items[position])
    }

    fun pauseLifecycleListeners() {
        lifecycleListeners.forEach { it.onPause() }
    }

    fun resumeLifecycleListeners() {
        lifecycleListeners.forEach { it.onResume() }
    }

    fun setPrecacheRegistry(precacheRegistry: IPrecacheRegistry<(ModelHolder) -> Unit>): ModelAdapter {
        this.precacheRegistry = precacheRegistry
        return this
    }

    /**
     * Stores the factory under its own type, replacing any earlier one for that type; the cast
     * lets it sit in the map typed for generic ModelHolder holders.
     */
    @Suppress("UNCHECKED_CAST")
    fun registerViewHolderFactory(viewHolderFactory: ViewHolderFactory<out ModelViewHolder<*>>) {
        _viewHolderFactories[viewHolderFactory.type] =
            viewHolderFactory as ViewHolderFactory<ModelViewHolder<ModelHolder>>
    }

    /**
     * Deletion processors see the old contents and insertion processors the new ones, both only
     * while notifications are enabled.
     */
    fun replaceItems(newAdapterItems: List<ModelHolder>) {
        if (notificationsEnabled) {
            deletionProcessors.forEach { it(items) }
        }

        // Copying first means passing the adapter's own list from getItems is not emptied by clear
        // before being re-added.
        val newList = newAdapterItems.toList()
        items.clear()
        items.addAll(newList)

        itemsListener?.invoke(items)

        if (notificationsEnabled) {
            insertionProcessors.forEach { it(newAdapterItems) }
            precacheItems(items)
            notifyDataSetChanged()
        }
    }
}
