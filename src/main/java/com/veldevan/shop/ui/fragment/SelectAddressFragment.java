/*
 * Lists the user's saved profile addresses in one of three contexts (credit card, checkout or
 * plain address book) and acts on a tapped address according to that context. onCreate reads the
 * route path to pick the context and, for credit cards, the address to preselect. runAction
 * rebuilds the holder list from a region-filtered query, marking the selected address and giving
 * each row a card position. onModelUpdated pushes those holders into the adapter and chooses
 * between the list, an empty state, an error dialog or a loading view. Status listeners, live only
 * between onStart and onStop, call refreshModel when addresses, the address sync, a forced
 * database update or the login context change.
 */
package com.veldevan.shop.ui.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.gateway.TextUtils2;

import com.veldevan.kernel.AppError;
import com.veldevan.shop.AlertController;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.RouterService;
import com.veldevan.shop.model.AuthActionStatus;
import com.veldevan.shop.model.DBStatus;
import com.veldevan.shop.model.DataObjectFilter;
import com.veldevan.shop.model.DataObjectStatus;
import com.veldevan.shop.model.ModelContextStatus;
import com.veldevan.shop.model.Order;
import com.veldevan.shop.model.OrderShippingAddress;
import com.veldevan.shop.model.Prefs;
import com.veldevan.shop.model.ProfileAddress;
import com.veldevan.shop.model.Region;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.network.LoginStatus;
import com.veldevan.shop.ui.adapter.AddressModelHolder;
import com.veldevan.shop.ui.adapter.AddressViewHolder;
import com.veldevan.shop.ui.adapter.ModelAdapter;
import com.veldevan.shop.ui.adapter.ModelHolder;
import com.veldevan.shop.ui.view.EmptyStateViewFlipper;
import com.veldevan.shop.util.CallingContext;

import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Common fragment for selecting an address from the users address book. Can be used when choosing a shipping address
 * for checkout, or for associating an address with a credit card.
 */
