/*
 * Shows the deep link results recorded by the debug service as a vertical list with dividers, one
 * row per result with its pattern as the title and its URI as the subtitle. onCreate flattens the
 * recorded lists into deepLinkResults once, and onViewCreated attaches an adapter that reads that
 * list by position. Results recorded after creation appear only when the fragment is created
 * again.
 */
package com.veldevan.shop.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veldevan.shop.R;
import com.veldevan.shop.service.DebugService;
import com.veldevan.shop.service.DeepLinkService;

import java.util.ArrayList;
import java.util.List;

public class DebugDeepLinksFragment extends BaseFragment {

    private static final String TAG9 = DebugDeepLinksFragment.class.getSimpleName();

    /**
     * Filled only in onCreate and read directly by the adapter, so any later change needs an
     * adapter notification before the list shows it.
     */
    private List<DeepLinkService.DeepLinkResult> deepLinkResults = new ArrayList<>();

    /**
     * Raw adapter type, so onBindViewHolder must cast each holder; the cast holds because
     * onCreateViewHolder only ever creates this ViewHolder.
     */
    private class DeepLinksAdapter extends RecyclerView.Adapter {

        public class ViewHolder extends RecyclerView.ViewHolder {

            private TextView titleView;
            private TextView subtitleView;

            public ViewHolder(View inflate) {
                super(inflate);
                titleView = inflate.findViewById(R.id.title);
                subtitleView = inflate.findViewById(R.id.subtitle);
            }

            /**
             * Each text goes through a format string with the pattern or URI as its single
             * argument; getString belongs to the enclosing fragment, so binding needs the fragment
             * attached.
             */
            public void bind(@NonNull DeepLinkService.DeepLinkResult result) {
                titleView.setText(getString(R.string.debug_deep_link_pattern, result.deepLink.getPattern()));
                subtitleView.setText(getString(R.string.debug_deep_link_url, result.uri.toString()));
            }
        }

        @NonNull
        public ViewHolder inflateViewHolder(@NonNull ViewGroup parent) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_title_subtitle, parent, false));
        }

        @Override
        public int getItemCount() {
            return deepLinkResults.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((ViewHolder)holder).bind(deepLinkResults.get(position));
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return inflateViewHolder(parent);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Collect all deep link results recorded by the debug service.
        for(List<DeepLinkService.DeepLinkResult> list : DebugService.INSTANCE.getDeepLinkResults()) {
            deepLinkResults.addAll(list);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recycler, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        showMessageResource(R.string.title_shop_deep_link);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);

        // The cast works only while fragment_recycler has a RecyclerView as its root view.
        RecyclerView recycler = (RecyclerView) view;
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        RecyclerView.Adapter adapter = new DeepLinksAdapter();
        recycler.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    @NonNull
    public String getPageName() {
        // The page name is the simple class name, fixed when the class loads.
        return TAG9;
    }
}
