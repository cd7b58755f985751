/*
 * Shows one shopping bag line in a card and turns stepper, remove and image taps into routes
 * handled by the Controller. bind stores the OrderItem, reads the max quantity from Config, fills
 * the name, image, price, store, hazmat, shipping and low-stock views, and wires the listeners. A
 * stepper tap goes through changeQuantity, which clamps the requested count, asks for confirmation
 * at zero, and calls updateBagQuantity. updateBagQuantity sends the difference from the item's own
 * quantity as an add or remove route, and updateButtons then restyles the stepper. The listeners
 * read the holder's mutable quantity, giftCard and orderItem fields, so bind must run before any
 * tap.
 */
package com.veldevan.shop.ui.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.veldevan.kernel.Logger;
import com.veldevan.shop.AlertController;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.model.BopisSkuStoreInventory;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.DataObjectKt;
import com.veldevan.shop.model.ErrorState;
import com.veldevan.shop.model.OrderItem;
import com.veldevan.shop.model.OrderType;
import com.veldevan.shop.model.Product;
import com.veldevan.shop.model.ProductType;
import com.veldevan.shop.model.Sku;
import com.veldevan.shop.model.SkuOnlineInventory;
import com.veldevan.shop.model.Store;
import com.veldevan.shop.profiler.UserInteractionEvent;
import com.veldevan.shop.service.ProfilerService;
import com.veldevan.shop.util.CallingContext;
import com.veldevan.shop.util.FormattingUtils;
import com.veldevan.shop.util.PriceFormatter;
import com.veldevan.shop.util.ViewUtil;

import java.util.Date;
import java.util.Objects;

/**
 * ViewHolder for items in a Shopping Bag
 */

public class ShoppingBagItemViewHolder extends RecyclerView.ViewHolder {

    private final Context context;

    private final CardView cardView;

    private final View removeContainer;
    private ImageView productImage;
    private TextView productName;
    private ImageView favoriteButton;
    private TextView subtitle;
    private TextView detailText;
    private TextView originalPrice;
    private ImageButton decrementButton;
    private ImageButton incrementButton;
    TextView quantityText;
    private View limitWarning;
    private Button removeButton;
    private TextView priceText;
    private View storeContainer;
    private TextView storeAddress;
    private TextView storeName;
    private View bopisBadge;
    private TextView hazmatMessage;
    private TextView lowStockText;
    private TextView shippingNotice;

    // state
    private boolean favorite;
    /**
     * Count shown in the stepper; updateBagQuantity sends the difference between this and the
     * item's own quantity.
     */
    int quantity;
    /**
     * Upper limit for the stepper, reloaded from Config on each bind.
     */
    private int maxQuantity;
    /**
     * Set by bind; updateButtons and the click listeners dereference it, so bind must come first.
     */
    private OrderItem orderItem;
    /**
     * True for gift card products, which lock the stepper: decrement jumps straight to zero and
     * increment is disabled.
     */
    boolean giftCard;

