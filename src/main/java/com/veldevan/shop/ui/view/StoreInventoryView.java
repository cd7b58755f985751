/*
 * Binds one store's stock for a SKU into a card and offers in-store pickup (BOPIS) purchase from
 * it. Views are looked up once after inflation. setInventory then fills the title, address,
 * quantity, a six-segment stock bar, the status text and the purchase row from a StoreInfo. The
 * purchase button and the card click both go through Controller routes. addToBopisBag checks the
 * current bag before adding, and either adds the item or shows a dialog when the bag already holds
 * pickup items from another store.
 */
package com.veldevan.shop.ui.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import app.gateway.TextUtils2;

import com.veldevan.kernel.CollectionUtil;
import com.veldevan.shop.AlertController;
import com.veldevan.shop.Controller;
import com.veldevan.shop.Route;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.DataObjectFilter;
import com.veldevan.shop.model.Order;
import com.veldevan.shop.model.OrderItem;
import com.veldevan.shop.model.OrderType;
import com.veldevan.shop.model.Prefs;
import com.veldevan.shop.model.Product;
import com.veldevan.shop.model.ProductType;
import com.veldevan.shop.model.Sku;
import com.veldevan.shop.model.SkuStoreInventory;
import com.veldevan.shop.model.Store;
import com.veldevan.shop.service.SelectedStoreService;
import com.veldevan.shop.ui.fragment.StoreInventoryFragment;
import com.veldevan.shop.util.CallingContext;
import com.veldevan.shop.util.SnackbarUtil;

import java.util.Locale;

public class StoreInventoryView extends CardView {
    private TextView titleView;
    private TextView subtitleView;
    private TextView statusText;
    private TextView quantityText;
    private View unavailableView;
    private View separatorView;
    private View loadingView;
    private Button purchaseButton;
    private View bopisRow;
    private View stockBar;
    /**
     * The six segments of the stock bar, in fill order. setInventory colours the first N of them,
     * where N is the quantity capped at six, so this array must hold exactly as many views as
     * maxQuantity.
     */
    private View[] stockSegments;

    /**
     * The store and SKU from the last setInventory call. The card click listener reads store when
     * it is clicked, and addToBopisBag reads sku through the view for its dialog.
     */
    private Store store;
    private Sku sku;

    public StoreInventoryView(Context context) {
        super(context);
    }

