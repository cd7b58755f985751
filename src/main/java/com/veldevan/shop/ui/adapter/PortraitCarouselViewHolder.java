/*
 * Row holder for a titled portrait carousel. bind sets the title from the tile's category id,
 * builds a new PortraitCarouselAdapter for the inner ScalingCarouselRecyclerView, and fills it
 * with one tile per child. A child without an image URL but with an id takes the image of the
 * Product found by that uid. onReleased passes the inner carousel to
 * AppHelpers.releaseChildViewHolders.
 */
package com.veldevan.shop.ui.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selviren.mobile.sdk.a.d.h.AppHelpers;
import com.veldevan.shop.R;
import com.veldevan.shop.model.DataObjectKt;
import com.veldevan.shop.model.ITile;
import com.veldevan.shop.model.Product;
import com.veldevan.shop.model.TileType;
import com.veldevan.shop.ui.view.Releasable;
import com.veldevan.shop.ui.view.ScalingCarouselRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class PortraitCarouselViewHolder extends RecyclerView.ViewHolder implements ITileViewHolder, Releasable {
  private TextView titleView;
  private ScalingCarouselRecyclerView carouselView;

  PortraitCarouselViewHolder(@NonNull View itemView) {
    super(itemView);
    this.titleView = itemView.findViewById(R.id.list_item_portrait_carousel_title);
    this.carouselView = itemView.findViewById(R.id.carousel_recycler_view);
  }

  @Override
  public void bind( @NonNull ITile tile) {
    // bind data to views
    TileType tileType = tile.getType2();

    // A tile with no type leaves the row as an earlier bind left it.
    if (tileType == null) {
      return;
    }

    titleView.setText(tile.getCategoryId());


    PortraitCarouselAdapter adapter = new PortraitCarouselAdapter(carouselView.getContext());
    // Ids of the views inside each card that the carousel scales.
    int[] viewsToScale = new int[] { R.id.tile_image, R.id.tile_title };


    carouselView.setViewsToScale(viewsToScale);
    carouselView.setupAdapterAndLayout(adapter);

    List<CarouselAdapter.CarouselTile> tiles = new ArrayList<>();
    for (ITile child : tile.getChildren()) {
      String imageUrl = child.getImageUrl();
      String uid = child.getId();
      // The product lookup runs only when the child has no image of its own; if no Product
      // matches, the tile gets a null URL.
      if (imageUrl == null && uid != null) {
        Product product = DataObjectKt.findByUid(new Product(null), uid);
        imageUrl = product != null ? product.getImageUrl() : null;
      }
      tiles.add(new CarouselAdapter.CarouselTile(child.getCategoryId(), imageUrl, child.route()));
    }
    // The adapter is already attached, so notifyDataSetChanged is needed for the new list to
    // appear.
    adapter.tiles = tiles;
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onReleased() {
    AppHelpers.releaseChildViewHolders(carouselView);
  }
}
