/*
 * Fills a product card: bind writes the name, a price line chosen by gift-card, list-price or
 * sale-price rules together with spoken descriptions, the main image, up to four circular color
 * swatches and a click handler that opens the product through a Route. When a FilterContext is
 * given, the colors, and with them the main image and swatches, come from the filter-matching set.
 * ProductAdapter and SearchAdapter both create this holder on the card_product layout and bind
 * through it. Two pre-draw listeners registered in the constructor keep the image container at a
 * fixed height-to-width ratio and reserve a second line for the name.
 */
package com.veldevan.shop.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.veldevan.kernel.CollectionUtil;
import com.veldevan.kernel.Currency;
import com.veldevan.kernel.Logger;
import com.veldevan.kernel.StringUtil;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.model.DataObjectKt;
import com.veldevan.shop.model.FilterContext;
import com.veldevan.shop.model.Product;
import com.veldevan.shop.model.ProductColor;
import com.veldevan.shop.model.ProductType;
import com.veldevan.shop.model.Sku;
import com.veldevan.shop.service.DebugService;
import com.veldevan.shop.service.ImageService;
import com.veldevan.shop.ui.ImagePlaceholderStringListener;
import com.veldevan.shop.util.CallingContext;
import com.veldevan.shop.util.FormattingUtils;
import com.veldevan.shop.util.PriceFormatter;
import com.veldevan.shop.util.ViewUtil;

import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;

public class ProductViewHolder extends RecyclerView.ViewHolder {

    /**
     * the product card name
     */
    private final TextView nameView;

    /**
     * the product primary image view
     */
    private final ImageView imageView;

    /**
     * the container of the product image
     */
    private final View imageContainer;

    /**
     * the price view, showing the list or current price
     */
    private final TextView priceView;

    /**
     * the original price can be used to show the price before a markdown
     */
    private final TextView originalPriceView;

    /**
     * the container for the color swatches
     */
    private final LinearLayout swatchContainer;


    /**
     * Square, with both sides set to ImageService.defaultWidth.
     */
    public static @NonNull Size getImageSize() {
        return new Size(ImageService.defaultWidth, ImageService.defaultWidth);
    }

    /**
     * Swatch images are requested at the card's image size.
     */
    public static @NonNull Size preloadedColorImageSize() {
        return getImageSize();
    }


    ProductViewHolder(@NonNull View itemView) {
        super(itemView);

        nameView = itemView.findViewById(R.id.ProductListFragment_nameView);
        imageView = itemView.findViewById(R.id.ProductFragment_imageView);
        imageContainer = itemView.findViewById(R.id.ProductListFragment_imageContainer);
        priceView = itemView.findViewById(R.id.ProductListFragment_priceView);
        originalPriceView = itemView.findViewById(R.id.ProductListFragment_originalPriceView);
        // The strike-through flag is added once here, since holders are reused and bind never
        // touches the paint flags.
        originalPriceView.setPaintFlags(originalPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG );
        swatchContainer = itemView.findViewById(R.id.ProductCardView_swatchContainer);

        // Both listeners stay registered for the holder's lifetime and run before every draw of
        // the view tree, not just after a bind.
        imageContainer.getViewTreeObserver().addOnPreDrawListener(imageSizeListener);

        nameView.getViewTreeObserver().addOnPreDrawListener(nameLineListener);
    }


