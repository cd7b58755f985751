/*
 * Shows a data-driven page as one scrolling list of section headers and tappable rows. The page
 * uid comes from the route. onCreate sets the title from the matching DynamicPage and loads the
 * sections whose name contains that uid, and onResume sets the title again. The adapter flattens
 * each section and its rows into a single list and picks a layout per item type. A tapped row
 * opens its own route as a modal screen titled with the row name. When the route has no page, no
 * adapter is made and the list shows nothing.
 */
package com.veldevan.shop.ui.fragment;

import android.graphics.drawable.Drawable;
import android.net.Uri;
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

import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.model.DataObject;
import com.veldevan.shop.model.DataObjectFilter;
import com.veldevan.shop.model.DataObjectKt;
import com.veldevan.shop.model.DynamicPage;
import com.veldevan.shop.model.DynamicPageRow;
import com.veldevan.shop.model.DynamicPageSection;
import com.veldevan.shop.util.CallingContext;

import java.util.ArrayList;
import java.util.List;

public class DynamicFragment extends BaseFragment
{
    private static final String TAG = DynamicFragment.class.getSimpleName();
    /**
     * Built in onCreate and attached in onViewCreated, which runs later. It stays null when the
     * route has no page, leaving the RecyclerView without an adapter.
     */
    private DynamicPageAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Route route = getRoute();
        String pageName = route == null ? null : route.getPage();

        if (pageName != null)
        {
            showPage(route);

            DataObjectFilter filter = new DataObjectFilter();

            // Sections are matched by name containing the page uid, not by equality. For example,
            // uid "home" matches sections named "home" and "home_top".
            filter.nameContains = route.getPage();

            ArrayList<DynamicPageSection> sections = DynamicPageSection.create(null).findAll(filter);

            adapter = new DynamicPageAdapter(sections);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_dynamic, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume as well as in onCreate, so the title is set each time this fragment
        // comes back to the foreground.
        showPage(getRoute());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The inflated root of fragment_dynamic is the RecyclerView itself, so the view passed in
        // is cast directly.
        RecyclerView recyclerView = (RecyclerView)view;
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        Drawable drawable = getResources().getDrawable(R.drawable.divider);

        dividerItemDecoration.setDrawable(drawable);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(adapter);
    }

    @NonNull
    @Override
    public String getPageName()
    {
        return TAG;
    }

    private void showPage(@Nullable Route route)
    {
        String pageUid = route == null ? null : route.getPage();

        if (pageUid == null)
        {
            return;
        }

        // Looks up the page by its uid and shows its name as the screen title.
        DynamicPage dynamicPage = DataObjectKt.get(DynamicPage.create(null), pageUid);

        showMessage(dynamicPage.getName());
    }

    /**
     * Keeps sections and rows in one list in display order. For section A with rows a1 and a2, and
     * section B with row b1, the items are A, a1, a2, B, b1: five positions.
     */
    class DynamicPageAdapter extends RecyclerView.Adapter<DynamicPageAdapter.ViewHolder>
    {
        private static final int VIEW_TYPE_SECTION = 0;
        private static final int VIEW_TYPE_ROW = 1;
        private List<DataObject> items = new ArrayList<>();

        DynamicPageAdapter(@NonNull List<DynamicPageSection> sections)
        {
            for (DynamicPageSection section : sections)
            {
                items.add(section);
                items.addAll(section.getRows());
            }

            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            int layoutResId;

            switch (viewType)
            {
                case VIEW_TYPE_SECTION:
                {
                    layoutResId = R.layout.view_dynamic_section;
                    break;
                }
                case VIEW_TYPE_ROW:
                // Any view type other than section, including row, uses the row layout.
                default:
                {
                    layoutResId = R.layout.view_dynamic_row;
                    break;
                }
            }

            View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position)
        {
            DataObject item = items.get(position);

            // Items that are neither a section nor a row are not bound. getItemViewType still
            // gives them the row layout.
            if (item instanceof DynamicPageSection)
            {
                viewHolder.bindSection(viewHolder, (DynamicPageSection)item);
            }
            else if (item instanceof DynamicPageRow)
            {
                viewHolder.bindRow(viewHolder, (DynamicPageRow)item);
            }
        }

        @Override
        public int getItemViewType(int position)
        {
            DataObject item = items.get(position);

            if (item instanceof DynamicPageSection)
            {
                return VIEW_TYPE_SECTION;
            }
            else
            {
                return VIEW_TYPE_ROW;
            }
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView titleView;

            ViewHolder(View itemView)
            {
                super(itemView);
                titleView = (TextView)itemView.findViewById(R.id.title_view);
            }

            /**
             * Section titles are upper-cased in the default locale. A null name is passed through
             * as it is, so the title shows empty.
             */
            private void bindSection(ViewHolder holder, DynamicPageSection section)
            {
                String name = section.getName();

                if (name != null)
                {
                    name = name.toUpperCase();
                }

                holder.titleView.setText(name);
            }

            /**
             * The click listener is set on every bind, replacing the one left from the row this
             * recycled holder showed before.
             */
            void bindRow(ViewHolder viewHolder2, final DynamicPageRow row)
            {
                viewHolder2.titleView.setText(row.getName());
                viewHolder2.itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        String routeString = row.route();
                        Uri routeUri = routeString != null ? Uri.parse(routeString) : null;

                        // A row whose route is null keeps a listener that does nothing when
                        // tapped.
                        if (routeUri != null)
                        {
                            Route route = new Route(routeUri, new CallingContext(DynamicFragment.this));

                            route.setModal(true);
                            route.setScreenTitle(row.getName());
                            Controller.getInstance().handleRoute(route);
                        }
                    }
                });
            }
        }
    }
}
