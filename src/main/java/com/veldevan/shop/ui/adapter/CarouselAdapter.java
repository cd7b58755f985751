/*
 * Base for carousel adapters: it holds the tile list, tile type and click listener that subclasses
 * bind and fire, and offers bounds-checked tile lookup. The fields are package-private, so classes
 * in this package, such as the view holder that fills a PortraitCarouselAdapter, can replace the
 * tiles directly.
 */
package com.veldevan.shop.ui.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.veldevan.shop.model.TileType;

import java.util.ArrayList;
import java.util.List;

public abstract class CarouselAdapter extends RecyclerView.Adapter {

  List<CarouselTile> tiles = new ArrayList<>();
  TileType tileType;
  CarouselItemClickListener itemClickListener;

  public static class CarouselTile {
    protected String title;
    protected String subtitle;
    public CharSequence description;
    protected String imageUrl;
    public String route;

    CarouselTile(@Nullable String title, @Nullable String subtitle, @Nullable CharSequence description, @Nullable String imageUrl, @Nullable String route) {
      this.title = title;
      this.subtitle = subtitle;
      this.description = description;
      this.imageUrl = imageUrl;
      this.route = route;
    }

    /**
     * Leaves subtitle and description null.
     */
    CarouselTile(@Nullable String title, @Nullable String imageUrl, @Nullable String route) {
      this.title = title;
      this.imageUrl = imageUrl;
      this.route = route;
    }

  }

  public interface CarouselItemClickListener {
    void onItemClick(int position, @NonNull CarouselTile tile);
  }

  public void setItemClickListener(@Nullable CarouselItemClickListener itemClickListener) {
    this.itemClickListener = itemClickListener;
  }

  /**
   * Returns null for any position outside the list, for example -1 or tiles.size(), instead of
   * throwing.
   */
  @Nullable
  public CarouselTile getTile(int position) {
    CarouselTile tile = null;

    if (position >= 0 && position < tiles.size()) {
      tile = tiles.get(position);
    }

    return tile;
  }

}