    public StoreInventoryView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreInventoryView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Must run before setInventory, which uses every one of these views without a null check
        // except purchaseButton.
        titleView = findViewById(2131363112);
        subtitleView = findViewById(2131363091);
        stockBar = findViewById(2131363096);
        stockSegments = new View[]{
                findViewById(2131362201),
                findViewById(2131362204),
                findViewById(2131362203),
                findViewById(2131362200),
                findViewById(2131362199),
                findViewById(2131362202)};
        quantityText = findViewById(2131363095);
        statusText = findViewById(2131363100);
        unavailableView = findViewById(2131363113);
        separatorView = findViewById(2131363103);
        loadingView = findViewById(2131363102);
        bopisRow = findViewById(2131363093);
        purchaseButton = findViewById(2131363090);
    }

    /**
     * Rebuilds every part of the card on each call, so a reused card shows no state from an
     * earlier store. Both click listeners are replaced each time.
     */
    public void setInventory(@NonNull StoreInventoryFragment.StoreInfo storeInfo, @Nullable Sku sku, boolean addNameReminder) {
        store = storeInfo.getStore();
        this.sku = sku;

        boolean isAvailableForPurchase = true;

        String title = "";

        String storeName = store.getStoreName();
        if (storeName != null) {
            title = TextUtils2.concatTwoStrings(title, storeName);
        }

        // The title is built in order: store name, a "*" marker when addNameReminder is false, " -
        // " only if something is already present, then the distance. For example, a name "Main"
        // with distance "2 mi" and no reminder gives "Main* - 2 mi".
        if (!addNameReminder) {
            title = TextUtils2.concatTwoStrings(title, "*");
        }

        String distance = store != null ? store.getFormattedDistance() : null;
        if (distance != null) {
            if (title.length() > 0) {
                title = TextUtils2.concatTwoStrings(title, " - ");
            }

            title = TextUtils2.concatTwoStrings(title, distance);
        }

        titleView.setText(title);

        String address = store != null ? store.getFormattedAddress() : null;
        String subtitle = "";
        if (address != null) {
            subtitle = TextUtils2.concatTwoStrings(subtitle, address);
        }

        subtitleView.setText(subtitle);

        // Stock is looked up only when both a store and a SKU exist. Otherwise quantity stays
        // null, and the card takes the unavailable branch below.
        SkuStoreInventory inventory = store != null && sku != null
                ? new SkuStoreInventory(store).findBySkuAndStore(sku, store)
                : null;
        final Integer quantity = inventory!=null?inventory.getStock():null;

        String quantityString = null;
        // Quantities above the cap are shown as "6+". For example, a stock of 9 shows "6+", a
        // stock of 4 shows "4" and fills four segments, and a stock of 0 shows "0" with no
        // segments filled.
        final int maxQuantity = 6;
        if(quantity!=null){
            quantityString = String.format(Locale.getDefault(), "%d+", maxQuantity);
            if(quantity<=maxQuantity)quantityString = String.valueOf(quantity);
        }
        quantityText.setText(quantityString);

        final Store storeRef = store; //Must be final

        final Resources storeViewResources = getResources();

        // Every segment is reset to the empty colour first, so that a card reused for a store with
        // lower stock does not keep earlier filled segments.
        for(View bar:stockSegments){
            bar.setBackgroundColor(storeViewResources.getColor(2131099900));
        }

        // The bar and the count appear only for stores with RFID inventory and a known quantity.
        // In every other case the unavailable view replaces them.
        if(quantity!=null && storeRef!=null && storeRef.hasRfidInventory()){
            unavailableView.setVisibility(View.GONE);
            stockBar.setVisibility(View.VISIBLE);
            quantityText.setVisibility(View.VISIBLE);
            final int barTarget = quantity<=maxQuantity ? quantity : maxQuantity;
            for(int i=0; i<barTarget; i++){
                stockSegments[i].setBackgroundColor(storeViewResources.getColor(2131099788));
            }
        }
        else{
            unavailableView.setVisibility(View.VISIBLE);
            stockBar.setVisibility(View.GONE);
            quantityText.setVisibility(View.GONE);
        }

        // Stock level text only applies to stores that report live inventory
        String statusString = quantity != null && storeRef != null && storeRef.hasRfidInventory()
                ? quantity != 0
                        ? quantity >= 3
                                ? Controller.getInstance().getString(2131887853)
                                : Controller.getInstance().getString(2131887851)
                        : Controller.getInstance().getString(2131887859)
                : Controller.getInstance().getString(2131887854);

        statusText.setText(statusString);

        final StoreInventoryFragment.PurchaseAvailability availability = storeInfo.getAvailability();
        // Any state other than available, including loading, counts as not purchasable.
        if (availability != StoreInventoryFragment.PurchaseAvailability.available) {
            isAvailableForPurchase = false;
        }

        if (purchaseButton != null) {
            // The purchase row is shown only when BOPIS purchase is enabled in Config and isBBR is
            // false. While availability is loading, the button is made INVISIBLE rather than GONE
            // so the row keeps its size under the spinner.
            if (!Config.isBBR() && Config.getInstance().isBopisPurchaseEnabled()) {
                bopisRow.setVisibility(View.VISIBLE);
                if (availability == StoreInventoryFragment.PurchaseAvailability.loading) {
                    purchaseButton.setVisibility(View.INVISIBLE);
                    loadingView.setVisibility(View.VISIBLE);
                }
                else {
                    purchaseButton.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);

                    int textRes = isAvailableForPurchase ? 2131886384 : 2131886411;
                    purchaseButton.setText(textRes);
                    purchaseButton.setEnabled(isAvailableForPurchase);
                    // A disabled button also loses its elevation, so it looks flat.
                    purchaseButton.setElevation(isAvailableForPurchase ? getResources().getDimensionPixelSize(2131165404) : 0);

                    // The listener is attached even when the button is disabled. A disabled button
                    // does not deliver clicks, so this listener only runs when the item is
                    // available.
                    purchaseButton.setOnClickListener(view -> {
                        addToBopisBag(this, sku, storeRef);
                    });
                }
            }
            else {
                bopisRow.setVisibility(View.GONE);
            }
        }

        separatorView.setVisibility(addNameReminder ? View.GONE : View.VISIBLE);

        // Opens the store page as a modal, using the store field as it is at click time.
        setOnClickListener(view -> {
            if (store != null) {
                final Route route = new Route("/store", new CallingContext(view));
                route.setStore(store.getUid());
                route.enableModal();
                Controller.getInstance().handleRoute(route);
            }
        });
    }

    /**
     * Stops silently if the SKU or store is missing, if no product matches the SKU, or if the
     * product is a gift card. If any pickup item in the bag belongs to a store not equal to this
     * one, the add is refused and a dialog is shown instead.
     */
    static void addToBopisBag(StoreInventoryView view, Sku sku, Store store) {
        if (sku == null || store == null) {
            return;
        }

        DataObjectFilter filter = new DataObjectFilter();
        filter.skuUid = sku.getUid();
        // The product is the first match of a filter on the SKU uid.
        Product product = CollectionUtil.first(new Product(sku).findAll(filter));
        if (product == null || product.getProductType() == ProductType.GIFT_CARD) {
            return;
        }

        // Check for instore orders
        Order order = TextUtils2.getCurrentBag(null);
        boolean isDifferentStore = false;
        // The bag may hold pickup items from only one store. The first mismatch is enough to stop
        // the scan.
        for (OrderItem orderItem : order.findBopisItems()) {
            if (!store.equals(orderItem.getStore())) {
                isDifferentStore = true;
                break;
            }
        }

        // Reached when the bag has no pickup items at all, or only ones from this same store.
        if (!isDifferentStore) {
            // Check quantity in shopping bag
            OrderItem orderItem = new OrderItem(null).find(order.getUid(), product.getUid(), sku.getUid(), OrderType.Bopis);
            // The add is blocked only when the existing line is exactly at the configured maximum
            // quantity, because each add increases it by one.
            if (orderItem != null && orderItem.getQuantity() == Config.getInstance().getShoppingBagMaxItemQuantity()) {
                AlertController.getInstance().showAlert(view.getContext(),
                        Controller.getInstance().getString(2131887588),
                        Controller.getInstance().getString(2131887589));
                return;
            }
            // This compares by reference. The selected pickup store is switched to this card's
            // store before the add route runs.
            if (SelectedStoreService.Companion.getInstance().getBopisStore() != store)
                SelectedStoreService.Companion.getInstance().setSelectedStore(store); // If needed, set/change the selected store for BOPIS to the store related to this StoreInventoryView instance

            // Add no warnings required
            final Route route = new Route("/add_to_bopis_bag", new CallingContext(view));
            route.setProduct(product.getUid());
            route.setSku(sku.getUid());
            route.setQuantity(1);
            route.setStore(store.getUid());
            Controller.getInstance().handleRoute(route);

            // After the add route is dispatched, a snackbar confirms it and offers an action that
            // opens the shopping bag.
            SnackbarUtil.INSTANCE
                    .make(view, 2131887135) //snackbar message
                    .setAction(2131887302, view1 -> { //view bag button
                        final Route route1 = new Route("/shopping_bag", new CallingContext(view));
                        Controller.getInstance().handleRoute(route1);
                    })
                    .show();
        } else {
            // Already have an item from a different store in bag
            final Resources resources = Controller.getInstance().getResources();
            final String viewBag = resources.getString(2131886413);
            DialogInterface.OnClickListener viewBagClickListener = (dialog, which) -> {
                final Route route = new Route("/shopping_bag", new CallingContext(view));
                Controller.getInstance().handleRoute(route);
            };
            String cancel = resources.getString(2131886475);
            DialogInterface.OnClickListener shipItClickListener = null;
            // Reads the SKU stored on the view, not the sku parameter. When that SKU can be bought
            // online, the second button's text changes, and tapping it sets the ship-instead
            // preference and closes through the "/close" route. Otherwise that button has no
            // listener.
            if (view.sku != null && view.sku.isAvailableOnline()) {
                cancel = resources.getString(2131886414);
                shipItClickListener = (dialog, which) -> {
                    Prefs.getInstance().setShipInstead(true);
                    final Route route = new Route("/close", new CallingContext(view));
                    Controller.getInstance().handleRoute(route);
                };
            }

            AlertController.getInstance().showDialog(view.getContext(),
                    resources.getString(2131886412),
                    resources.getString(2131886415),
                    viewBag, cancel, viewBagClickListener, shipItClickListener);
        }
    }
}
