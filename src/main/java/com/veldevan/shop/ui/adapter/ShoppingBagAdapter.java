/*
 * Feeds a RecyclerView with shopping bag rows. setItems swaps in a new OrderItem list and redraws
 * every row, each row inflates the bag item layout into a ShoppingBagItemViewHolder, and binding
 * hands the item at that position to the holder.
 */
package com.veldevan.shop.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.veldevan.shop.R;
import com.veldevan.shop.model.OrderItem;

import java.util.ArrayList;
import java.util.List;

public class ShoppingBagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<OrderItem> items = new ArrayList<>();

    /**
     * Keeps the given list itself rather than a copy, and redraws all rows since no finer change
     * is reported.
     */
    public void setItems(@NonNull List<OrderItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Uses the item's hashCode as its id, so items that are equal share an id.
        return this.items.get(position).hashCode();
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_item_shopping_bag,
                        parent, false);
        return new ShoppingBagItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ShoppingBagItemViewHolder.
        OrderItem item = items.get(position);
        ((ShoppingBagItemViewHolder)holder).bind(item);
    }
}