    /**
     * Binds the product to the card view.
     * @param product the product to bind the view to
     * @param filterContext the current filter, which may be null
     * @param query the search query, which may be null
     */
    public void bind(@NonNull Product product, @Nullable FilterContext filterContext, @Nullable String query) {
        Context context = nameView.getContext();

        nameView.setText(product.getName());

        Boolean isOnSale = product.getOnSale();

        // Holds the high list price. It is used for the top of the list price range and for the
        // struck-through original price.
        Currency priceListLow = product.getListPriceHigh();
        // A null getOnSale is treated like false, leaving both sale prices null and sending the
        // card to the list-price branch.
        Currency priceSaleLow = isOnSale != null && isOnSale ? product.getSalePriceLow() : null;
        Currency priceSaleHigh = isOnSale != null && isOnSale ? product.getSalePriceHigh() : null;
        String currencyCode = product.getCurrencyCode();
        String currencySymbol = product.getCurrencySymbol();
        // Gift cards are checked first, so a gift card on sale still shows only its starting list
        // price and no struck-through price.
        if (product.getProductType() == ProductType.GIFT_CARD) {
            originalPriceView.setVisibility(View.GONE);
            ViewUtil.setPriceText(priceView, String.format(Locale.getDefault(), Controller.getInstance().getString(R.string.accessibility_category_starting_price),
                    FormattingUtils.formatCurrencyWithOptions(product.getListPriceLow(), currencyCode, currencySymbol, false)),
                    false);
        } else if (priceSaleLow == null && priceSaleHigh == null) {
            originalPriceView.setVisibility(View.GONE);
            // Shows the range from the low to the high list price; the text is read back
            // afterwards because the spoken description is built from what the view actually
            // shows.
            ViewUtil.setPriceText(priceView, FormattingUtils.formatCurrencyRange(product.getListPriceLow(), priceListLow, currencyCode, currencySymbol), false);

            String priceText = priceView.getText().toString();
            // Every hyphen is replaced by the accessibility_to string, so a range such as "$10 -
            // $20" is read as the two prices joined by that word.
            if (priceText.contains("-")) {
                priceText = priceText.replace("-", Controller.getInstance().getString(R.string.accessibility_to));
                priceView.setContentDescription(PriceFormatter.formatPrice(
                        Controller.getInstance().getString(R.string.accessibility_product_card_price, priceText)));
            }
        } else {
            // Sale branch: the sale range goes in the price view and the high list price goes in
            // the struck-through view beside it.
            originalPriceView.setVisibility(View.VISIBLE);
            priceView.setText(FormattingUtils.formatCurrencyRange(priceSaleLow, priceSaleHigh, currencyCode, currencySymbol));

            String priceText = priceView.getText().toString();
            // A hyphenated sale range uses the range template with its hyphens spoken as
            // accessibility_to; a single sale price uses the plain sale-price template.
            if (priceText.contains("-")) {
                priceText = priceText.replace("-", Controller.getInstance().getString(R.string.accessibility_to));
                priceView.setContentDescription(PriceFormatter.formatPrice(Controller.getInstance()
                        .getString(R.string.accessibility_product_card_sale_price_range, priceText)));
            } else {
                priceView.setContentDescription(PriceFormatter.formatPrice(Controller.getInstance()
                        .getString(R.string.accessibility_product_card_sale_price, priceView.getText())));
            }

            originalPriceView.setText(FormattingUtils.formatCurrencyWithOptions(priceListLow, currencyCode, currencySymbol, false));
            originalPriceView.setContentDescription(PriceFormatter.formatPrice(Controller.getInstance()
                    .getString(R.string.accessibility_product_card_original_price, originalPriceView.getText())));
        }

        imageContainer.setVisibility(View.VISIBLE);

        // The holder may be rebinding a recycled card, so swatches of the previous product are
        // removed before new ones are added.
        swatchContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);

        // use the colors matching the filter, if there is one
        List<ProductColor> colors =
                filterContext == null ?
                        product.getColors() :
                        product.getColorsForContext(filterContext);

        // CollectionUtil.first yields null for an empty list, in which case the product's own
        // image URL is used instead of a color image.
        ProductColor activeColor = CollectionUtil.first(colors);

        // The color branch takes the first image URL of the active color, which Kotlin's first
        // requires to be non-empty, and resizes it to Product's image size with 80 as the third
        // argument.
        String imageUrl = activeColor != null ?
                ImageService.getInstance().getResizedUrl(CollectionsKt.first(activeColor.getImageUrls()), Product.Companion.getImageSize(), 80) :
                product.getImageUrl();

        // No request is made when the URL is empty or DebugService has image loading turned off.
        if (StringUtil.isNotEmpty(imageUrl) && !DebugService.Companion.isImageLoadingDisabled()) {
            Glide.with(context)
                    .load(imageUrl)
                    .listener(new ImagePlaceholderStringListener<>(imageContainer, true))
                    .into(imageView);
        }

        // At most four swatches are drawn: with six colors, four swatches appear and the
        // card_swatch_more view below is added with a count of 6 - 4 = 2.
        int maxSwatches = Math.min(colors.size(), 4);
        Resources resources = Controller.getInstance().getResources();
        // The swatch description starts with a fixed message and then lists each shown color name
        // followed by a full stop and a space.
        StringBuilder accessibilityString = new StringBuilder(resources.getString(R.string.product_card_color_swatches_message));

