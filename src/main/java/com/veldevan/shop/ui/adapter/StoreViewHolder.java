/*
 * Shows a store's name, distance and address in a list row, and opens that store's page as a modal
 * route when the row is tapped.
 */
package com.veldevan.shop.ui.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.model.Store;
import com.veldevan.shop.util.CallingContext;

/**
 * Viewholder used for stores
 */

public class StoreViewHolder extends RecyclerView.ViewHolder {

    private TextView nameText;
    private TextView addressText;

    public StoreViewHolder(@NonNull View itemView) {
        super(itemView);

        nameText = itemView.findViewById(R.id.store_list_item_name);
        addressText = itemView.findViewById(R.id.store_list_item_address);
    }

    /**
     * Builds the title from whichever of name and distance are present. The " - " separator is
     * added only when both exist, so a null name with distance "2 mi" gives just "2 mi", and if
     * both are missing the title is empty.
     */
    public void bind(@NonNull final Store store) {
        String nameString = "";

        String storeName = store.getStoreName();
        if (storeName != null) {
            nameString = nameString + storeName;
        }
        String distanceString = store.getFormattedDistance();
        if (distanceString != null) {
            if (nameString.length() > 0) {
                nameString = nameString + " - ";
            }
            nameString = nameString + distanceString;
        }
        nameText.setText(nameString);

        addressText.setText(store.getFormattedAddress());
        // The listener captures this store, so each bind replaces the target of the route.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Route route = new Route("/store", new CallingContext(view));
                route.setStore(store.getUid());
                route.enableModal();

                Controller.getInstance().handleRoute(route);
            }
        });
    }

    /**
     * Returns the title currently displayed, which is whatever the last bind built.
     */
    @Override
    public String toString() {
        return nameText.getText().toString();
    }
}
