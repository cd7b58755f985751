package com.veldevan.shop.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.model.ProductCategoryFilter
import com.veldevan.shop.model.ProductCategoryFilterValue
import com.veldevan.shop.service.AnalyticsService
import com.veldevan.shop.util.CallingContext

class ProductFilterAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /*
        Represents a hierarchical structure of a filter with its values in a flat list. For example, keys might
        be [category, color] with values [S, M, L, Ivory, Blue] arranges such that each value is placed after its
        category header: [category, S, M, L, color, Ivory, Blue].
    */
    private var availableFiltersAndValues: ArrayList<Any?> = arrayListOf()

    /**
     * Selected values are keyed by filter uid. A key stays in the map with an empty list after all
     * of its values are deselected.
     */
    private var selectedFilterValues = hashMapOf<String, ArrayList<ProductCategoryFilterValue>>()

    /**
     * Header rows use view type 0. Every other entry, null included, is treated as a value row.
     */
    private val valueViewType = 1

    override fun getItemCount(): Int {
        return availableFiltersAndValues.size
    }

    override fun getItemViewType(position: Int): Int {
        return when (availableFiltersAndValues[position]) {
            is ProductCategoryFilter -> 0
            else -> valueViewType
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts follow from the view type, because onCreateViewHolder builds a
        // FilterHeaderViewHolder only for type 0.
        if (getItemViewType(position) == 0) {
            (holder as FilterHeaderViewHolder).bindFilter(availableFiltersAndValues[position] as ProductCategoryFilter)
        } else {
            // It should be safe to get the value(s) associated to a filter header if they are present at this point.
            val filterValue = availableFiltersAndValues[position] as ProductCategoryFilterValue

            // Traverse backwards through the list until a header is found (never more than 1 header for a set
            // of values.)
            for (i in position downTo 0) {
                // Starting at the value's own position does no harm, since a value is never a
                // header. If no header comes before it, the holder is left unbound.
                val qpfvAndOrcf = availableFiltersAndValues[i]
                if (qpfvAndOrcf is ProductCategoryFilter) {
                    (holder as FilterValueViewHolder).bind(qpfvAndOrcf.uid, filterValue)
                    return
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return if (viewType == 0) {
            val view = inflater.inflate(R.layout.filter_header, parent, false)
            FilterHeaderViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.filter_value, parent, false)
            FilterValueViewHolder(view)
        }
    }

    inner class FilterValueViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(filterUid: String, filterValue: ProductCategoryFilterValue) {
            (itemView as TextView).text = filterValue.name
            // The listener is replaced on every bind, so it always captures the filter uid and
            // value of the current position.
            itemView.setOnClickListener {
                view ->
                    val textView = itemView as TextView
                    textView.isSelected = !textView.isSelected
                    (itemView as TextView).setTextColor(if ((itemView as TextView).isSelected) getSelectedColor() else getUnselectedColor())

                    var filterValues = selectedFilterValues[filterUid]
                    if (filterValues == null) {
                        // Create it.
                        filterValues = arrayListOf()
                    }

                    if (itemView.isSelected) {
                        if (!filterValues.contains(filterValue)) {
                            // Only prevent it from containing duplicates.
                            filterValues.add(filterValue)
                        }
                    } else {
                        filterValues.remove(filterValue)
                    }

                    // The list is written back because a newly created list is not yet in the map.
                    selectedFilterValues[filterUid] = filterValues
                    val route = Route("/tap", CallingContext(itemView))
                    route.setAnalyticsInvokerName(filterValue.name)
                    AnalyticsService.getInstance().trackRoute(route, true)
            }
            // Selection is restored from the map on each bind because a recycled view still
            // carries the isSelected state of its previous row.
            itemView.isSelected = selectedFilterValues[filterUid]?.contains(filterValue) == true
            (itemView as TextView).setTextColor(if (itemView.isSelected) getSelectedColor() else getUnselectedColor())
        }
    }

    inner class FilterHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView = itemView.findViewById<TextView>(R.id.filter_header_title)

        fun bindFilter(filter: ProductCategoryFilter) {
            titleView.text = filter.name
        }
    }
}
