/*
 * Fills each carousel item with a tile's title, subtitle and rounded-corner image, taking the tile
 * list and the click listener from the CarouselAdapter base class. ProductCarouselViewHolder
 * creates this adapter and writes its tiles. The context passed at construction serves both for
 * reading resources and as the owner of each Glide request. Every item view is inflated from one
 * layout, and its image view is passed to clearImageWithContext both when RecyclerView recycles
 * the holder and when the holder's onReleased runs, so those two paths share one clearing call.
 */
package com.veldevan.shop.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.veldevan.shop.R;
import com.veldevan.shop.ui.view.Releasable;
import com.veldevan.shop.util.ImageViewUtilKt;

/**
 * Adapter for the products in the ScalingCarouselRecyclerView of ProductCarouselViewHolder.
 */
public class ProductCarouselAdapter extends CarouselAdapter {

    /**
     * Kept for the adapter's lifetime; binding, recycling and the inner ItemViewHolder all read
     * it.
     */
    private Context context;

    ProductCarouselAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return tiles.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        ProductCarouselAdapter.ItemViewHolder item = (ProductCarouselAdapter.ItemViewHolder) holder;
        CarouselTile tile = tiles.get(position);
        TextView title = item.itemView.findViewById(R.id.ProductCarouselItemViewHolder_titleView);
        title.setText(tile.title);
        TextView subtitle = item.itemView.findViewById(R.id.ProductCarouselItemViewHolder_subtitleView);
        subtitle.setText(tile.subtitle);
        ImageView imageView = item.itemView.findViewById(R.id.ProductCarouselItemViewHolder_imageView);
        // The corner radius is the spacing_big dimension converted to whole pixels, and the
        // options object is built anew on every bind.
        RequestOptions options = new RequestOptions()
                .transform(new RoundedCorners(context.getResources().getDimensionPixelSize(R.dimen.spacing_big)));

        Glide.with(context)
                .load(tile.imageUrl)
                .apply(options)
                .into(imageView);

        // The position is read from the holder at click time rather than taken from the bind
        // argument, so a click reports the item's current place even after items move without a
        // rebind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(holder.getAdapterPosition(), tiles.get(holder.getAdapterPosition()));
                }
            }
        });
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_carousel_item, parent, false);

        return new ProductCarouselAdapter.ItemViewHolder(view);
    }


    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        // The cast holds because onCreateViewHolder only ever returns ItemViewHolder instances.
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        ImageView imageView = viewHolder.itemView.findViewById(R.id.ProductCarouselItemViewHolder_imageView);
        ImageViewUtilKt.clearImageWithContext(imageView, context);
    }

    /**
     * Inner rather than static so that onReleased can reach the adapter's context; it keeps no
     * view fields and looks the image view up by id each time.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder implements Releasable {
        ItemViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void onReleased() {
            ImageView imageView = itemView.findViewById(R.id.ProductCarouselItemViewHolder_imageView);
            ImageViewUtilKt.clearImageWithContext(imageView, context);
        }
    }
}
