package com.veldevan.shop.network.atgapi.api;

import androidx.annotation.NonNull;

import com.veldevan.shop.model.DataObject;
import com.veldevan.shop.model.DataObjectFilter;
import com.veldevan.shop.model.Order;
import com.veldevan.shop.model.OrderState;
import com.veldevan.shop.network.AuthAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives a paged fetch of order history. Each loaded page triggers the next fetch through
 * ATGOrderHistorySyncAPI until hasMorePages() returns false.
 */
class ATGOrderHistorySyncPaginationHelper {
	// pagination settings
	private int totalResults = Integer.MAX_VALUE;
	private int pageSize;

	// current state
	private int pageIndex = -1;
	/**
	 * Holds orders from every page loaded so far. hasMorePages() checks stored orders against this
	 * list with contains().
	 */
	private List<Order> orders = new ArrayList<>();
	private DataObject dataObject;
	private AuthAction authAction;

	ATGOrderHistorySyncPaginationHelper(int pageSize, @NonNull AuthAction authAction) {
		this.pageSize = pageSize;
		this.authAction = authAction;
		this.dataObject = authAction.getDataObject();
	}

	/**
	 * Called once per loaded page. The index and totals are updated before the next fetch starts,
	 * because that fetch receives this helper and reads its state.
	 */
	void onPageLoaded(int totalResults, List<Order> orders) {
		// stop when no more pages are needed
		if (!hasMorePages()) {
			return;
		}

		// advance to next page
		pageIndex += 1;

		// Integer.MAX_VALUE means the total is unknown, so the previous total is kept
		if (totalResults != Integer.MAX_VALUE) {
			this.totalResults = totalResults;
		}
		this.orders.addAll(orders);

		// once page is loaded and advanced, try to fetch the next page
		ATGOrderHistorySyncAPI.fetchOrderHistoryPage(authAction, this);

	}

	/**
	 * totalResults starts at Integer.MAX_VALUE, so this first test cannot stop the initial load.
	 * With 23 results and a page size of 10, ceil(2.3) = 3, so loading stops once pageIndex
	 * reaches 3. After the first page, loading continues only while one of the local checks below
	 * asks for it.
	 */
	boolean hasMorePages() {
		// all API results have been fetched
		if (pageIndex >= (int) Math.ceil((float) totalResults / pageSize)) return false;

		// this is the first page, don't need to do anything fancy
		if (pageIndex == -1) return true;

		// more results remain than incomplete orders stored locally, keep loading
		DataObjectFilter filter = new DataObjectFilter();
		filter.orderState = OrderState.INCOMPLETE;
		if (totalResults > new Order(dataObject).findAll(filter).size())
			return true;

		// keep loading while a matching incomplete order is missing from the fetched results
		boolean hasNonFetchedIncompleteOrders = false;
		DataObjectFilter incompleteFilter = new DataObjectFilter();
		incompleteFilter.orderState = OrderState.INCOMPLETE;
		List<Order> incompleteOrders = new Order(dataObject).findAll(incompleteFilter);
		for (Order order : incompleteOrders) {
			if (order.isExpired(authAction.getCallingContext().hasContext()) && !orders.contains(order)) {
				hasNonFetchedIncompleteOrders = true;
				break;
			}
		}
		return hasNonFetchedIncompleteOrders;
	}

	/**
	 * For example, pageIndex 2 with pageSize 10 gives "pageRange=2:10".
	 */
	String pageRangeKey() {
		return new StringBuilder("pageRange=").append(pageIndex).append(":").append(pageSize).toString();
	}
}
