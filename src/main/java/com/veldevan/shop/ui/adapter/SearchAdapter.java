/*
 * Lays search results out as one flat list of up to two sections, each a header followed by its
 * items: products and stores, in the order chosen at construction. updateData stores the lists and
 * computes where each header falls; getItemAt, getItemViewType and getItemCount all derive from
 * those header positions and the list sizes, so they must agree. View type 0 is a header, 1 a
 * product card bound with the filter and query, and 2 a store card.
 */
package com.veldevan.shop.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.veldevan.shop.R;
import com.veldevan.shop.model.FilterContext;
import com.veldevan.shop.model.Product;
import com.veldevan.shop.model.Store;
import com.veldevan.shop.ui.fragment.SearchFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * SearchAdapter shows the results of the search
 */
public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Adapter position of the stores header, or -1 when there are no stores.
     */
    private int storeHeaderPosition;

    /**
     * Adapter position of the products header, or -1 when there are no products.
     */
    private int productHeaderPosition;

    private List<Product> products = new ArrayList<>();

    private List<Store> stores = new ArrayList<>();

    private String productsTitle;

    private String storesTitle;

    private boolean productsFirst;


    /**
     * @return true if products should be shown before the stores
     */
    public boolean isProductsFirst() {
        return productsFirst;
    }


    /**
     * the filter context to use when showing products, may be null
     */
    private FilterContext filterContext = null;

    private String query;


    /**
     * @param context the context which is used to retrieve the title strings
     * @param productsFirst the order in which the products and stores sections are shown
     */
    public SearchAdapter(@NonNull Context context, @NonNull SearchFragment.SectionOrder productsFirst) {
        // The order is fixed for the adapter's lifetime; updateData reads it to place the headers.
        this.productsFirst = productsFirst == SearchFragment.SectionOrder.PRODUCTS_FIRST;

        productsTitle = context.getString(R.string.search_products_title);
        storesTitle = context.getString(R.string.search_stores_title);
    }

    /**
     * Returns the header title, product or store at the given position.
     */
    private Object getItemAt(int position) {
        // With products first, three products and two stores give the products header at 0,
        // products at 1 to 3, the stores header at 4 and stores at 5 and 6, so position 5 maps to
        // stores.get(5 - 4 - 1) = stores.get(0). When the first section is empty its header is -1,
        // the other header sits at 0, and positions fall through to the second formula.
        if (position == productHeaderPosition) {
            return productsTitle;
        } else if (position == storeHeaderPosition) {
            return storesTitle;
        } else if (productsFirst) {
            if (!products.isEmpty() && position < products.size() + 1) {
                return products.get(position-1);
            }

            return stores.get(position - storeHeaderPosition - 1);
        } else {
            if (!stores.isEmpty() && position < stores.size() + 1) {
                return stores.get(position-1);
            }

            return products.get(position - productHeaderPosition - 1);
        }
    }


    /**
     * @param products the products to display
     * @param stores the stores we show
     * @param filterContext the current filter which narrows down the set of shown products
     * @param query the search query, may be null
     */
    public void updateData(@NonNull List<Product> products,
                           @NonNull List<Store> stores,
                           @Nullable FilterContext filterContext,
                           @Nullable String query) {

        this.products = products;
        this.stores = stores;
        this.filterContext = filterContext;
        this.query = query;

        productHeaderPosition = -1;
        storeHeaderPosition = -1;

        if (productsFirst) {
            productHeaderPosition = products.isEmpty() ? -1 : 0;
            // Starting from -1 when there are no products gives -1 + 0 + 1 = 0, so the stores
            // header then moves to the top; otherwise it lands right after the last product.
            storeHeaderPosition = this.stores.isEmpty() ? -1 : (productHeaderPosition + this.products.size() + 1);
        } else {
            storeHeaderPosition = stores.isEmpty() ? -1 : 0;
            productHeaderPosition = this.products.isEmpty() ? -1 : (storeHeaderPosition + this.stores.size() + 1);
        }

        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        // Each non-empty section adds one header plus its items: three products and two stores
        // give 4 + 3 = 7 rows, and two empty lists give 0.
        int n = 0;

        if (products.size() > 0) {
            n += (1 + products.size());
        }
        if (stores.size() > 0) {
            n += (1 + stores.size());
        }

        return n;
    }


    @Override
    public long getItemId(int position) {
        // Ids come from the hashCode of the header string, product or store at the position.
        return getItemAt(position).hashCode();
    }


    @Override
    public int getItemViewType(int position) {
        // Mirrors the branches of getItemAt, so each position's view type matches the kind of
        // object getItemAt returns for it.
        if (position == productHeaderPosition || position == storeHeaderPosition) {
            return 0;
        }

        if (productsFirst) {
            if (!products.isEmpty() && position < products.size() + 1) {
                return 1;
            }

            return 2;
        } else {
            if (!stores.isEmpty() && position < stores.size() + 1) {
                return 2;
            }

            return 1;
        }
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object obj = getItemAt(position);

        // The view type decides which cast and bind apply; it matches the holder built in
        // onCreateViewHolder for the same value.
        if (getItemViewType(position) == 0) {
            SearchHeaderViewHolder convertedHolder = (SearchHeaderViewHolder)holder;
            convertedHolder.setTitle((String)obj);
        } else if (getItemViewType(position) == 1) {
            ProductViewHolder convertedHolder = (ProductViewHolder)holder;
            convertedHolder.bind((Product)obj, filterContext, query);
        } else if (getItemViewType(position) == 2) {
            StoreViewHolder convertedHolder = (StoreViewHolder)holder;
            convertedHolder.bind((Store)obj);
        }
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any type other than 0 or 1 gets a store card.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_header, parent, false);
            return new SearchHeaderViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_product, parent, false);
            return new ProductViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_store, parent, false);
            return new StoreViewHolder(view);
        }
    }


    /**
     * SearchHeaderViewHolder displays the header for the search results
     */
    private class SearchHeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;


        SearchHeaderViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.ItemSearchHeader_titleView);
        }


        public void setTitle(@NonNull String title) {
            titleView.setText(title);
        }


        @Override
        public String toString() {
            return titleView.getText().toString();
        }
    }
}
