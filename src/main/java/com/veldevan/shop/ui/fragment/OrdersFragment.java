/*
 * Lists stored orders in a RecyclerView, newest first, with a loading indicator or an empty state
 * when nothing is listed. refreshModel is requested when the view is created, when a forced DB
 * update finishes, when an Order data object changes, and on a logout model-context change.
 * runAction queries orders into the orders field, and onModelUpdated hands that list to the
 * adapter and re-evaluates the empty state. All four status listeners are registered in onStart
 * and removed in onStop, so updates arrive only while the fragment is started.
 */
package com.veldevan.shop.ui.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veldevan.kernel.Logger;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.model.AuthActionStatus;
import com.veldevan.shop.model.DBStatus;
import com.veldevan.shop.model.DataObjectFilter;
import com.veldevan.shop.model.DataObjectSort;
import com.veldevan.shop.model.DataObjectStatus;
import com.veldevan.shop.model.ModelContextStatus;
import com.veldevan.shop.model.Order;
import com.veldevan.shop.model.OrderState;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.network.LoginStatus;
import com.veldevan.shop.ui.adapter.CardViewItemDecoration;
import com.veldevan.shop.ui.view.EmptyStateViewFlipper;
import com.veldevan.shop.ui.view.OrderListItemView;
import com.veldevan.shop.util.CallingContext;

import java.util.ArrayList;
import java.util.List;

