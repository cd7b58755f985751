/*
 * Shows a product's in-store pickup availability as a status line whose wording depends on a
 * computed state and on whether the pickup tab is selected. A caller passes a sku to setSku, then
 * setupStyle queries regular and pickup inventory for it and checks the selected store, location
 * permission and last known location to settle on one StoreAvailabilityState. The state setter and
 * the tab setter both go through refreshView, which turns state and tab into text, colour,
 * visibility, enabled flag and content description. Child views are found in onFinishInflate, so
 * every setter needs the layout inflated first.
 */
package com.veldevan.shop.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.gateway.TextUtils2;

import com.veldevan.kernel.CollectionUtil;
import com.veldevan.kernel.Logger;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.model.BopisSkuStoreInventory;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.DataObjectFilter;
import com.veldevan.shop.model.DataObjectSort;
import com.veldevan.shop.model.Region;
import com.veldevan.shop.model.Sku;
import com.veldevan.shop.model.SkuStoreInventory;
import com.veldevan.shop.model.Store;
import com.veldevan.shop.model.StoreInventoryItem;
import com.veldevan.shop.service.LocationService;
import com.veldevan.shop.service.SelectedStoreService;

import java.util.ArrayList;
import java.util.List;

public class ProductAvailabilityView extends FrameLayout {

    public ProductAvailabilityView(Context context) {
        super(context);
    }

    public ProductAvailabilityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProductAvailabilityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Outcome of the availability lookup. Only INVENTORY_IN_SELECTED_STORE gets its fields filled,
     * by setupStyle. An enum constant is a single instance, so those fields are shared by every
     * view and hold whatever values were written last.
     */
    public enum StoreAvailabilityState {
        INVENTORY_IN_REGION,
        INVENTORY_IN_SELECTED_STORE,
        INVENTORY_NEAR_YOU,
        LOADING,
        MISSING_LOCATION_PERMISSION,
        MISSING_SKU,
        NO_INVENTORY,
        NO_LOCATION,
        UNKNOWN;

        public String storeNumber;
        public String storeName;
        public int storeQuantity, bopisQuantity;
    }

    /**
     * refreshView switches on this, so it must be set through setState or setupStyle before the
     * tab setter is called.
     */
    private StoreAvailabilityState state;
    private boolean pickupTabSelected;
    /**
     * Whether the sku is available online, taken from setSku. It chooses between the ship-to-home
     * texts and decides whether the pickup container shows when the pickup tab is not selected.
     */
    private boolean skuAvailable;

