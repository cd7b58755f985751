/*
 * Feeds address suggestions to an auto-complete dropdown. Callers replace the whole list through
 * updateSuggestions, and the dropdown redraws from it. The filter never narrows or reloads
 * anything, so typed text does not change the shown rows. Rows are recycled, and a view holder is
 * cached in each row's tag.
 */
package com.veldevan.shop.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.veldevan.shop.R
import com.veldevan.shop.model.CanadaPostAddressSuggestion

internal class AutoCompleteAddressAdapter(context: Context) : BaseAdapter(), Filterable {
	private val inflater = LayoutInflater.from(context)
	/**
	 * This one filter instance is returned on every getFilter call.
	 */
	private val filter = NoFilter()
	private val suggestions = ArrayList<CanadaPostAddressSuggestion>()

	fun getSuggestion(position: Int): CanadaPostAddressSuggestion {
		return suggestions[position]
	}

	fun updateSuggestions(newSuggestions: List<CanadaPostAddressSuggestion>) {
		// The list is cleared and refilled in place, so NoFilter, which holds the same list, sees
		// the new content.
		this.suggestions.clear()
		this.suggestions.addAll(newSuggestions)
		notifyDataSetChanged()
	}

	override fun getCount(): Int {
		return suggestions.size
	}

	override fun getFilter(): Filter {
		return filter
	}

	override fun getItem(position: Int): Any {
		return suggestions[position]
	}

	override fun getItemId(position: Int): Long {
		return 0
	}

	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
		// A recycled row keeps its holder in its tag. Only new rows are inflated and tagged, so
		// findViewById runs once per row view.
		val view = convertView ?: inflater.inflate(R.layout.address_suggestion, parent, false)

		val holder: AddressSuggestionViewHolder = if (convertView == null) {
			val viewHolder = AddressSuggestionViewHolder(view)
			view.tag = viewHolder
			viewHolder
		} else {
			view.tag as AddressSuggestionViewHolder
		}

		val suggestion = suggestions[position]
		// The title shows the province and the description shows the street.
		holder.title.text = suggestion.province
		holder.description.text = suggestion.street

		return view
	}

	private class AddressSuggestionViewHolder(view: View) {
		val title: TextView = view.findViewById(R.id.address_suggestion_title)
		val description: TextView = view.findViewById(R.id.address_suggestion_desciption)
	}

	inner class NoFilter : Filter() {
		/**
		 * Returns the current list object and its size unchanged, whatever the constraint.
		 */
		override fun performFiltering(constraint: CharSequence): FilterResults {
			val filterResults = FilterResults()
			filterResults.values = suggestions
			filterResults.count = suggestions.size
			return filterResults
		}

		/**
		 * Because nothing happens here, the shown rows change only through updateSuggestions.
		 */
		override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
			// No-op
		}
	}
}