public class SelectAddressFragment extends BaseFragment
        implements DBStatus.DBStatusListener, DataObjectStatus.DataObjectStatusListener, AuthActionStatus.Listener, ModelContextStatus.ModelContextStatusListener {

    /**
     * Created once in onViewCreated and kept across view recreation, so a null adapter there means
     * the view is being built for the first time.
     */
    private ModelAdapter adapter;
    private View addButton;
    /**
     * Uid of the address to mark as selected in the CreditCard context; set only from the route in
     * onCreate and null otherwise.
     */
    private String selectedAddressId;

    /**
     * Refilled in place by runAction; the AuthActionStatus listener also reads its size to tell
     * whether any address has been loaded yet.
     */
    private final ArrayList<ModelHolder> holders = new ArrayList<>();

    // determine what the context of the address list is. sets some defaults for view presentation and behavior
    enum AddressListRoute {
        CreditCard, Checkout, Default
    }

    /**
     * Set in onCreate from the route path and left at Default for any other path or when there is
     * no route.
     */
    private AddressListRoute route2 = AddressListRoute.Default;

    /**
     * Each context first calls promptResolveErrors and does nothing more when it returns true;
     * only a false result leads to editing or choosing the address.
     */
    AddressViewHolder.AddressSelectedListener addressSelectedListener = new AddressViewHolder.AddressSelectedListener() {
        @Override
        public void onAddressSelected(@NotNull ProfileAddress address) {
            switch (route2) {
                case CreditCard:
                    if (!address.promptResolveErrors(SelectAddressFragment.this.getActivity(), new CallingContext(SelectAddressFragment.this))) {
                        // An address that still has errors is sent to the editor instead of being
                        // chosen.
                        if (address.hasErrors()) {
                            openEditAddress(SelectAddressFragment.this, address.getUid());
                        } else {
                            // Remembers the chosen uid as the card address in Prefs, then closes
                            // this screen through the "/close" route.
                            Prefs.getInstance().setSelectedCardAddress(address.getUid());
                            Route route = new Route("/close", new CallingContext(SelectAddressFragment.this));
                            Controller.getInstance().handleRoute(route);
                        }
                    }
                    break;
                case Checkout:
                    if (!address.promptResolveErrors(SelectAddressFragment.this.getActivity(), new CallingContext(SelectAddressFragment.this))) {
                        if (address.hasErrors()) {
                            openEditAddress(SelectAddressFragment.this, address.getUid());
                        } else {
                            // The address is applied to the order from getCurrentBag(null)
                            // before the close route runs.
                            Order order = TextUtils2.getCurrentBag(null);
                            // Applying the address before the "/close" route runs means the screen
                            // is dismissed only after the order has it.
                            order.applyProfileAddress(address, new CallingContext(SelectAddressFragment.this));
                            Route route = new Route("/close", new CallingContext(SelectAddressFragment.this));
                            Controller.getInstance().handleRoute(route);
                        }
                    }
                    break;
                case Default:
                    if (!address.promptResolveErrors(SelectAddressFragment.this.getActivity(), new CallingContext(SelectAddressFragment.this))) {
                        // In the Default context a tap always opens the editor, whether or not the
                        // address has errors.
                        openEditAddress(SelectAddressFragment.this, address.getUid());
                    }
                    break;

            }

        }

        @Override
        public void onAddressEdit(@NotNull ProfileAddress address) {
            openEditAddress(SelectAddressFragment.this, address.getUid());
        }
    };


    /**
     * Builds a modal "/edit_address" route that carries the address uid and hands it to
     * Controller; it is used both by row taps and by the edit action.
     */
    static void openEditAddress(SelectAddressFragment fragment, String uid) {
        Route route = new Route("/edit_address", new CallingContext(fragment));
        route.enableModal();
        route.setAddress(uid);
        Controller.getInstance().handleRoute(route);
    }

    /**
     * The add button opens "/add_address" as a modal route through RouterService.
     */
    private final View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(@NonNull View view) {
            Route route = new Route("/add_address", new CallingContext(SelectAddressFragment.this));
            route.enableModal();
            RouterService.getInstance().dispatchRoute(route);
        }
    };


    @Override
    public void runAction(@NonNull Runnable runnable) {
        Order cart = new Order(null);
        OrderShippingAddress shippingAddress;
        // The current bag's shipping address may be null; only the Checkout branch below reads it,
        // and it checks for null first.
        shippingAddress = cart.getCurrentBag().getShippingAddress();
        DataObjectFilter filter = new DataObjectFilter();
        // The query is limited to the selected region's uid through colorCode and to entries with
        // isTaxable false.
        filter.colorCode = new Region(null).getSelectedRegionUid();
        filter.isTaxable = false;
        ArrayList addresses = ProfileAddress.getInstance(null).queryList(filter, null);
        // Cleared before rebuilding so that repeated refreshes do not pile up duplicate rows.
        holders.clear();
        for (int i = 0; i < addresses.size(); i ++) {
            ProfileAddress address = (ProfileAddress) addresses.get(i);

            boolean selected = false;

            switch (route2) {
                case CreditCard:
                    // In the CreditCard context the row whose uid matches the id taken from the
                    // route is marked; with a null id no row matches.
                    if (address.getUid().equals(selectedAddressId)) {
                        selected = true;
                    }
                    break;
                case Checkout: {
                    // In the Checkout context the row matching the bag's shipping address is
                    // marked; Default never marks a row.
                    if (shippingAddress != null && address.getUid().equals(shippingAddress.getProfileAddressUid())) {
                        selected = true;
                    }
                    break;
                }
                case Default:
                    break;

            }

            CheckoutFragmentV2.CardPosition cardPosition;
            // The position shapes the card corners: one address gives Single, three give Top,
            // Middle, Bottom, and two give Top, Bottom.
            if (addresses.size() == 1) {
                cardPosition = CheckoutFragmentV2.CardPosition.Single;
            } else if (i == 0) {
                cardPosition = CheckoutFragmentV2.CardPosition.Top;
            } else if (i == addresses.size() - 1) {
                cardPosition = CheckoutFragmentV2.CardPosition.Bottom;
            } else {
                cardPosition = CheckoutFragmentV2.CardPosition.Middle;
            }

           // The fourth argument is true for CreditCard and Checkout and false for Default; view
           // type 0 matches the factory registered with createViewHolderFactory(0).
           holders.add(new AddressModelHolder(0, address, cardPosition, (route2 != AddressListRoute.Default ? true : false), selected, addressSelectedListener));
        }

        // The runnable runs only after every holder has been built.
        runnable.run();
    }

    @Override
    protected void onModelUpdated(boolean sync) {

        adapter.replaceItems(holders);

        // With rows, the empty state is hidden; with none, a cached sync or a logged-out user
        // shows the empty state, a sync error shows it along with an error dialog, and otherwise
        // loading is shown.
        if (adapter != null && adapter.getItemCount() > 0) {
            hideEmptyState();
        } else if (new com.veldevan.shop.network.AuthAction(com.veldevan.shop.network.AuthAction.AuthActionType.ProfileAddressSync, new CallingContext(this)).isCached()
                || !LoginStatus.isLoggedIn()) {

            showEmptyStateWithIcon(getString(2131886150),
                    null, null, getResources().getDrawable(2131231039));

        } else {

            // The error is read from a new ProfileAddressSync action built without a calling
            // context.
            AppError error = new com.veldevan.shop.network.AuthAction(com.veldevan.shop.network.AuthAction.AuthActionType.ProfileAddressSync).getError();

            if (error != null) {
                showEmptyStateWithIcon(getString(2131886150), null, null, getResources().getDrawable(2131231039));
                AlertController.getInstance().showErrorDialog(getActivity(), error, null);
            } else {
                showLoading(2131886118);
            }

        }
    }

    @Override
    public void onStatusChanged(@NonNull DBStatus status) {
        // Only a forced update that has finished reloads the list.
        if (status.statusType == DBStatus.StatusType.UPDATE_FINISHED && status.forced) {
            refreshModel();
        }
    }

    @Override
    public void onStatusChanged(@NonNull DataObjectStatus status) {
        // A change to any ProfileAddress object reloads the list.
        if (status.getDataObject() instanceof ProfileAddress) {
            refreshModel();
        }
    }

    @Override
    public void onStatusChanged(@NonNull AuthActionStatus status) {
        // A sync status reloads only while no holders exist, so once the list is filled further
        // sync statuses are ignored here.
        if (status.getAction().getType() == AuthAction.AuthActionType.ProfileAddressSync && holders.size() == 0) {
            refreshModel();
        }
    }

    @Override
    public void onStatusChanged(@NonNull ModelContextStatus status) {
        // A logout context change reloads the list so that the previous user's addresses are not
        // kept.
        if (status.getStatus() == ModelContextStatus.StatusType.LOGOUT_MODEL_CONTEXT_CHANGE) {
            refreshModel();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Route route = getRoute();
        if (route != null) {
            // "/checkout_address_list" selects Checkout, "/credit_card_address_list" selects
            // CreditCard with the route's address preselected, and any other path keeps Default.
            switch (route.getPath()) {
                case "/checkout_address_list":
                    route2 = AddressListRoute.Checkout;
                    break;
                case "/credit_card_address_list":
                    route2 = AddressListRoute.CreditCard;
                    selectedAddressId = route.getAddress();
                    break;
                default:
                    break;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(2131558658, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each registration is paired with a removal in onStop, so the listeners react only while
        // the fragment is started.
        DBStatus.addListener(this);
        DataObjectStatus.addListener(this);
        AuthActionStatus.addListener(this);
        ModelContextStatus.addListener(this);

        // The header message differs between Checkout and the other two contexts.
        showMessageResource(route2 == AddressListRoute.Checkout ? 2131886147 : 2131886145);

        refreshModel();
    }
    @Override
    public void onStop() {
        super.onStop();
        DBStatus.removeListener(this);
        DataObjectStatus.removeListener(this);
        AuthActionStatus.removeListener(this);
        ModelContextStatus.removeListener(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.profile_list);
        addButton = view.findViewById(R.id.add_new2);
        addButton.setOnClickListener(addClickListener);
        emptyStateFlipper = (EmptyStateViewFlipper)view.findViewById(R.id.address_flipper);
        // Captured before the adapter is created so the fade-in below runs only for the first
        // view.
        boolean initializing = adapter == null;

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        if (adapter == null) {
            // The view holder factory is registered once, together with the adapter that outlives
            // its views.
            adapter = new ModelAdapter(getContext(), new HashMap());
            adapter.registerViewHolderFactory(AddressViewHolder.createViewHolderFactory(0));
        }

        recyclerView.setAdapter(adapter);
        // Refreshed after the adapter is attached so the rebuilt holders have a list to appear in.
        refreshModel();

        // Fade the add button in when the adapter is first created.
        if (initializing) {
            // The button is made visible only once its alpha is 0, so it starts transparent and
            // fades linearly to opaque over the system's medium animation time.
            addButton.setVisibility(View.GONE);
            Animator addAnimator = ObjectAnimator.ofFloat(addButton, "alpha", 0, 1f);
            addAnimator.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
            addAnimator.setInterpolator(new LinearInterpolator());
            addButton.setVisibility(View.VISIBLE);
            addButton.setAlpha(0);

            addAnimator.start();
        }
    }

    @NonNull
    @Override
    public String getPageName() {
        // The page name is the simple class name, "SelectAddressFragment".
        return SelectAddressFragment.class.getSimpleName();
    }
}