    private Sku sku;
    private TextView statusText;
    private ImageView curbsideIcon;
    private View pickupContainer;
    private View loadingView;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        statusText = findViewById(R.id.pick_up_from_store_status);
        curbsideIcon = findViewById(R.id.curbside_icon);
        pickupContainer = findViewById(R.id.pick_up_from_store_regular_section);
        loadingView = findViewById(R.id.pick_up_from_store_loading_section);
    }

    /**
     * Changes which tab's wording is shown and redraws at once with the current state.
     */
    public void setPickupTabSelected(boolean pickupTabSelected) {
        this.pickupTabSelected = pickupTabSelected;
        refreshView();
    }

    /**
     * A null sku resolves to MISSING_SKU through setupStyle right away. A non-null sku only
     * records online availability, so the caller must still call setupStyle to run the inventory
     * lookup.
     */
    public void setSku(@Nullable Sku sku) {
        this.sku = sku;

        if (sku == null) setupStyle();
        else skuAvailable = sku.isAvailableOnline();
    }

    public void setState(StoreAvailabilityState state) {
        this.state = state;
        refreshView();
    }

    public void setupStyle() {

        // without a sku there is no inventory to look up
        if (sku == null) {
            setState(StoreAvailabilityState.MISSING_SKU);
            return;
        }

        // Results are requested in ascending distance order. The fallback branch below relies on
        // this when it takes the first entry as the closest store.
        DataObjectSort sort = new DataObjectSort(DataObjectSort.SortName.Distance, DataObjectSort.SortDirection.ASCENDING);

        // The filter carries the sku uid, page 1, both flags set to true, and the selected
        // region's country code, or null when no region is selected. The same filter and sort
        // serve both inventory queries.
        DataObjectFilter filter = new DataObjectFilter();
        filter.mediaUrl = sku.getUid();
        filter.pageNumber = 1;
        filter.isYouthOnly = filter.isFeatured = true;
        Region selectedRegion = new Region(sku).getSelectedRegion();
        filter.token = selectedRegion != null ? selectedRegion.getCountryCode() : null;

        // The stores are pulled out of the inventory rows so that contains, using Store.equals,
        // can check for the selected store.
        ArrayList<SkuStoreInventory> storesWithInventory = new SkuStoreInventory(null).queryList(filter, sort);
        ArrayList<Store> skuStores = new ArrayList<>();
        for (SkuStoreInventory inventoryItem : storesWithInventory) {
            skuStores.add(inventoryItem.getStore());
        }
        // With pickup purchase disabled this list stays empty, so no pickup quantity is found
        // below and the fallback uses regular inventory.
        List<BopisSkuStoreInventory> storesWithBopisInventory = Config.getInstance().isBopisPurchaseEnabled() ? new BopisSkuStoreInventory(null).queryList(filter, sort) : new ArrayList<>();

        Store selectedStore = SelectedStoreService.Companion.getInstance().getBopisStore();
        // The selected-store branch is taken only when a store is selected and it appears among
        // the stores with regular inventory. Pickup inventory alone does not qualify.
        if (selectedStore != null && skuStores.contains(selectedStore)) {
            // if the item has inventory in the selected store
            SkuStoreInventory matchingStoreInventory = null;
            for (SkuStoreInventory storeWithInventory : storesWithInventory) {
                if (selectedStore.equals(storeWithInventory.getStore())) {
                    matchingStoreInventory = storeWithInventory;
                    break;
                }
            }
            Integer storeQuantity = matchingStoreInventory != null ? matchingStoreInventory.getStock() : null;

            BopisSkuStoreInventory matchingStoreBopisInventory = null;
            for (BopisSkuStoreInventory storeWithInventory : storesWithBopisInventory) {
                if (selectedStore.equals(storeWithInventory.getStore())) {
                    matchingStoreBopisInventory = storeWithInventory;
                    break;
                }
            }
            // Pickup quantity is looked up separately. A store with regular stock but no pickup
            // row ends with bopisQuantity 0, which makes refreshView show the quantity message
            // instead of the pickup-available message.
            Integer bopisQuantity = matchingStoreBopisInventory != null ? matchingStoreBopisInventory.getQuantity() : null;

            // The shared enum constant is filled in place before being passed to setState. The
            // store name falls back to the uid, and missing quantities become 0.
            StoreAvailabilityState state = StoreAvailabilityState.INVENTORY_IN_SELECTED_STORE;
            state.storeNumber = selectedStore.getUid();
            state.storeName = selectedStore.getStoreName() != null ? selectedStore.getStoreName() : selectedStore.getUid();
            state.storeQuantity = storeQuantity != null ? storeQuantity : 0;
            state.bopisQuantity = bopisQuantity != null ? bopisQuantity : 0;
            setState(state);
        } else {
            // inventory is not present in selected store.

            // user has not granted location permission
            if (!LocationService.getInstance().hasLocationPermission()) {
                setState(StoreAvailabilityState.MISSING_LOCATION_PERMISSION);
            } else {
                // user has granted location permission
                Location lastKnownLocation = LocationService.getInstance().getLastLocation();

                // covers the case where location comes back null so the ui doesn't show a blank pick up in store section
                if (lastKnownLocation == null) {
                    setState(StoreAvailabilityState.NO_LOCATION);
                } else {
                    // Fallback branch: with pickup enabled and at least one pickup row, the first
                    // pickup row names the store; otherwise the first regular row does. Both lists
                    // come back sorted by distance.
                    Store closestStore = null;
                    StoreInventoryItem storeInventory;
                    if (Config.getInstance().isBopisPurchaseEnabled() && !storesWithBopisInventory.isEmpty()) {
                        storeInventory = CollectionUtil.first(storesWithBopisInventory);
                    }else {
                        storeInventory = CollectionUtil.first(storesWithInventory);
                    }

                    if (storeInventory != null) {
                        closestStore = storeInventory.getStore();
                    }
                    // No row in either list, or a first row without a store, counts as no
                    // inventory.
                    if (closestStore == null) {
                        setState(StoreAvailabilityState.NO_INVENTORY);
                    } else {
                        Location location = closestStore.getLocation();
                        // Location.distanceTo returns metres, and a store without a location
                        // yields null, which leads to UNKNOWN below. For example, 12,000 m gives
                        // INVENTORY_NEAR_YOU and 80,000 m gives INVENTORY_IN_REGION.
                        Float distance = location != null ? location.distanceTo(lastKnownLocation) : null;
                        if (distance != null) {
                            // 50000 meters, roughly 30 miles
                            setState(distance < 50000 ? StoreAvailabilityState.INVENTORY_NEAR_YOU : StoreAvailabilityState.INVENTORY_IN_REGION);
                        } else {
                            Logger.e(this, "this store is missing a location");
                            setState(StoreAvailabilityState.UNKNOWN);
                        }
                    }
                }

            }
        }
    }

    /**
     * Turns state and tab into the status line. When the pickup tab is not selected, most states
     * show a ship-to-home text picked by skuAvailable; on the pickup tab each state has its own
     * message. The isVisible flag set by each case then drives text colour and the enabled state,
     * and together with the tab it decides whether the pickup container shows.
     */
    private void refreshView() {

        // Hidden first, so that only the selected-store case on the pickup tab can show the
        // curbside icon.
        curbsideIcon.setVisibility(View.INVISIBLE);

        boolean isVisible;
        Resources resources = Controller.getInstance().getResources();
        switch (state) {
            case INVENTORY_IN_REGION:
                if (pickupTabSelected) {
                    isVisible = true;
                    statusText.setText(R.string.pick_up_from_store_region_status_message);
                } else {
                    isVisible = true;
                    statusText.setText(skuAvailable ? R.string.pick_up_ship_to_home_and_store_pickup : R.string.pick_up_ship_to_home_only);
                }
                break;
            case INVENTORY_IN_SELECTED_STORE: {
                // A positive pickup quantity gives the pickup-available message with the store
                // name. Otherwise the store line is followed by the regular quantity: for example,
                // bopisQuantity 0 and storeQuantity 4 shows the name and then the quantity message
                // with 4.
                String textValue = state.bopisQuantity > 0 ? TextUtils2.newBuilderWithString("").append(resources.getString(R.string.store_pick_up_available_message, state.storeName)).toString() : TextUtils2.newBuilderWithString(TextUtils2.newBuilderWithString("").append(resources.getString(R.string.store_number, state.storeName)).toString()).append(resources.getString(R.string.store_pick_up_quantity_message, state.storeQuantity)).toString();
                // Curbside stores are matched by store number (the uid) against the configured
                // list. The note is added to textValue, which only the pickup tab displays, and
                // the icon also shows only on that tab.
                if (Config.getInstance().getStoreNumbersWithCurbsidePickup().contains(state.storeNumber)) {

                    if (pickupTabSelected) {
                        curbsideIcon.setVisibility(View.VISIBLE);
                    }

                    textValue =  TextUtils2.concatTwoStrings(textValue, TextUtils2.newBuilderWithString("\n").append(resources.getString(R.string.curbside_pickup_detailed_message)).toString());
                }
                if (pickupTabSelected) {
                    isVisible = true;
                    statusText.setText(textValue);
                } else {
                    isVisible = true;
                    statusText.setText(skuAvailable ? R.string.pick_up_ship_to_home_and_store_pickup : R.string.pick_up_ship_to_home_only);
                }
                break;
            }
            case INVENTORY_NEAR_YOU:
                if (pickupTabSelected) {
                    isVisible = true;
                    statusText.setText(R.string.pick_up_from_store_nearby_status_message);
                } else {
                    isVisible = true;
                    statusText.setText(skuAvailable ? R.string.pick_up_ship_to_home_and_store_pickup : R.string.pick_up_ship_to_home_only);
                }
                break;
            // Loading clears the text and disables the view. This is the only state that shows the
            // loading section below.
            case LOADING:
                statusText.setText(null);
                isVisible = false;
                break;
            case MISSING_LOCATION_PERMISSION:
            case NO_LOCATION:
                if (pickupTabSelected) {
                    isVisible = true;
                    statusText.setText(R.string.pick_up_from_store_no_location_status_message);
                } else {
                    isVisible = true;
                    statusText.setText(skuAvailable ? R.string.pick_up_ship_to_home_and_store_pickup : R.string.pick_up_ship_to_home_only);
                }
                break;
            // Without a sku the message is set, but the view is greyed out, disabled and its
            // container hidden.
            case MISSING_SKU:
                statusText.setText(R.string.pick_up_from_store_missing_sku_status_message);
                isVisible = false;
                break;
            case NO_INVENTORY:
            case UNKNOWN:
                if (pickupTabSelected) {
                    isVisible = true;
                    statusText.setText(R.string.pick_up_from_store_no_store_status_message);
                } else {
                    isVisible = true;
                    // When the pickup tab is not selected, a sku that is not sold online still
                    // shows the no-store message.
                    statusText.setText(!skuAvailable ? R.string.pick_up_from_store_no_store_status_message : R.string.pick_up_ship_to_home_and_store_pickup);
                }
                break;
            // Each current constant has its own case. This branch keeps isVisible assigned on
            // every path, as Java requires.
            default:
                isVisible = false;
                break;
        }

        loadingView.setVisibility(state == StoreAvailabilityState.LOADING ? VISIBLE : GONE);

        // Blue marks a state with a shown message; grey marks LOADING and MISSING_SKU.
        statusText.setTextColor(resources.getColor(isVisible ? R.color.font_color_blue : R.color.font_color_gray_600, null));

        // The container shows only for a visible state, and only when the pickup tab is selected
        // or the sku is not available online. For example, INVENTORY_NEAR_YOU with the pickup tab
        // not selected and an online sku sets the text but leaves the container invisible.
        pickupContainer.setVisibility(isVisible && (pickupTabSelected || !skuAvailable) ? VISIBLE : INVISIBLE);
        setEnabled(isVisible);
        // The accessibility label wraps the text just set, so it follows the status line.
        setContentDescription(resources.getString(R.string.product_availability_a11y_label, statusText.getText()));
    }
}