    /**
     * Looks up every child view once so that bind can be called again for each recycled row.
     */
    ShoppingBagItemViewHolder(@NonNull View itemView) {
        super(itemView);
        context = itemView.getContext();

        cardView = itemView.findViewById(R.id.shopping_bag_item_card_view);

        removeContainer = itemView.findViewById(R.id.wishlistRemoveItemFrame);
        removeButton = itemView.findViewById(R.id.wishlistRemoveItemButton);

        productName = itemView.findViewById(R.id.wishlistProductName);
        ViewUtil.setAccessibilityHeading(productName);

        favoriteButton = itemView.findViewById(R.id.wishlistFavoriteButton);

        productImage = itemView.findViewById(R.id.wishlistImage);

        subtitle = itemView.findViewById(R.id.wishlistLifestyles);

        detailText = itemView.findViewById(R.id.wishlistDetailText);

        quantityText = itemView.findViewById(R.id.wishlistProductQuantity);

        limitWarning = itemView.findViewById(R.id.product_quantity_alert);

        decrementButton = itemView.findViewById(R.id.wishlistDecrement);

        incrementButton = itemView.findViewById(R.id.wishlistIncrement);

        lowStockText = itemView.findViewById(R.id.low_stock_text);

        shippingNotice = itemView.findViewById(R.id.wishlistShippingNotice);

        priceText = itemView.findViewById(R.id.wishlistPrice);
        originalPrice = itemView.findViewById(R.id.wishlistOldPrice);
        // ORs in the strike-through flag so the old price is crossed out while keeping the paint
        // flags already set.
        originalPrice.setPaintFlags(originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        storeContainer = itemView.findViewById(R.id.store_container);
        storeName = itemView.findViewById(R.id.store_name_chip);
        storeAddress = itemView.findViewById(R.id.store_address_chip);

        bopisBadge = itemView.findViewById(R.id.bopis_badge);

        hazmatMessage = itemView.findViewById(R.id.no_return_text);
    }

    /**
     * Ignores negative counts and any increase above maxQuantity, but lets a decrease through even
     * from above the limit. For example, with max 5 and a current count of 7, a request for 6
     * passes the check, is clamped to 5, and sends a removal of 2.
     */
    static void changeQuantity(final ShoppingBagItemViewHolder holder, int quantity) {
        if (quantity < 0 || (quantity > holder.maxQuantity && holder.quantity < quantity)) {
            // no-op
            return;
        }
        holder.quantity = Math.min(quantity, holder.maxQuantity);
        // Zero shows a confirm dialog instead of sending at once. "Yes" removes the line, and "No"
        // puts the count back to 1 unless this is a gift card. The dialog does not block, so the
        // code after this branch runs right away with quantity 0.
        if (quantity == 0) {
            final Resources resources = Controller.getInstance().getResources();
            AlertController.getInstance().showCancelableDialog(holder.context, null, resources.getString(R.string.want_to_discard_the_changes_), resources.getString(R.string.yes), resources.getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    holder.updateBagQuantity(0);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    if (!holder.giftCard) {
                        holder.quantity = 1;
                        holder.quantityText.setText(String.valueOf(holder.quantity));
                    }
                }
            }, false);
        }
        else {
            holder.updateBagQuantity(holder.quantity);
        }
        // Refreshes the stepper styling and text after every accepted change, including the zero
        // case before the dialog is answered.
        holder.updateButtons();
        if (!holder.giftCard) {
            holder.quantityText.setText(String.valueOf(holder.quantity));
        }
    }

    /**
     * Restyles the stepper from quantity, giftCard and the item's error codes, and returns early
     * if the layout lacks either stepper button.
     */
    private void updateButtons() {
        if (decrementButton == null || incrementButton == null) {
            return;
        }
        // At 1 or below, or for a gift card, the next decrement means discarding the line, so the
        // icon turns gray and the accessibility label says discard.
        if (quantity > 1 && !giftCard) {
            decrementButton.setImageResource(R.drawable.ic_remove_circle_black_24dp);
            decrementButton.setContentDescription(Controller.getInstance().getString(R.string.stepper_minus_label));
        }
        else {
            decrementButton.setImageResource(R.drawable.ic_remove_circle_gray_24dp);
            decrementButton.setContentDescription(Controller.getInstance().getString(R.string.discard_the_changes));
        }
        // Either error code on the item shows the limit warning and blocks the increment button.
        boolean limitExceeded = ErrorState.containsCode(orderItem.getErrors(), "item_not_bopisable") || ErrorState.containsCode(orderItem.getErrors(), "item_limit_reached");
        limitWarning.setVisibility(limitExceeded ? View.VISIBLE : View.GONE);
        incrementButton.setEnabled(quantity < maxQuantity && !giftCard && !limitExceeded);
    }

    /**
     * Converts an absolute target count into a signed change against the item's own quantity. For
     * example, item quantity 3 and target 1 give -2, which sends "/remove_from_bag" with quantity
     * 2. A change of zero is not positive, so it takes the remove path with quantity 0.
     */
    void updateBagQuantity(int quantity) {
        if (orderItem == null) {
            Logger.e(ShoppingBagItemViewHolder.this, "can't change the shopping bag item quantity because the shoppingBagItem was not found");
            return;
        }
        int quantityChanged = quantity - orderItem.getQuantity();
        boolean positive = quantityChanged > 0;
        // BOPIS lines use separate bag paths and also carry the pickup store number.
        boolean bopis = orderItem.getOrderType() == OrderType.Bopis;
        String pathElement;

        if (positive) {
            pathElement = bopis ? "/add_to_bopis_bag" : "/add_to_bag";
        }
        else {
            pathElement = bopis ? "/remove_from_bopis_bag" : "/remove_from_bag";
        }

        Route route = new Route(pathElement, new CallingContext(cardView));
        route.setProduct(orderItem.getProductUid());
        route.setSku(orderItem.getSkuUid());
        // The route always carries the size of the change; the path alone says whether it is an
        // add or a remove.
        route.setQuantity(positive ? quantityChanged : -quantityChanged);
        route.setCommerceItem(orderItem.getServerUid());
        if (bopis) {
            // add pickup store number to route for BOPIS
            route.setStore(orderItem.getPickupStoreNumber());
        }
        Controller.getInstance().handleRoute(route);
    }

    /**
     * Repopulates a possibly recycled row for this item. Each optional view is shown or hidden
     * explicitly, so nothing left over from the previous item stays visible.
     */
    public void bind(@NonNull OrderItem orderItem) {
        final Resources resources = Controller.getInstance().getResources();

        // bind parameter
        this.orderItem = orderItem;

        Product product = orderItem.getProduct();

        maxQuantity = Config.getInstance().getShoppingBagMaxItemQuantity();

        // A null product is not treated as a gift card, so the favorite button and bottom sections
        // stay visible.
        giftCard = product != null && product.getProductType() == ProductType.GIFT_CARD;
        favoriteButton.setVisibility(giftCard ? View.GONE : View.VISIBLE);
        itemView.findViewById(R.id.wishlistBottom).setVisibility(giftCard ? View.GONE : View.VISIBLE);
        itemView.findViewById(R.id.wishlistRegular).setVisibility(giftCard ? View.GONE : View.VISIBLE);

        // Name, image, quantity, stepper listeners, price and BOPIS badge are filled only when a
        // product is present.
        if (product != null) {
            productName.setText(product.getName());

            // Picks the bow icon from the holder's local favorite flag; the click listener below
            // only toggles this flag and icon.
            if (favorite) {
                favoriteButton.setImageDrawable(context.getResources().getDrawable(R.drawable.bow_filled_don_si));
            }
            else {
                favoriteButton.setImageDrawable(context.getResources().getDrawable(R.drawable.bow_don_si));
            }
            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    favorite = !favorite;
                    if (favorite) {
                        favoriteButton.setImageDrawable(context.getResources().getDrawable(R.drawable.bow_filled_don_si));
                    }
                    else {
                        favoriteButton.setImageDrawable(context.getResources().getDrawable(R.drawable.bow_don_si));
                    }
                }
            });
            favoriteButton.setVisibility(View.GONE);

            // Falls back to the placeholder drawable if the image fails to load.
            Glide.with(context)
                    .applyDefaultRequestOptions(new RequestOptions()
                            .error(R.drawable.ic_placeholder))
                    .load(orderItem.getImageUrl())
                    .into(productImage);

            productImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the product page as a modal for this line's product and SKU, reading
                    // the holder's current orderItem when tapped.
                    Route route = new Route("/product", new CallingContext(view));
                    route.enableModal();
                    route.setProduct(ShoppingBagItemViewHolder.this.orderItem.getProductUid());
                    route.setSku(ShoppingBagItemViewHolder.this.orderItem.getSkuUid());

                    Controller.getInstance().handleRoute(route);
                }
            });

            subtitle.setText(orderItem.getColor());
            detailText.setText(orderItem.getSize());

            // Seeds the stepper from the item on every bind and drops any local count left from
            // earlier taps.
            quantity = orderItem.getQuantity();
            quantityText.setText(String.valueOf(quantity));

            decrementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull View view) {
                    ProfilerService.getInstance().recordEvent(new UserInteractionEvent("ShoppingBag: Decrement item SKU = " + orderItem.getSkuUid()));
                    // For a gift card, decrement goes straight to 0, which triggers the discard
                    // dialog.
                    changeQuantity(ShoppingBagItemViewHolder.this, giftCard ? 0 : quantity - 1);
                }
            });

            incrementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProfilerService.getInstance().recordEvent(new UserInteractionEvent("ShoppingBag: Increment item SKU = " + orderItem.getSkuUid()));
                    changeQuantity(ShoppingBagItemViewHolder.this, quantity + 1);
                }
            });

            String price = FormattingUtils.formatCurrencyWithOptions(orderItem.getTotalPrice(), orderItem.getCurrencyCode(), product.getCurrencySymbol(), false);
            String lineTotal = FormattingUtils.formatCurrencyWithOptions(orderItem.getLineTotal(), orderItem.getCurrencyCode(), product.getCurrencySymbol(), false);
            priceText.setText(price);
            // A crossed-out line total appears when the item is flagged on sale or its formatted
            // total differs from the formatted line total. The accessibility labels then name the
            // sale and original prices separately.
            if (orderItem.isOnSale() || !Objects.equals(price, lineTotal)) {
                originalPrice.setText(lineTotal);
                originalPrice.setVisibility(View.VISIBLE);
                priceText.setContentDescription(PriceFormatter.formatPrice(resources.getString(R.string.sale_price, priceText.getText())));
                originalPrice.setContentDescription(PriceFormatter.formatPrice(resources.getString(R.string.original_price, originalPrice.getText())));
            }
            else {
                originalPrice.setVisibility(View.GONE);
                priceText.setContentDescription(PriceFormatter.formatPrice(priceText.getText().toString()));
            }

            bopisBadge.setVisibility(this.orderItem.getOrderType() == OrderType.Bopis ? View.VISIBLE : View.GONE);
        }

        // Runs after orderItem is assigned, because it reads the item's error codes.
        updateButtons();

        // show or hide the remove button
        if (product == null || orderItem.isOutOfStock()) {
            removeButton.setVisibility(View.VISIBLE);
            removeContainer.setVisibility(View.VISIBLE);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Route route = new Route(ShoppingBagItemViewHolder.this.orderItem.getOrderType() == OrderType.Bopis ? "/remove_from_bopis_bag" : "/remove_from_bag", new CallingContext(cardView));
                    route.setProduct(ShoppingBagItemViewHolder.this.orderItem.getProductUid());
                    route.setSku(ShoppingBagItemViewHolder.this.orderItem.getSkuUid());
                    route.setCommerceItem(ShoppingBagItemViewHolder.this.orderItem.getServerUid());

                    Controller.getInstance().handleRoute(route);
                }
            });
        } else {
            removeButton.setVisibility(View.GONE);
            removeContainer.setVisibility(View.GONE);
        }

        // Display hazmat messaging to user if shipping of the item is restricted
        boolean isHazmat = false;
        final Sku sku = orderItem.getSku();
        if (sku != null) {
            isHazmat = sku.isHazmat();
        }
        // The restriction message needs the config switch, a hazmat SKU, and a shipped line;
        // pickup orders never show it.
        if (Config.getInstance().isHazmatEnabled() && isHazmat && orderItem.getOrderType() != OrderType.Bopis) {
            hazmatMessage.setVisibility(View.VISIBLE);
            hazmatMessage.setText(Config.getInstance().getHazmatProductShippingRestrictionMessage());
        } else {
            hazmatMessage.setVisibility(View.GONE);
        }

        final Store store = orderItem.getStore();
        // The store chip is shown only for pickup lines that carry a store.
        if (orderItem.getOrderType() == OrderType.Bopis && store != null) {
            storeContainer.setVisibility(View.VISIBLE);
            storeName.setText(resources.getString(R.string.pungi_market_with_placeholder, store.getStoreName()));
            storeAddress.setText(store.getFormattedAddress());
        }
        else {
            storeContainer.setVisibility(View.GONE);
        }

        // show a message about whether some will be shipped
        if (orderItem.getOrderType() != OrderType.Bopis && Config.getInstance().isBagShippingNotificationEnabled()) {
            shippingNotice.setVisibility(View.VISIBLE);
            shippingNotice.setText(this.orderItem.isNonReturnable() ? R.string.non_returnable : R.string.items_will_be_shipped);
        } else {
            shippingNotice.setVisibility(View.GONE);
        }

        // show a message about low product inventory, based on cached data
        lowStockText.setText("");
        if (sku != null && Config.getInstance().isLowStockBagBadgeEnabled()) {
            // This local quantity shadows the stepper field and holds cached stock, which may be
            // null.
            Integer quantity;
            Date timestamp;
            // Pickup lines read stock for this SKU at the bag's store, while shipped lines read
            // online stock by SKU uid.
            if (orderItem.getOrderType() == OrderType.Bopis) {
                final Store bagStore = orderItem.getStore();
                if (bagStore == null) {
                    return;
                }

                final BopisSkuStoreInventory bopisSkuStoreInventory = new BopisSkuStoreInventory(orderItem).findBySkuAndStore(sku, bagStore);
                if (bopisSkuStoreInventory == null) {
                    return;
                }

                quantity = bopisSkuStoreInventory.getQuantity();
                timestamp = bopisSkuStoreInventory.getTimestamp();
            }
            else {
                final SkuOnlineInventory skuOnlineInventory = DataObjectKt.findByUid(new SkuOnlineInventory(orderItem), sku.getUid());
                if (skuOnlineInventory == null) {
                    return;
                }

                quantity = skuOnlineInventory.getQuantity();
                timestamp = skuOnlineInventory.getTimestamp();
            }
            // The age of the cached stock in whole seconds; for example, a timestamp 90,500 ms old
            // gives 90. A missing timestamp gives null, which hides the badge.
            Long timeDelta = timestamp != null ? (new Date().getTime() - timestamp.getTime()) / 1000 : null;

            // The badge needs both low stock (at or below the threshold) and fresh data (no older
            // than the freshness limit). If either value is missing, nothing is shown.
            if (quantity != null && timeDelta != null && quantity <= Config.getInstance().getLowStockBagBadgeQuantityThreshold() && timeDelta <= Config.getInstance().getLowStockBagBadgeFreshnessRequiredSeconds()) {
                final Resources res = Controller.getInstance().getResources();
                // Config decides whether the badge states the count or uses the wording without a
                // number.
                if (Config.getInstance().isLowStockBagBadgeValueEnabled()) {
                    lowStockText.setText(res.getString(R.string.low_inventory_message, quantity));
                }
                else {
                    lowStockText.setText(res.getString(R.string.low_inventory_message_no_number));
                }
            }
        }
    }
}
