/*
 * Lists the Config methods that can be overridden for debugging in a RecyclerView backed by
 * DebugConfigAdapter, and refilters the list as the user types in a SearchView. The fragment is
 * passed to the adapter as its DebugConfigUpdateListener, so each reported update sets
 * configChanged. When the fragment is destroyed with configChanged set, a call to
 * DebugUtil.setDebugOverride(null) is posted to the main looper.
 */
package com.veldevan.shop.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veldevan.shop.R;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.ui.adapter.DebugConfigAdapter;
import com.veldevan.shop.util.DebugConfigUpdateListener;
import com.veldevan.shop.util.DebugUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class DebugConfigSettingsFragment extends BaseFragment implements DebugConfigUpdateListener
{
    private static final String TAG = DebugConfigSettingsFragment.class.getSimpleName();

    /**
     * Assigned near the end of onViewCreated. The search callbacks read it and are delivered only
     * after that method returns.
     */
    private DebugConfigAdapter adapter;
    /**
     * Set by onDebugConfigUpdate and never cleared, so a single update is enough to trigger the
     * post in onDestroy.
     */
    private boolean configChanged;

    @Override
    public void onDebugConfigUpdate(@NonNull Method method)
    {
        // The method argument is ignored; only the fact that something changed is kept.
        configChanged = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(2131558494, container, false);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Posted to the main looper so that it runs after the current onDestroy work.
        if (configChanged)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    DebugUtil.setDebugOverride(null);
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        SearchView searchView = view.findViewById(R.id.search_view);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.gravity = Gravity.END;
        // Full-width, wrap-height params with END gravity replace the layout params the inflated
        // search view had.
        searchView.setLayoutParams(layoutParams);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Submitting and each text change both refilter the list with the current query,
                // and returning true reports the event as handled by this listener.
                adapter.setMethods(Config.filteredDebugOverridableConfigAccessibleMethods(query));

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                adapter.setMethods(Config.filteredDebugOverridableConfigAccessibleMethods(newText));
                return true;
            }

        });

        // The first list comes from the same call with a null query, before any text is typed.
        ArrayList<Method> methods = Config.filteredDebugOverridableConfigAccessibleMethods(null);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        adapter = new DebugConfigAdapter(this, methods);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public @NonNull String getPageName() { return DebugConfigSettingsFragment.TAG; }
}