public class OrdersFragment extends BaseFragment implements DBStatus.DBStatusListener, DataObjectStatus.DataObjectStatusListener,
                                                            ModelContextStatus.ModelContextStatusListener, AuthActionStatus.Listener {

    private static final String TAG = OrdersFragment.class.getSimpleName();

    /**
     * Created in onCreate, so it outlives view recreation and is attached again in each
     * onViewCreated.
     */
    private OrdersAdapter adapter;
    /**
     * Result of the last query, null until runAction has run. onModelUpdated passes it to
     * setItems, which expects a non-null list.
     */
    private List<Order> orders;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts empty, so getItemCount is 0 and the empty-state logic applies until the first
        // update.
        adapter = new OrdersAdapter(new ArrayList<Order>());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @NonNull Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_orders, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        DBStatus.addListener(this);
        DataObjectStatus.addListener(this);
        AuthActionStatus.Companion.addListener(this);
        ModelContextStatus.addListener(this);

        showMessageResource(R.string.msg_orders);
    }

    @Override
    public void onStop() {
        super.onStop();
        DBStatus.removeListener(this);
        DataObjectStatus.removeListener(this);
        AuthActionStatus.Companion.removeListener(this);
        ModelContextStatus.removeListener(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // refreshEmptyState depends on this flipper and logs an error instead of showing the empty
        // state while it is null.
        emptyStateFlipper = view.findViewById(R.id.emptyStateFlipper);
        RecyclerView recyclerView = view.findViewById(R.id.orderAddressRecyclerView);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.addItemDecoration(new CardViewItemDecoration());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
        // The first load is requested only after the adapter is attached to the list.
        refreshModel();
    }

    @Override
    protected void onModelUpdated(boolean fromSave) {
        adapter.setItems(orders);
        // Runs after setItems, so the empty-state check sees the new item count.
        refreshEmptyState();
    }

    @Override
    public void onStatusChanged(@NonNull DBStatus status) {
        // reload the model when a forced DB update has finished
        if (status.statusType == DBStatus.StatusType.UPDATE_FINISHED && status.forced) {
            refreshModel();
        }
    }

    @Override
    public void onStatusChanged(@NonNull DataObjectStatus status) {
        // reload the model when an order has changed
        if (status.getDataObject() instanceof Order) {
            refreshModel();
        }
    }

    @Override
    public void onStatusChanged(@NonNull AuthActionStatus status) {

        // Without a host activity, nothing is refreshed, because refreshEmptyState needs resources
        // and strings.
        if (getHostActivity() == null) {
            return;
        }

        // refresh the empty state for an order history sync while no items are shown
        if (status.getAction().getType() == AuthAction.AuthActionType.OrderHistorySync && adapter.getItemCount() == 0) {
            refreshEmptyState();
        }
    }

    @Override
    public void onStatusChanged(@NonNull ModelContextStatus status) {
        // reload the model after a logout
        if (status.getStatus() == ModelContextStatus.StatusType.LOGOUT_MODEL_CONTEXT_CHANGE) {
            refreshModel();
        }
    }

    @NonNull
    @Override
    public String getPageName() {
        return TAG;
    }

    @Override
    public void runAction(@NonNull Runnable onComplete) {
        // Newest first, all but incomplete orders.
        DataObjectSort sort = new DataObjectSort(DataObjectSort.SortName.Date, DataObjectSort.SortDirection.DESCENDING);
        DataObjectFilter filter = new DataObjectFilter();
        filter.orderState = OrderState.INCOMPLETE;
        orders = new Order(null).queryList(filter, sort);
        onComplete.run();
    }

    private void refreshEmptyState() {

        // There are three outcomes. With items, the empty state is hidden. With no items, an
        // uncached sync and a logged-in user, loading is shown. Otherwise the empty state offers a
        // route to "/shop_home". A logged-out user with no orders, for example, gets the empty
        // state even though the sync is uncached.
        if (adapter.getItemCount() > 0) {
            // there are items
            hideEmptyState();
        } else {
            // there are no items, so show loading while the order history has not been synced
            // for a logged in user, otherwise show the empty state
            final AuthAction action = new AuthAction(AuthAction.AuthActionType.OrderHistorySync, new CallingContext(this));
            if (!action.isCached() && LoginStatus.isLoggedIn()) {
                showLoading(R.string.loading);
            } else {
                final Route route = new Route("/shop_home", new CallingContext(this));
                final String emptyMessage = getString(R.string.no_orders);
                final String emptyDetails = getString(R.string.no_orders_details);
                final Drawable emptyIcon = getResources().getDrawable(R.drawable.ic_lulu_icon_empty_state_bread);
                // Tapping the empty state hands the "/shop_home" route to Controller.
                final View.OnClickListener listener = v -> Controller.getInstance().handleRoute(route);
                if (emptyStateFlipper == null) {
                    Logger.e(this, "Empty state requested but no view flipper has been set.");
                } else {
                    emptyStateFlipper.showEmptyState(emptyMessage, emptyDetails, listener, emptyIcon);
                }
            }
        }
    }

    /**
     * Keeps a reference to the list it is given rather than a copy, so setItems swaps the whole
     * list and redraws every row.
     */
    class OrdersAdapter extends RecyclerView.Adapter {

        private List<Order> items;

        OrdersAdapter(List<Order> items) {
            this.items = items;
        }

        @NonNull
        public ViewHolder inflateViewHolder(@NonNull ViewGroup container) {
            final View view = LayoutInflater.from(container.getContext()).inflate(R.layout.view_holder_order, container, false);
            return new ViewHolder(view);
        }

        void setItems(@NonNull List<Order> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // items is never null here: the initial list is empty and setItems requires a non-null
            // list.
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder owner, int position) {
            // The cast holds because onCreateViewHolder only creates this ViewHolder type. The
            // layout view_holder_order must have an OrderListItemView as its root for the next
            // cast.
            final ViewHolder holder = (ViewHolder) owner;
            final Order order = items.get(position);
            final OrderListItemView orderView = (OrderListItemView) holder.itemView;
            orderView.setOrder(order);
            // open the order details when the item is clicked
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull View view) {
                    // The route carries the order's uid and takes the clicked view as its calling
                    // context.
                    Route route = new Route("/order_details", new CallingContext(view));
                    route.setOrder(order.getUid());
                    Controller.getInstance().handleRoute(route);
                }
            });
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return inflateViewHolder(parent);
        }

        /**
         * Holds only the item view; all binding happens in onBindViewHolder.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            ViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
