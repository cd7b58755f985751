/*
 * Shows the stores that stock the SKU named by the current route, as a list under a timestamp
 * header row, with an optional pickup availability state for each store. runAction rebuilds the
 * shared storeInfos list. It uses local inventory rows, or a store search taken from the
 * action-bar text field, and it moves the selected store to the front. Binding a store row calls
 * requestAvailability, which fills states from cached pickup inventory and batches a network
 * request for stores still unknown near that row. The request's callback writes the states back
 * and redraws the list. Status listeners, network changes and the search field call refreshModel,
 * and onStart/onStop register the listeners and a timer that redraws the header every minute.
 */
package com.veldevan.shop.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veldevan.kernel.AppError;
import com.veldevan.kernel.CollectionUtil;
import com.veldevan.shop.AlertController;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.RouterService;
import com.veldevan.shop.model.BopisSkuStoreInventory;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.DBStatus;
import com.veldevan.shop.model.DataObjectFilter;
import com.veldevan.shop.model.DataObjectKt;
import com.veldevan.shop.model.DataObjectSort;
import com.veldevan.shop.model.DataObjectStatus;
import com.veldevan.shop.model.ModelContextStatus;
import com.veldevan.shop.model.Region;
import com.veldevan.shop.model.Sku;
import com.veldevan.shop.model.SkuStoreInventory;
import com.veldevan.shop.model.Store;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.network.NetworkStatus;
import com.veldevan.shop.network.bopisInventoryAPI.BopisProductAvailabilityAction;
import com.veldevan.shop.service.AnalyticsService;
import com.veldevan.shop.service.SelectedStoreService;
import com.veldevan.shop.ui.activity.BaseActivity;
import com.veldevan.shop.ui.adapter.CardViewItemDecoration;
import com.veldevan.shop.ui.view.Banner;
import com.veldevan.shop.ui.view.StoreInventoryProductView;
import com.veldevan.shop.ui.view.StoreInventoryView;
import com.veldevan.shop.ui.view.TimestampHeader;
import com.veldevan.shop.util.CallingContext;
import com.veldevan.shop.util.ViewUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StoreInventoryFragment extends BaseFragment implements DBStatus.DBStatusListener, DataObjectStatus.DataObjectStatusListener, ModelContextStatus.ModelContextStatusListener, NetworkStatus.Listener {
	private final static String TAG = StoreInventoryFragment.class.getSimpleName();
	/**
	 * Created in onViewCreated; onModelUpdated and the availability callback use it without a null
	 * check, so neither may run before the view exists.
	 */
	StoreInventoryAdapter adapter;
	/**
	 * Set on the first empty result while online and never reset, so one fragment instance queues
	 * the StoreInventory AuthAction at most once, even if results stay empty.
	 */
	boolean authRequested;

	/**
	 * unknown means no fresh cached quantity, loading means a request is in flight, and
	 * available/unavailable come from a cached quantity above or at zero. Only unknown entries are
	 * ever requested.
	 */
	public enum PurchaseAvailability {
		unknown,
		loading,
		available,
		unavailable
	}

	/**
	 * Pairs a store with an availability that the fragment rewrites in place through the field, so
	 * the adapter sees changes without a new list.
	 */
	public static class StoreInfo {
		private final Store                store;
		private       PurchaseAvailability availability;

		@NonNull
		public PurchaseAvailability getAvailability() {
			return availability;
		}

		@NonNull
		public Store getStore() {
			return store;
		}

		public StoreInfo(@NonNull Store store, @NonNull PurchaseAvailability availability) {
			this.store = store;
			this.availability = availability;
		}
	}

	/**
	 * Rebuilt in place by runAction. The adapter holds this same list after setStoreInfos, and row
	 * index i is adapter position i + 1.
	 */
	private final List<StoreInfo> storeInfos = new ArrayList<>();
	private TextView                headerTitle;
	private TextView                subtitle;
	private EditText                searchEditText;
	private MenuItem                searchMenuItem;
	private Sku                     sku;
	private ViewFlipper             viewFlipper;
	private StoreInventoryProductView productView;
	/**
	 * Exists only between onStart and onStop; refreshRunnable stops rescheduling once it is null.
	 */
	private Handler                   handler;

	@Override
	public void runAction(@NonNull final Runnable runnable) {
		Route route = getRoute();
		final String skuUid = route != null ? route.getSku() : null;
		// sku stays null when the route or the lookup gives nothing. The list then stays empty,
		// but the auth request below can still be queued with a null sku.
		sku = DataObjectKt.findByUid(new Sku(null), skuUid);

		List<SkuStoreInventory> skuStores = new ArrayList<>();
		List<Store>             stores;

		if (productView != null)
			productView.setProduct(sku);

		if (sku != null) {
			final DataObjectSort sort = new DataObjectSort(DataObjectSort.SortName.Distance, DataObjectSort.SortDirection.ASCENDING);
			// Null until onCreate finds the search field in the custom action bar; empty text
			// selects the local-inventory branch.
			final String search = searchEditText == null ? null : searchEditText.getText().toString();

			if (!TextUtils.isEmpty(search)) {
				DataObjectFilter filter = new DataObjectFilter();
				filter.fileName = search;

				// Search branch: matching stores sorted by distance. Each store's inventory row is
				// looked up separately, so the list follows the search hits rather than stock
				// levels.
				stores = new Store(sku).queryList(filter, sort);
				AnalyticsService.getInstance().trackSearch(search, route, stores.size(), null);

				for (Store store : stores) {
					skuStores.add(new SkuStoreInventory(sku).getBySkuAndStore(sku, store));
				}

				if (headerTitle != null && subtitle != null) {
					headerTitle.setText(R.string.msg_search_results);
					subtitle.setText(R.string.msg_tap_product_to_view);
				}
			}
			else {
				TextView headerSubtitle;
				String   country = null;

				// Default branch: inventory rows for this SKU with at least one unit and available
				// only, limited to the selected region's country. The country code is empty when
				// no region is selected.
				DataObjectFilter filter = new DataObjectFilter();
				filter.skuUid = sku.getUid();
				filter.minimumQuantity = 1;
				filter.availableOnly = true;

				Region region = new Region(sku).getSelectedRegion();
				filter.countryCode = region != null ? region.getCountryCode() : "";

				SkuStoreInventory model = new SkuStoreInventory(sku);
				skuStores = model.queryList(filter, sort);

				Region regionModel = new Region(sku).getSelectedRegion();
				if (regionModel != null) {
					country = regionModel.getCountryName();
				}

				headerSubtitle = StoreInventoryFragment.this.subtitle;
				// The header is changed only when a region with a country name exists; otherwise
				// it keeps its previous text.
				if (headerTitle != null && headerSubtitle != null && country != null) {
					headerTitle.setText(R.string.msg_available_near_you);
					headerSubtitle.setText(String.format(Locale.getDefault(), getString(R.string.msg_available_in_your_area), country));
				}
			}
		}

		// An empty result while online queues an auth-backed inventory action once; its callback
		// refreshes whether it was cancelled or failed.
		if (skuStores.isEmpty() && NetworkStatus.isNetworkAvailable() && !authRequested) {
			authRequested = true;
			new AuthAction(AuthAction.AuthActionType.StoreInventory, sku, new CallingContext(this), new AuthAction.Callback() {
				@Override
				public void onConcluded(@NonNull final AuthAction action, final boolean cancelled, @Nullable final AppError error) {
					refreshModel();
				}
			}).requeue();
		}

		// Every entry starts as unknown, and inventory rows without a store are dropped.
		storeInfos.clear();
		for (final SkuStoreInventory storeInventory : skuStores) {
			final Store store = storeInventory.getStore();
			if (store != null) {
				storeInfos.add(new StoreInfo(store, PurchaseAvailability.unknown));
			}
		}

		// Moving the selected store to index 0 makes the requestAvailability(0) call cover it
		// first. For example, [A, B, C] with C selected becomes [C, A, B].
		final String preferredStoreUid = SelectedStoreService.Companion.getInstance().getStoreId();
		if (Config.getInstance().isBopisPurchaseEnabled() && preferredStoreUid != null) {
			StoreInfo preferredStoreInfo = null;
			for (final StoreInfo storeInfo : storeInfos) {
				if (preferredStoreUid.equals(storeInfo.getStore().getUid())) {
					preferredStoreInfo = storeInfo;
					break;
				}
			}
			if (preferredStoreInfo != null) {
				storeInfos.remove(preferredStoreInfo);
				storeInfos.add(0, preferredStoreInfo);
			}

			// Runs whenever pickup purchase is enabled and a store is selected, even if that store
			// is not in the list.
			requestAvailability(0);
		}

		// Called only after storeInfos is fully rebuilt, so whatever it triggers sees the new
		// list.
		runnable.run();
	}

	/**
	 * Rebinds only adapter position 0, the timestamp header, and then reposts itself 60 s later.
	 * The first run is 10 s after onStart.
	 */
	final private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			if (adapter != null) {
				adapter.notifyItemChanged(0);
			}

			if (handler != null) {
				handler.postDelayed(refreshRunnable, 60000L);
			}
		}
	};

	/**
	 * For each entry, reads the first cached pickup inventory record for this SKU and store. A
	 * quantity younger than the staleness interval gives available (above 0) or unavailable;
	 * anything else gives unknown. Example: interval 300000 ms, record 120000 ms old with quantity
	 * 3 gives available, while the same record 400000 ms old gives unknown. With ignoreLoading,
	 * entries in flight are left alone.
	 */
	final void updateAvailability(@NonNull List<StoreInfo> storeInfos, boolean ignoreLoading) {
		if (sku == null)
			return;

		final Date now = new Date();
		for (StoreInfo storeInfo : storeInfos) {
			if (ignoreLoading && storeInfo.availability == PurchaseAvailability.loading)
				continue;
			final DataObjectFilter filter = new DataObjectFilter();
			filter.skuUid = sku.getUid();
			filter.storeUid = storeInfo.store.getUid();
			final BopisSkuStoreInventory dataObject = CollectionUtil.first(new BopisSkuStoreInventory(sku).<BopisSkuStoreInventory>findAll(filter));
			final Integer quantity = dataObject != null ? dataObject.getQuantity() : null;
			final Date timestamp = dataObject != null ? dataObject.getTimestamp() : null;

			//Use cached availability data while it is still fresh.
			if (quantity != null && timestamp != null && now.getTime() - timestamp.getTime() < Config.getInstance().getOmsProxyProxyStalenessInterval()) {
				storeInfo.availability = quantity > 0 ? PurchaseAvailability.available : PurchaseAvailability.unavailable;
			}
			else {
				storeInfo.availability = PurchaseAvailability.unknown;
			}
		}
	}

	/**
	 * Uses two windows starting at projectedIndex. The decision window only tests whether some
	 * eligible store is unknown, and the request window then collects every eligible unknown
	 * store. Example: decision 5, request 10, 30 stores, index 4 checks entries 4 to 8, and if one
	 * qualifies it requests the qualifying entries among 4 to 13. Eligible means pickup enabled,
	 * in the region's country and unknown.
	 */
	private void requestAvailability(int projectedIndex) {
		//Refresh availability from cached inventory.
		updateAvailability(storeInfos, true);

		//Bail.
		if (!NetworkStatus.isNetworkAvailable())
			return;

		//Figure out how far ahead we should prepare.
		int preloadLimit = Math.min(storeInfos.size(), projectedIndex + Config.getInstance().getStoreInventoryDecisionWindowSize());

		boolean fetchAvailability = false;
		for (int index = projectedIndex; index < preloadLimit; index++) {
			StoreInfo storeInfo = storeInfos.get(index);
			Store store = storeInfo.store;

			if (store != null && store.hasBopisEnabled() && store.isInRegionCountry() && storeInfo.availability == PurchaseAvailability.unknown) {

				fetchAvailability = true;
				break;
			}
		}

		if (!fetchAvailability)
			return;

		//Figure out how far to load.
		int requestLimit = Math.min(storeInfos.size(), projectedIndex + Config.getInstance().getStoreInventoryDataRequestWindowSize());

		// Captured by the callback below, so only these entries are updated when the response
		// arrives.
		final List<StoreInfo>   requestInfos = new ArrayList<>();
		for (int index = projectedIndex; index < requestLimit; index++) {
			StoreInfo storeInfo = storeInfos.get(index);
			Store store = storeInfo.store;

			if (store != null && store.hasBopisEnabled() && store.isInRegionCountry() && storeInfo.availability == PurchaseAvailability.unknown) {
				requestInfos.add(storeInfo);
			}
		}

		//Request them with a failure listener.
		if (sku == null || requestInfos.size() == 0)
			return;

		List<Store> requestStores = new ArrayList<>();
		// Marking the entries loading before the request lets later row binds skip them instead of
		// requesting them again.
		for (StoreInfo info : requestInfos) {
			info.availability = PurchaseAvailability.loading;
			requestStores.add(info.store);
		}

		BopisProductAvailabilityAction action = new BopisProductAvailabilityAction(requestStores, Arrays.asList(sku), null, new CallingContext(this), new AuthAction.Callback() {
			@Override
			public void onConcluded(@NonNull final AuthAction action, final boolean cancelled, @Nullable final AppError error) {
				final Activity activity = getHostActivity();
				if (activity == null)
					return;

				// A non-cancelled error returns before updateAvailability, so these entries keep
				// the loading state. A dialog appears only for a non-zero code while still online.
				if (error != null && !cancelled) {
					if (error.getCode() != 0 && NetworkStatus.isNetworkAvailable()) {
						AlertController.getInstance().showErrorDialog(activity, error, null);
					}
					return;
				}

				//Update data.
				updateAvailability(requestInfos, false);

				//Notify data ready.
				adapter.notifyDataSetChanged();
			}
		});
		action.requeue();
	}

	/**
	 * Gives the shared list to the adapter and shows flipper child 0 when the list is empty, or
	 * child 1 for the list.
	 */
	@Override
	protected void onModelUpdated(final boolean forcedUpdate) {
		adapter.setStoreInfos(storeInfos);
		adapter.notifyDataSetChanged();

		if (storeInfos.size() == 0) {
			viewFlipper.setDisplayedChild(0);
		}
		else {
			viewFlipper.setDisplayedChild(1);
		}
	}

	@Override
	public void onStatusChanged(@NonNull final DBStatus status) {
		// Only forced updates that have finished trigger a reload.
		if (status.statusType == DBStatus.StatusType.UPDATE_FINISHED && status.forced) {
			refreshModel();
		}
	}

	@Override
	public void onStatusChanged(@NonNull final DataObjectStatus status) {
		// Reloads only when the changed object equals this fragment's SKU.
		if(sku != null && sku.equals(status.getDataObject())) {
			refreshModel();
		}
	}

	@Override
	public void onStatusChanged(@NonNull final ModelContextStatus status) {
		refreshModel();
	}

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assumes the host is a BaseActivity. The search field is set up here but stays hidden
		// until the search menu item shows it.
		ActionBar mToolbar = ((BaseActivity)getActivity()).getSupportActionBar();
		if(mToolbar != null) {
			mToolbar.setCustomView(R.layout.custom_actionbar);
			mToolbar.setDisplayShowCustomEnabled(false);

			ImageView mCancel = (ImageView) mToolbar.getCustomView().findViewById(R.id.iv_close);
			searchEditText = (EditText) mToolbar.getCustomView().findViewById(R.id.et_search);

			searchEditText.setHint(R.string.search_by_city_state_or_zipcode);
			// Every edit reruns refreshModel, so the results follow the typed text character by
			// character.
			searchEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(@NonNull CharSequence charSequence, int i, int i1, int i2) {}

				@Override
				public void onTextChanged(@NonNull CharSequence charSequence, int i, int i1, int i2) {}

				@Override
				public void afterTextChanged(@NonNull Editable editable) {
					refreshModel();
				}
			});

			// Hides the field and brings back the search item. Clearing the text fires
			// afterTextChanged, which reloads the unfiltered list.
			mCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ActionBar mToolbar = ((BaseActivity)getActivity()).getSupportActionBar();
					if(searchMenuItem != null && mToolbar != null) {
						ViewUtil.hideKeyboard(searchEditText);
						mToolbar.setDisplayShowCustomEnabled(false);
						searchMenuItem.setVisible(true);
						searchEditText.setText(null);
						setLoading(true);
					}
				}
			});
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.menu_intent, menu);
		super.onCreateOptionsMenu(menu, menuInflater);

		searchMenuItem = menu.findItem(R.id.action_search);
		// Shows the custom search field in place of the menu item and focuses it with the keyboard
		// open.
		searchMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(@NonNull MenuItem menuItem) {
				ActionBar mToolbar = ((BaseActivity)getActivity()).getSupportActionBar();
				if(searchMenuItem != null && mToolbar != null && searchEditText != null) {
					mToolbar.setDisplayShowCustomEnabled(true);
					searchMenuItem.setVisible(false);
					setLoading(false);
					searchEditText.requestFocus();
					ViewUtil.showKeyboard(searchEditText);
				}
				return true;
			}
		});

		MenuItem item = menu.findItem(R.id.action_shopping_bag);
		View notCount = item.getActionView();

		// The shopping-bag item's action view opens the bag as a modal route.
		notCount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(@NonNull View v) {
				Route route = new Route("/shopping_bag", new CallingContext(StoreInventoryFragment.this));
				route.enableModal();
				RouterService.getInstance().navigate(route);
			}
		});
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @NonNull Bundle bundle) {
		return layoutInflater.inflate(R.layout.fragment_store_inventory, viewGroup, false);
	}

	@Override
	public void onStart() {
		super.onStart();

		DBStatus.addListener(this);
		DataObjectStatus.addListener(this);
		ModelContextStatus.addListener(this);
		NetworkStatus.addListener(this);

		showMessageResource(R.string.loading_store_inventory);

		// A new Handler each start; onStop removes the pending callback and drops it.
		handler = new Handler();
		handler.postDelayed(refreshRunnable, 10000L);
	}

	@Override
	public void onStop() {
		super.onStop();

		DBStatus.removeListener(this);
		DataObjectStatus.removeListener(this);
		ModelContextStatus.removeListener(this);
		NetworkStatus.removeListener(this);

		// Stop the pending timestamp refresh so restarts don't stack refresh loops.
		if (handler != null) {
			handler.removeCallbacks(refreshRunnable);
		}
		handler = null;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// banner is assigned before showError uses it; the error reflects connectivity at view
		// creation.
		banner = (Banner)view.findViewById(R.id.message_banner);
		showError(NetworkStatus.isNetworkAvailable(), R.string.error_network_connection);

		productView = (StoreInventoryProductView)view.findViewById(R.id.sv_product_view);
		viewFlipper = (ViewFlipper)view.findViewById(R.id.vf_view_flipper);

		RecyclerView mStoresRecycler = (RecyclerView)view.findViewById(R.id.rv_stores);
		CardViewItemDecoration mItemDecoration = new CardViewItemDecoration();
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
		adapter = new StoreInventoryAdapter();

		mStoresRecycler.addItemDecoration(mItemDecoration);
		mStoresRecycler.setLayoutManager(mLayoutManager);
		mStoresRecycler.setAdapter(adapter);

		headerTitle = (TextView) view.findViewById(R.id.tv_header_title);
		subtitle = (TextView) view.findViewById(R.id.tv_header_subtitle);

		// Runs after the header views, product view and adapter are bound, so runAction and
		// onModelUpdated can reach them.
		refreshModel();
	}

	@Override
	public void onNetworkStatusChanged(@NonNull final NetworkStatus status) {
		showError(status.isConnected(), R.string.error_network_connection);
		// Reloads on reconnect only when pickup is enabled in the config.
		if(status.isConnected() && Config.getInstance().isBopisEnabled()) {
			refreshModel();
		}
	}

	@NonNull
	@Override
	public String getPageName() {
		return TAG;
	}

	/**
	 * Position 0 is the timestamp header (view type 0), and store rows take positions 1..n, mapped
	 * to list index position - 1.
	 */
	class StoreInventoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private List<StoreInfo> storeInfos;

		class StoreViewHolder extends RecyclerView.ViewHolder {
			StoreViewHolder(View view) {
				super(view);
			}
		}

		class TimestampViewHolder extends RecyclerView.ViewHolder {
			TimestampViewHolder(View view) { super(view); }
		}

		void setStoreInfos(List<StoreInfo> storeInfos) {
			this.storeInfos = storeInfos;
		}

		@Override
		public int getItemCount() {
			// Requires setStoreInfos to have run before layout; the +1 counts the header row.
			return storeInfos.size() + 1;
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
			if(getItemViewType(position) == 0) {
				final Date timestamp = sku != null ? sku.getLatestInventoryTimestamp() : null;

				TimestampViewHolder viewHolder = (TimestampViewHolder)holder;

				// 0 is passed when the SKU or its inventory timestamp is missing.
				final long updateTime = timestamp != null ? timestamp.getTime() : 0;
				final TimestampHeader view = (TimestampHeader)viewHolder.itemView;
				view.updateTimestamp(updateTime);
			}
			else {
				final StoreInfo storeInfo = storeInfos.get(position - 1);
				final Store store = storeInfo.store;

				boolean hasLocation = store != null && store.isInRegionCountry();

				final StoreViewHolder storeInventoryViewHolder = (StoreViewHolder)holder;
				final StoreInventoryView storeInventoryView = (StoreInventoryView)storeInventoryViewHolder.itemView;
				storeInventoryView.setInventory(storeInfo, sku, hasLocation);

				// Binding a row starts availability prefetch from its list index, so scrolling
				// loads states for the stores coming into view.
				requestAvailability(position - 1);
			}
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
			if(type == 0) {
				View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.timestamp_header, viewGroup, false);
				return new TimestampViewHolder(view);
			}
			else {
				View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.holder_store_inventory, viewGroup, false);
				return new StoreViewHolder(view);
			}
		}

		@Override
		public int getItemViewType(int position) {
			return position == 0 ? 0 : 1;
		}
	}
}
