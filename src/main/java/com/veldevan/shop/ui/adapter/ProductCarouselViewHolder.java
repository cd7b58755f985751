/*
 * Shows a titled product carousel: bind writes the tile's category id and body into the header
 * views, builds a fresh ProductCarouselAdapter for the embedded ScalingCarouselRecyclerView, and
 * turns each child tile into a CarouselTile carrying the product name, the formatted high list
 * price, the child's body, image URL and route. The carousel reports the description of its
 * focused item through descriptionListener, which copies it into descriptionView. onReleased
 * passes the carousel to AppHelpers.releaseChildViewHolders.
 */
package com.veldevan.shop.ui.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.selviren.mobile.sdk.a.d.h.AppHelpers;
import com.veldevan.shop.R;
import com.veldevan.shop.model.ITile;
import com.veldevan.shop.model.Product;
import com.veldevan.shop.ui.view.Releasable;
import com.veldevan.shop.ui.view.ScalingCarouselRecyclerView;
import com.veldevan.shop.util.FormattingUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewHolder for the product carousel layout.
 */
public class ProductCarouselViewHolder extends RecyclerView.ViewHolder implements ITileViewHolder, Releasable {

    private TextView titleView;
    private TextView subtitleView;
    private ScalingCarouselRecyclerView carouselRecyclerView;
    private TextView descriptionView;

    ProductCarouselViewHolder(@NonNull View itemView) {
        super(itemView);

        titleView = itemView.findViewById(R.id.ProductCarouselViewHolder_titleView);
        subtitleView = itemView.findViewById(R.id.ProductCarouselViewHolder_subtitleView);
        carouselRecyclerView = itemView.findViewById(R.id.ProductCarouselViewHolder_carouselRecyclerView);
        descriptionView = itemView.findViewById(R.id.ProductCarouselViewHolder_descriptionView);
    }

    @Override
    public void bind(@NonNull ITile tile) {
        // Tiles without a getType2 value are skipped entirely, so the holder keeps whatever an
        // earlier bind put in its views.
        if (tile.getType2() == null) {
            return;
        }

        titleView.setText(tile.getCategoryId());
        subtitleView.setText(tile.body());

        // Each bind creates and installs a new adapter, so no tiles from a previous bind carry
        // over.
        ProductCarouselAdapter adapter = new ProductCarouselAdapter(carouselRecyclerView.getContext());
        // These are the same ids ProductCarouselAdapter looks up in each item view, so the scaling
        // applies to the image, title and subtitle of every item.
        carouselRecyclerView.setViewsToScale(new int[]{
                R.id.ProductCarouselItemViewHolder_imageView,
                R.id.ProductCarouselItemViewHolder_titleView,
                R.id.ProductCarouselItemViewHolder_subtitleView});
        carouselRecyclerView.setupAdapterAndLayout(adapter);
        carouselRecyclerView.setFocusedItemDescriptionListener(descriptionListener);

        List<CarouselAdapter.CarouselTile> tiles = new ArrayList<>();

        for (ITile child : tile.getChildren()) {
            Product product = child.getProduct();
            // A child without a product gives a tile with null title and subtitle; otherwise the
            // subtitle shows the product's high list price, not its low one.
            CarouselAdapter.CarouselTile carouselTile = new CarouselAdapter.CarouselTile(
                    product != null ? product.getName() : null,
                    product != null ? FormattingUtils.formatCurrencyWithOptions(product.getListPriceHigh(), product.getCurrencyCode(), product.getCurrencySymbol(), false) : null,
                    child.body(),
                    child.getImageUrl(),
                    child.route());
            tiles.add(carouselTile);
        }

        // The tiles are written straight into the adapter's field after it is attached, so the
        // notify call is what makes the carousel show them.
        adapter.tiles = tiles;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onReleased() {
        // Release the views of the carousel
        AppHelpers.releaseChildViewHolders(carouselRecyclerView);
    }

    /**
     * Java runs this field initializer before the constructor body, so the listener exists by the
     * time bind uses it; the null check covers a layout without a description view.
     */
    private ScalingCarouselRecyclerView.FocusedItemDescriptionListener descriptionListener = new ScalingCarouselRecyclerView.FocusedItemDescriptionListener() {
        @Override
        public void onFocusedDescriptionChanged(@Nullable CharSequence description) {
            if (descriptionView != null) {
                descriptionView.setText(description);
            }
        }
    };
}
