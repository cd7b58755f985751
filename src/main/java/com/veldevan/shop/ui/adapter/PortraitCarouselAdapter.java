/*
 * Carousel adapter that shows each tile's title and a rounded-corner image loaded with Glide, and
 * reports taps to the listener held by CarouselAdapter. Each holder's image is cleared through
 * ImageViewUtilKt.clearImageWithContext both when RecyclerView recycles it and when its onReleased
 * is called.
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

public class PortraitCarouselAdapter extends CarouselAdapter {

  /**
   * Used for the Glide requests, the corner radius lookup and clearing images.
   */
  private Context context;

  PortraitCarouselAdapter(Context context) {
    this.context = context;
  }

  @Override
  public int getItemCount() {
    return tiles.size();
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holderParam, int position) {
    ItemViewHolder holder = (ItemViewHolder) holderParam;

    CarouselTile tile = tiles.get(position);

    TextView getTitle = holder.itemView.findViewById(R.id.tile_title);
    getTitle.setText(tile.title);

    ImageView imageView = holder.itemView.findViewById(R.id.tile_image);

    Glide.with(context)
        .load(tile.imageUrl)
        .apply(new RequestOptions().transform(new RoundedCorners(context.getResources().getDimensionPixelSize(R.dimen.ll_tile_radius))))
        .into(imageView);

    holderParam.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The listener and the position are read at click time, not bind time, so a listener set
        // later or an item that has moved since binding still gets current values.
        CarouselItemClickListener listener = PortraitCarouselAdapter.this.itemClickListener;
        if (listener != null) {
          listener.onItemClick(holderParam.getAdapterPosition(), tiles.get(holderParam.getAdapterPosition()));
        }
      }
    });
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_portrait_carousel_card_view, parent, false);
    return new ItemViewHolder(view);
  }

  @Override
  public void onViewRecycled(@NonNull RecyclerView.ViewHolder holderParam) {
    super.onViewRecycled(holderParam);
    ItemViewHolder holder = (ItemViewHolder) holderParam;
    ImageView imageView = holder.itemView.findViewById(R.id.tile_image);
    // Same clearing as onReleased, run each time RecyclerView recycles the holder.
    ImageViewUtilKt.clearImageWithContext(imageView, context);
  }

  class ItemViewHolder extends RecyclerView.ViewHolder implements Releasable {

    ItemViewHolder(@NonNull View itemView) {
      super(itemView);
    }

    @Override
    public void onReleased() {
      ImageView imageView = itemView.findViewById(R.id.tile_image);
      ImageViewUtilKt.clearImageWithContext(imageView, context);
    }
  }
}
