/*
 * Lists the user's saved payment cards and, when opened from checkout, lets a tap attach a card to
 * the current bag. onCreate sets fromCheckout from the route path; runAction rebuilds the holder
 * list with card positions; onModelUpdated fills the adapter and shows the list, an empty state or
 * a loading view. Listeners registered in onStart and removed in onStop reload on card changes, on
 * a payment sync while the list is empty, on forced database updates and on logout. A tap outside
 * checkout, or on a card with errors, opens a modal editor; otherwise the card is attached and the
 * flow returns to checkout or closes.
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

import com.veldevan.kernel.CollectionUtil;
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
import com.veldevan.shop.model.ProfileCreditCard;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.network.LoginStatus;
import com.veldevan.shop.ui.adapter.ModelAdapter;
import com.veldevan.shop.ui.adapter.ModelHolder;
import com.veldevan.shop.ui.adapter.PaymentCardModelHolder;
import com.veldevan.shop.ui.adapter.PaymentCardViewHolder;
import com.veldevan.shop.ui.view.EmptyStateViewFlipper;
import com.veldevan.shop.util.CallingContext;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectCreditCardFragment extends BaseFragment
        implements DBStatus.DBStatusListener, DataObjectStatus.DataObjectStatusListener, AuthActionStatus.Listener, ModelContextStatus.ModelContextStatusListener {

    /**
     * Also serves as the page name returned by getPageName.
     */
    private static final String logTag = SelectCreditCardFragment.class.getSimpleName();

    private ModelAdapter adapter;
    private View addButton;
    /**
     * True only when the route path is "/checkout_credit_card_list"; false when there is no route.
     */
    private boolean fromCheckout;

    /**
     * Refilled by runAction; the AuthActionStatus listener checks whether it is empty.
     */
    private final ArrayList<ModelHolder> holders = new ArrayList<>();

    /**
     * The action request always opens the modal card editor through Controller, whatever the
     * context.
     */
    private final PaymentCardViewHolder.CardSelectedListener cardSelectedListener = new PaymentCardViewHolder.CardSelectedListener() {
        @Override
        public void onCardActionRequested(@NonNull ProfileCreditCard card) {
            final Route route = new Route("/edit_credit_card", new CallingContext(SelectCreditCardFragment.this));
            route.enableModal();
            route.setCreditCard(card.getUid());
            Controller.getInstance().handleRoute(route);
        }

        @Override
        public void onCardSelected(@NonNull ProfileCreditCard card) {

            // Outside checkout every tap edits the card; in checkout only a card whose error
            // collection is non-empty is sent to the editor.
            if (!fromCheckout || CollectionUtil.isNotEmpty(card.getErrors())) {
                final Route route = new Route("/edit_credit_card", new CallingContext(SelectCreditCardFragment.this));
                route.enableModal();
                route.setCreditCard(card.getUid());
                // This editor route is dispatched through RouterService, whereas the action
                // request above goes through Controller.
                RouterService.getInstance().dispatchRoute(route);

            } else {
                Order cart = TextUtils2.getCurrentBag(null);
                // The card is attached to the current bag before any navigation, so checkout sees
                // it when it is shown again.
                cart.attachCreditCard(card, null, new CallingContext(SelectCreditCardFragment.this));

                // When a "/checkout" route exists and popping back to it succeeds, nothing more is
                // needed; if it is missing, findRoute's null short-circuits the pop, and in either
                // failing case a "/close" route carrying the card uid is sent.
                if (RouterService.getInstance().findRoute("/checkout") == null || !RouterService.getInstance().popToRoute("/checkout")) {
                    final Route route = new Route("/close", new CallingContext(SelectCreditCardFragment.this));
                    route.setCreditCard(card.getUid());
                    Controller.getInstance().handleRoute(route);
                }
            }
        }
    };

    private final View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Route route = new Route("/add_credit_card", new CallingContext(SelectCreditCardFragment.this));
            TextUtils2.handleAsModal(route, route);
        }
    };

    @Override
    public void runAction(@NonNull Runnable runnable) {
        DataObjectFilter filter = new DataObjectFilter();
        // Only isTaxable is set here, so unlike the address list no region limits the query.
        filter.isTaxable = false;
        ArrayList creditCards = new ProfileCreditCard(null).queryList(filter, null);
        holders.clear();
        for (int i = 0; i < creditCards.size(); i++) {
            ProfileCreditCard card = (ProfileCreditCard) creditCards.get(i);

            CheckoutFragmentV2.CardPosition cardPosition;
            // For three cards the positions are Top, Middle and Bottom; a single card is Single.
            if (creditCards.size() == 1) {
                cardPosition = CheckoutFragmentV2.CardPosition.Single;
            } else if (i == 0) {
                cardPosition = CheckoutFragmentV2.CardPosition.Top;
            } else if (i == creditCards.size() - 1) {
                cardPosition = CheckoutFragmentV2.CardPosition.Bottom;
            } else {
                cardPosition = CheckoutFragmentV2.CardPosition.Middle;
            }

            // fromCheckout is passed to each holder so rows know the selection context.
            holders.add(new PaymentCardModelHolder(0, card, cardPosition, fromCheckout, cardSelectedListener));
        }

        runnable.run();
    }

    @Override
    protected void onModelUpdated(boolean sync) {

        adapter.replaceItems(holders);

        // With no rows, a cached sync or a logged-out user shows the empty state; any other case
        // shows loading, with no error dialog.
        if (adapter != null && adapter.getItemCount() > 0) {
            hideEmptyState();
        } else if (new com.veldevan.shop.network.AuthAction(com.veldevan.shop.network.AuthAction.AuthActionType.ProfilePaymentMethodSync, new CallingContext(this)).isCached()
                || !LoginStatus.isLoggedIn()) {

            showEmptyStateWithIcon(getString(2131886694),
                                    null, null, getResources().getDrawable(2131231038));

        } else {

            showLoading(2131886118);
        }
    }

    // region DBStatus.DBStatusListener, DataObjectStatus.DataObjectStatusListener, AuthActionStatus.Listener, ModelContextStatus.ModelContextStatusListener

    @Override
    public void onStatusChanged(@NonNull DBStatus status) {
        // Only a forced update that has finished reloads the list.
        if (status.statusType == DBStatus.StatusType.UPDATE_FINISHED && status.forced) {
            refreshModel();
        }
    }


    @Override
    public void onStatusChanged(@NonNull DataObjectStatus status) {
        // Any ProfileCreditCard change reloads the list.
        if (status.getDataObject() instanceof ProfileCreditCard) {
            refreshModel();
        }
    }


    @Override
    public void onStatusChanged(@NonNull AuthActionStatus status) {
        // A payment method sync reloads only while the list is still empty.
        if (status.getAction().getType() == AuthAction.AuthActionType.ProfilePaymentMethodSync && holders.isEmpty()) {
            refreshModel();
        }
    }


    @Override
    public void onStatusChanged(@NonNull ModelContextStatus status) {
        // A logout context change reloads the list so that the previous user's cards are not kept.
        if (status.getStatus() == ModelContextStatus.StatusType.LOGOUT_MODEL_CONTEXT_CHANGE) {
            refreshModel();
        }
    }
    // endregion


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Route route = getRoute();
        fromCheckout = (route != null && "/checkout_credit_card_list".equals(route.getPath()));
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2131558559, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        DBStatus.addListener(this);
        DataObjectStatus.addListener(this);
        AuthActionStatus.addListener(this);
        ModelContextStatus.addListener(this);

        // The same header message is shown in every context.
        showMessageResource(2131887546);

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
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.card_list);
        addButton = view.findViewById(R.id.add_new);
        addButton.setOnClickListener(addClickListener);
        emptyStateFlipper = (EmptyStateViewFlipper)view.findViewById(R.id.card_list_flipper);
        // Captured before the adapter is created so the fade-in runs only when the adapter is
        // first made.
        boolean initializing = adapter == null;

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        if (adapter == null) {
            adapter = new ModelAdapter(getContext(), new HashMap());
            adapter.registerViewHolderFactory(PaymentCardViewHolder.createViewHolderFactory(0));
        }

        // No refresh happens here; the list is loaded by refreshModel in onStart, which the
        // fragment lifecycle runs after onViewCreated.
        recyclerView.setAdapter(adapter);

        // Fade the add button in when the adapter is first created.
        if (initializing) {
            // The button is made visible only once its alpha is 0, so it fades in from transparent
            // over the system's medium animation time.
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
        return logTag;
    }
}
