/*
 * Holds one product-search request and its result. The query and page number are fixed at
 * construction, and callers may set the sort key. Package-private setters let code in this package
 * fill in the response headers, suggestions and total count after the search runs. The superclass
 * receives the ProductSearch action type, the calling context and the callback.
 */
package com.veldevan.shop.network.productsearchapi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.util.CallingContext;

import java.util.List;
import java.util.Map;

public class SearchAction extends AuthAction {

	@Nullable
	private Map<String, List<String>> responseHeaders;

	@Nullable
	private List<String> suggestions;

	@NonNull
	private String query;

	@Nullable
	private String sortKey;

	private int pageNumber;
	/**
	 * Stays 0 until setTotalCount is called, so a zero alone cannot tell an empty result from one
	 * not yet filled in.
	 */
	private int totalCount;

	public SearchAction(@NonNull String query, int pageNumber, @Nullable CallingContext callingContext,
						@Nullable Callback callback) {
		super(AuthAction.AuthActionType.ProductSearch, null, callingContext, null, null, callback);
		this.query = query;
		this.pageNumber = pageNumber;
	}

	@Nullable
	public Map<String, List<String>> getResponseHeaders() {
		return responseHeaders;
	}

	@Nullable
	public String getSortKey() {
		return sortKey;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	@Nullable
	public List<String> getSuggestions() {
		return suggestions;
	}

	@NonNull
	public String getQuery() {
		return query;
	}

	public int getTotalCount() {
		return totalCount;
	}

	void setResponseHeaders(@Nullable Map<String, List<String>> responseHeaders) {
		this.responseHeaders = responseHeaders;
	}

	public void setSortKey(@Nullable String sortKey) {
		this.sortKey = sortKey;
	}

	void setSuggestions(@Nullable List<String> suggestions) {
		this.suggestions = suggestions;
	}

	void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
}
