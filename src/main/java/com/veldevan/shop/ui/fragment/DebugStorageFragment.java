/*
 * Shows row counts from the app's SQLite databases. The app database gives the region count. The
 * region database gives counts of products, SKUs, stores and product color images. The store
 * database gives its own name and an inventory row count. Each database is optional: if the model
 * context or a database is null, its block is skipped and its text views keep whatever the layout
 * sets.
 */
package com.veldevan.shop.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.SqliteDB;
import com.veldevan.shop.R;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.Model;
import com.veldevan.shop.model.ModelContext;

public class DebugStorageFragment extends BaseFragment
{
    private static final String TAG = DebugStorageFragment.class.getSimpleName();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_debug_storage, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        TextView productsTextView = (TextView)view.findViewById(R.id.products_text_view);
        TextView colorImagesTextView = (TextView)view.findViewById(R.id.color_images_text_view);
        TextView regionsTextView = (TextView)view.findViewById(R.id.regions_text_view);
        TextView skusTextView = (TextView)view.findViewById(R.id.skus_text_view);
        TextView storesTextView = (TextView)view.findViewById(R.id.stores_text_view);
        TextView inventoryTextView = (TextView)view.findViewById(R.id.inventory_text_view);
        TextView inventoryName = (TextView)view.findViewById(R.id.inventory_name);
        // The shared model's context holds all three databases. A null context skips every block
        // below.
        final ModelContext modelContext = Model.getSharedInstance().getContext();
        final SqliteDB appDB = modelContext == null ? null : modelContext.getAppDB();

        if (appDB != null)
        {
            // COUNT(*) returns a single number, read here as a string and shown as it is.
            String numberOfRegions = appDB.queryString("SELECT COUNT(*) FROM region");

            regionsTextView.setText(numberOfRegions);
        }

        SqliteDB regionDB = modelContext == null ? null : modelContext.getRegionDB();

        if (regionDB != null)
        {
            // All four counts come from the region database, so they describe only the region it
            // holds.
            String numberOfProducts = regionDB.queryString("SELECT COUNT(*) FROM product");
            String numberOfSkus = regionDB.queryString("SELECT COUNT(*) FROM sku");
            String numberOfStores = regionDB.queryString("SELECT COUNT(*) FROM store");
            String numberOfProductColorImages = regionDB.queryString("SELECT COUNT(*) FROM product_color_image");

            productsTextView.setText(numberOfProducts);
            skusTextView.setText(numberOfSkus);
            storesTextView.setText(numberOfStores);
            colorImagesTextView.setText(numberOfProductColorImages);
        }

        String inventoryTable;
        SqliteDB storeDB = modelContext == null ? null : modelContext.getStoreDB();

        if (storeDB != null)
        {
            inventoryName.setText(storeDB.getName());
            // The config flag picks which of the two inventory table names is counted. That name
            // is then joined into the query text.
            inventoryTable = Config.getInstance().isEisStoreInventoryEnabled() ? "sku_store_inventory" : "store_sku_inventory";

            String numberOfSkuRows = storeDB.queryString("SELECT COUNT(*) FROM " + inventoryTable);

            inventoryTextView.setText(numberOfSkuRows);
        }
    }

    @NonNull
    @Override
    public String getPageName()
    {
        return TAG;
    }
}
