package com.veldevan.shop.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.veldevan.shop.R;
import com.veldevan.shop.model.FilterContext;
import com.veldevan.shop.model.Product;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays a list of product cards
 */
public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Product> products = new ArrayList<>();
    /**
     * the filter context to use when showing products, may be null
     */
    private FilterContext filterContext = null;


    /**
     * @param products the products to display
     * @param filterContext the current filter which narrows down the set of shown products
     */
    public void updateItems(@NonNull List<Product> products, @Nullable FilterContext filterContext) {
        this.products = products;
        this.filterContext = filterContext;
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return products.size();
    }


    @Override
    public long getItemId(int position) {
        // The id comes from the product's hash code, so products that compare equal share an id.
        return products.get(position).hashCode();
    }


    @Override
    public int getItemViewType(int position) {
        // The layout resource id doubles as the view type, so onCreateViewHolder can inflate it
        // directly; every row is a product card.
        return R.layout.card_product;
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Product product = products.get(position);
        ProductViewHolder convertedHolder = (ProductViewHolder)holder;
        // Cards in this adapter never receive a search query.
        convertedHolder.bind(product, filterContext, null);
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new ProductViewHolder(view);
    }
}