        for (int x = 0; x < maxSwatches; x++) {
            ProductColor productColor = colors.get(x);

            accessibilityString.append(productColor.getName());
            accessibilityString.append(". ");

            View swatch = inflater.inflate(R.layout.card_swatch, swatchContainer, false);
            ImageView colorSquareView = swatch.findViewById(R.id.SwatchView_colorView);
            swatchContainer.addView(swatch);

            // Loaded as a bitmap with the Controller as the Glide owner; setResource swaps in a
            // circular drawable so each swatch shows as a round image.
            Glide.with(Controller.getInstance())
                    .asBitmap()
                    .load(productColor.getPreloadedImageUrl())
                    .into(new BitmapImageViewTarget(colorSquareView) {
                        @Override
                        protected void setResource(@NonNull Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            colorSquareView.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        }

        if (colors.size() > 4) {
            View swatch = inflater.inflate(R.layout.card_swatch_more, swatchContainer, false);
            accessibilityString.append(resources.getString(R.string.product_card_color_swatches_more, colors.size() - 4));
            swatchContainer.addView(swatch);
        }

        // INVISIBLE rather than GONE keeps the swatch row's space in the layout for gift cards.
        swatchContainer.setVisibility(product.getProductType() == ProductType.GIFT_CARD ? View.INVISIBLE : View.VISIBLE);
        swatchContainer.setContentDescription(accessibilityString.toString());

        // The listener captures this bind's product, colors, filter and query; each bind installs
        // a new listener in place of the one from any earlier bind.
        final List<ProductColor> parentColors = colors;
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Route route = new Route("/product", new CallingContext(view));
                route.enableModal();
                route.setProduct(product.getUid());

                // The first color shown on the card is set here and may be overridden below by the
                // first filter-matching color when a query is present.
                ProductColor firstColor = CollectionUtil.first(parentColors);
                if (firstColor != null) {
                    route.setProductColor(
                            firstColor.getUid());
                }

                // The query is used as the uid in findByUid over a Sku built from the product;
                // only a found SKU adds its uid to the route.
                Sku sku = DataObjectKt.findByUid(new Sku(product), query);
                if (sku != null) {
                    route.setSku(sku.getUid());
                }

                // With a filter and no query the whole filter context travels with the route; with
                // a query only the first filter-matching color is passed, and the filter context
                // itself is not.
                if (filterContext != null) {
                    if (query == null) {
                        route.setFilterContext(filterContext);
                    } else {
                        ProductColor contextColor =
                                CollectionUtil.first(
                                        product.getColorsForContext(
                                                filterContext));
                        if (contextColor != null) {
                            route.setProductColor(
                                    contextColor.getUid());
                        }
                    }
                }

                Controller.getInstance().handleRoute(route);
            }
        });
    }


    @Override
    public String toString() {
        return nameView.getText().toString();
    }

    /**
     * Keeps the image container's height at 1.2 times its width: a 300 px wide container gets a
     * minimum height of 360. The minimum is set only when both the current height and the current
     * minimum differ from the target, so a settled layout is left alone on later frames, and
     * returning true lets each draw proceed.
     */
    private ViewTreeObserver.OnPreDrawListener imageSizeListener =
            new ViewTreeObserver.OnPreDrawListener() {
        public boolean onPreDraw() {
            int width = imageContainer.getWidth();
            int height = imageContainer.getHeight();

            if (width > 0) {
                int targetHeight = (int)(width * 1.2F);

                if (height != targetHeight && imageContainer.getMinimumHeight() != targetHeight) {
                    imageContainer.setMinimumHeight(targetHeight);
                }
            }

            return true;
        }
    };

    /**
     * When the laid-out name has fewer than two lines, a trailing newline is appended so the card
     * reserves two text lines; an empty name becomes two newlines. Setting the text causes a new
     * layout, and once that layout has two lines the listener changes nothing. The newline stays
     * in the text, so toString returns the name with it, and any exception is logged while the
     * draw still proceeds.
     */
    private ViewTreeObserver.OnPreDrawListener nameLineListener =
            new ViewTreeObserver.OnPreDrawListener() {

        public boolean onPreDraw() {
        try {
            // Attempt to reserve a second line for the name
            if (nameView != null) {
                String name = nameView.getText().toString();
                Layout layout = nameView.getLayout();
                if (layout != null && (layout.getLineCount() < 2)) {
                    name = (TextUtils.isEmpty(name) ? "\n" : name.trim()) + "\n";
                    nameView.setText(name);
                }
            }
        } catch (Exception e) {
            Logger.e("ProductViewHolder", "error in NamePredrawListener", e);
        }

        return true;
        }
    };
}
