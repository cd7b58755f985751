/*
 * Shows a gift card landing page with two entries, classic and e-gift cards. Each entry is visible
 * only when Config enables it and opens its own route as a modal. The options menu adds search and
 * shopping bag actions, which also dispatch modal routes through RouterService with this fragment
 * as the calling context.
 */
package com.veldevan.shop.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.RouterService;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.util.CallingContext;

public class GiftCardProductListFragment extends BaseFragment {

    private static final String TAG = GiftCardProductListFragment.class.getSimpleName();

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
        // menu_main must supply action_search and action_cart, because findItem returns null for
        // an id the menu lacks and the following calls use the result directly.
        inflater.inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item = menu.findItem(R.id.action_search);
        // Returning true from the item listener marks the click as handled.
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(@NonNull final MenuItem item) {
                // open the product search as a modal
                Route route = new Route("/product_search", new CallingContext(GiftCardProductListFragment.this));
                route.enableModal();
                RouterService.getInstance().dispatchRoute(route);
                return true;
            }
        });
        item = menu.findItem(R.id.action_cart);
        // The cart item uses a custom action view, so the click listener goes on that view rather
        // than on the menu item, and getActionView must not be null.
        item.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull final View v) {
                // open the shopping bag as a modal
                Route route = new Route("/shopping_bag", new CallingContext(GiftCardProductListFragment.this));
                route.enableModal();
                RouterService.getInstance().dispatchRoute(route);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_giftcard_product_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        showMessageResource(R.string.msg_giftcard_product_list);

        final View classicGiftCards = view.findViewById(R.id.classic_gift_cards);
        final View egiftCards = view.findViewById(R.id.egift_cards);

        // GONE removes a disabled entry from the layout entirely. Its listener is still attached
        // below but cannot be reached.
        classicGiftCards.setVisibility(Config.getInstance().isClassicGiftCardEnabled() ? View.VISIBLE : View.GONE);
        egiftCards.setVisibility(Config.getInstance().isEGiftCardEnabled() ? View.VISIBLE : View.GONE);

        classicGiftCards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull final View view) {
                // These routes use an empty CallingContext, unlike the menu routes, which pass
                // this fragment.
                Route route = new Route("/classic_gift_cards", new CallingContext());
                route.enableModal();
                RouterService.getInstance().dispatchRoute(route);
            }
        });

        egiftCards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull final View view) {
                Route route = new Route("/egift_cards", new CallingContext());
                route.enableModal();
                RouterService.getInstance().dispatchRoute(route);
            }
        });
    }

    @NonNull
    @Override
    public String getPageName() {
        return TAG;
    }
}
