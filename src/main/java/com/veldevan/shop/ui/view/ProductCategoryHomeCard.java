/*
 * Fills a home-screen card for a tile: it shows the tile's category label and background image,
 * counts the products that match the tile's link, and previews up to three of their images. Each
 * image is loaded by Glide with a listener tied to its placeholder. Tapping the card opens the
 * tile's route as a modal. Every constructor inflates the layout into the card and caches its
 * child views, so setHomeTile works on any instance.
 */
package com.veldevan.shop.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.gateway.TextUtils2;

import com.bumptech.glide.Glide;
import com.veldevan.kernel.CollectionUtil;
import com.veldevan.kernel.Logger;
import com.veldevan.kernel.StringUtil;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.model.DataObjectFilter;
import com.veldevan.shop.model.HomeTile;
import com.veldevan.shop.model.ITile;
import com.veldevan.shop.model.Product;
import com.veldevan.shop.ui.ImagePlaceholderStringListener;
import com.veldevan.shop.util.CallingContext;

import java.util.ArrayList;

public class ProductCategoryHomeCard extends CardView {

    private static final String TAG = ProductCategoryHomeCard.class.getSimpleName();

    /**
     * Kept from construction for the Glide image loads in setHomeTile.
     */
    private Context context;

    private TextView countText;
    private ImageView heroImage;
    private View heroPlaceholder;
    /**
     * Parallel to thumbnails by index: slot i pairs a placeholder inner container with an image
     * view, in the order first, second, third.
     */
    private View[] thumbnailPlaceholders;
    private ImageView[] thumbnails;

    public ProductCategoryHomeCard(Context context) {
        super(context);
        initView(context);
    }

    public ProductCategoryHomeCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ProductCategoryHomeCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.view_product_category_home_card, this);
        this.context = context;
        countText = findViewById(R.id.item_count_nav_category_list_item);
        heroImage = findViewById(R.id.category_thumbnail);
        heroPlaceholder = findViewById(R.id.nav_category_list_item_thumbnail_loading_progress_placeholder_container).findViewById(R.id.image_placeholder_inner_container);

        View[] placeholderContainers = new View[]{findViewById(R.id.category_product_thumbnail_placeholder), findViewById(R.id.product_thumbnail_2_placeholder), findViewById(R.id.product_thumbnail_3_placeholder)};
        // Each placeholder layout holds its own inner container with the same id, so the lookup
        // runs inside each container rather than on the whole card.
        thumbnailPlaceholders = new View[]{placeholderContainers[0].findViewById(R.id.image_placeholder_inner_container), placeholderContainers[1].findViewById(R.id.image_placeholder_inner_container), placeholderContainers[2].findViewById(R.id.image_placeholder_inner_container)};
        thumbnails = new ImageView[]{findViewById(R.id.category_product_thumbnail), findViewById(R.id.product_thumbnail_2), findViewById(R.id.product_thumbnail_3)};
    }

    public void setHomeTile(ITile tile) {

        DataObjectFilter filter = new DataObjectFilter();
        filter.link = tile.getLink();

        // The route is parsed at tap time, with the tapped view as calling context. A route that
        // cannot be parsed makes the tap do nothing.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Route route = Route.parse(tile.route(), new CallingContext(v));
                if (route != null) {
                    route.enableModal();
                    route.setScreenTitle(tile.getCategoryId());
                    Controller.getInstance().handleRoute(route);
                }
            }
        });

        ((TextView) findViewById(R.id.item_category_nav_category_list_item)).setText(tile.getCategoryId());

        // Only a HomeTile has a background image; any other tile passes a null URL to Glide.
        String imageUrl = (tile instanceof HomeTile) ? ((HomeTile) tile).getBackgroundImageUrl() : null;
        Glide.with(context).load(imageUrl).listener(new ImagePlaceholderStringListener(heroPlaceholder, true)).into(heroImage);

        // The product count picks the plural form of the label and is also its format argument;
        // for example, 1 product uses the singular form and 5 uses the plural.
        ArrayList<Product> products = new Product(null).findAll(filter);
        Resources r = getResources();
        int quantity = products.size();
        String items = r.getQuantityString(R.plurals.item_label, quantity, products.size());
        countText.setText(items);

        if (CollectionUtil.isNotEmpty(products)) {
            // At most three previews are loaded. With two products only slots 0 and 1 are loaded,
            // and a product with an empty image URL leaves its slot unloaded.
            int max = Math.min(3, products.size());

            for (int i = 0; i < max; ++i) {

                Logger.d(TAG, TextUtils2.newBuilderWithString("URL IS ").append(products.get(i).getImageUrl()).toString());
                String url = products.get(i).getImageUrl();
                if (StringUtil.isNotEmpty(url))
                    Glide.with(context).load(url).listener(new ImagePlaceholderStringListener(thumbnailPlaceholders[i], true)).into(thumbnails[i]);
            }
        }
    }
}
