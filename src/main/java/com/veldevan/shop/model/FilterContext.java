/*
 * Encodes product-list filters as one string of "key:::value" entries joined by "|||", and reads
 * single entries back out of it. The search-based constructor builds the string from a search
 * term, a store inventory mode, an attribute flag and an assortment. The assortment-based
 * constructor and fromAssortment produce only the assortment entry. The category, search and
 * inventory-mode getters re-split filterString on every call, so they need it to be non-null.
 * Attribute maps are kept beside the string rather than encoded in it.
 */
package com.veldevan.shop.model;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.veldevan.kernel.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterContext {

    private String filterString;
    private Map<String, List<String>> attributes;
    private String assortmentUid;

    public FilterContext(@Nullable String filterString) {
        this.filterString = filterString;
    }

    @Nullable
    public static FilterContext fromAssortment(@Nullable ProductAssortment assortment) {
        // A null assortment gives null, and so does a built string that is empty.
        if(assortment == null) {
            return null;
        }

        ProductCategory category = null;

        FilterContext context = new FilterContext(assortment, category, null,null);
        if(TextUtils.isEmpty(context.filterString)) {
            return null;
        }

        return context;
    }

    /**
     * A null map is ignored. The first non-null map is stored as the caller's own object, so later
     * calls putAll into that same map, and on duplicate keys the later lists overwrite the earlier
     * ones.
     */
    public void addAttributes(@Nullable Map<String, List<String>> attributes) {
        if(attributes == null) {
            return;
        }

        if(this.attributes == null) {
            this.attributes = attributes;
            return;
        }

        this.attributes.putAll(attributes);
    }

    @Nullable
    public String getFilterString() {
        return filterString;
    }

    @Nullable
    String getAssortmentUid() {
        return assortmentUid;
    }

    @Nullable
    String getProductCategory() {
        // The separator is quoted with \Q...\E because "|" is regex alternation. For example,
        // "search:::shoes|||productAssortment:::a1" splits into "search:::shoes" and
        // "productAssortment:::a1".
        String[] filters = filterString.split("\\Q|||\\E");

        for(String filter : filters) {
            new ProductCategory(null);
            if(filter.startsWith("product_category")) {
                String[] parts = filter.split(":::");
                // An entry that has the prefix but no ":::" value is skipped, and the scan goes on
                // to the next entry.
                if(parts.length >= 2) {
                    return parts[1];
                }
            }
        }

        return null;
    }

    @Nullable
    Map<String, List<String>> getAttributes() {
        return attributes;
    }

    @Nullable
    String getSearch() {
        String[] filters = filterString.split("\\Q|||\\E");
        for(String filter : filters) {
            if(filter.startsWith("search")) {
                String[] parts = filter.split(":::");
                // The last piece is returned: "search:::red:::dress" gives "dress", and a bare
                // "search" gives "search" itself. Any entry merely starting with "search" matches.
                return parts.length > 0 ? parts[parts.length - 1] : null;
            }
        }

        return null;
    }

    @Nullable
    StoreInventoryMode getStoreInventoryMode() {
        String[] filters = filterString.split("\\Q|||\\E");
        for(String filter : filters) {
            if(filter.startsWith("storeInventoryMode")) {
                String[] parts = filter.split(":::");
                if(parts.length >= 2) {
                    // Only the text after the first ":::" is passed to fromValue; what an unknown
                    // value maps to is up to fromValue.
                    return StoreInventoryMode.Companion.fromValue(parts[1]);
                }
            }
        }

        return null;
    }

    /**
     * Entries are added in a fixed order: search, inventory mode (only when the shared model has a
     * store DB), the bare "productColorOrder" marker when attributes are given, then the
     * assortment. For example, search "red" with assortment uid "a1" gives
     * "search:::red|||productAssortment:::a1".
     */
    public FilterContext(@Nullable String search, @Nullable Map<String, List<String>> attributes, @Nullable ProductAssortment assortment, @Nullable StoreInventoryMode storeInventoryMode) {
        ArrayList<String> filters = new ArrayList<>();

        if (search != null) {
            filters.add("search" + ":::" + search);
        }

        if (storeInventoryMode != null && Model.getSharedInstance().hasStoreDb()) {
            filters.add("storeInventoryMode" + ":::" + storeInventoryMode.getValue());
        }

        if (attributes != null) {
            filters.add("productColorOrder");
        }

        if (assortment != null) {
            filters.add("productAssortment" + ":::" + assortment.getUid());
            assortmentUid = assortment.getUid();
        }

        filterString = StringUtil.join(filters, "|||");

        this.attributes = attributes;
    }

    /**
     * Only the assortment entry is written, and attributes is left null whatever is passed. The
     * assortment must be non-null because getUid is called on it.
     */
    public FilterContext(@Nullable ProductAssortment assortment, @Nullable ProductCategory category, @Nullable StoreInventoryMode storeInventoryMode, @Nullable Map<String, List<String>> map) {
        ArrayList<String> filters = new ArrayList<>();

        filters.add("productAssortment" + ":::" + assortment.getUid());

        filterString = StringUtil.join(filters, "|||");

        attributes = null;
        assortmentUid = assortment.getUid();
    }
}
