/*
 * Shows stores sorted by nearest distance in a card list and opens a modal store route when a row
 * is tapped. onViewCreated builds the adapter and click listener and then calls loadStores, which
 * queries the stores and hands them to the adapter for a full redraw.
 */
package com.veldevan.shop.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.model.DataObjectSort;
import com.veldevan.shop.model.Store;
import com.veldevan.shop.ui.adapter.CardViewItemDecoration;
import com.veldevan.shop.ui.adapter.StoreViewHolder;
import com.veldevan.shop.ui.handler.RecyclerItemClickListener;
import com.veldevan.shop.util.CallingContext;

import java.util.List;

public class StoresListFragment extends BaseFragment {

	private StoresAdapter storesAdapter;

	/**
	 * Does nothing until onViewCreated has created the adapter, so calling it earlier has no
	 * effect.
	 */
	public void loadStores() {
		if(storesAdapter != null) {
			// Queried with no filter and sorted by distance, nearest first.
			List<Store> stores = new Store(null).queryList(null, new DataObjectSort(DataObjectSort.SortName.Distance, DataObjectSort.SortDirection.ASCENDING));
			storesAdapter.setStores(stores);
		}
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup viewGroup, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_stores_list, viewGroup, false);
	}

	@Override
	public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		CardViewItemDecoration mItemDecoration = new CardViewItemDecoration();
		storesAdapter = new StoresAdapter();

		RecyclerView mRecyclerView = (RecyclerView)view.findViewById(R.id.rv_stores_list);
		mRecyclerView.addItemDecoration(mItemDecoration);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mRecyclerView.setAdapter(storesAdapter);

		mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
			@Override
			public void onItemClick(@NonNull View view, int position) {
				// getStore returns null for a position outside the list, and such taps are
				// ignored.
				final Store store = storesAdapter.getStore(position);
				if(store != null) {
					Route storeRoute = new Route("/store", new CallingContext(view));
					storeRoute.setStore(store.getUid());
					storeRoute.enableModal();
					Controller.getInstance().handleRoute(storeRoute);
				}
			}
		}));

		loadStores();
	}

	@NonNull
	@Override
	public String getPageName() {
		return StoresListFragment.class.getSimpleName();
	}

	private class StoresAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private List<Store> stores;

		@Nullable
		Store getStore(int position) {
			// Bounds check: with 3 stores, positions 0 to 2 return a store, while 3 or -1 returns
			// null.
			return stores != null && position >= 0 && position <= stores.size() - 1 ? stores.get(position) : null;
		}

		public void setStores(@NonNull List<Store> stores) {
			this.stores = stores;
			// The whole list is redrawn, since the new list may differ from the old one at any
			// position.
			this.notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			// Reports 0 rows before the first loadStores.
			return stores != null ? stores.size() : 0;
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
			((StoreViewHolder)viewHolder).bind(stores.get(position));
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
			View mLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.holder_stores_list, viewGroup, false);
			return new StoreViewHolder(mLayoutView);
		}
	}
}
