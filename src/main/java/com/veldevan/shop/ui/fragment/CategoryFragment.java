/*
 * Shows a tabbed shop home in which each tab is a top-level product category, holding its child
 * categories and a list of tiles. buildCategoryItems reads category records into a three-level
 * CategoryItem tree and picks the key of the tab to open first. GenderPagerAdapter wraps each root
 * in a container whose tiles loadTiles fetches once, when the container is built. onCreateView
 * wires the pager to a TabLayout with custom text tabs and restores the chosen page. While the
 * fragment is started it listens for database status, and a forced finished update rebuilds the
 * tree and replaces the adapter contents.
 */
package com.veldevan.shop.ui.fragment;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.gateway.TextUtils2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.veldevan.kernel.CollectionUtil;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.RouterService;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.DBStatus;
import com.veldevan.shop.model.DataObjectFilter;
import com.veldevan.shop.model.HomeTile;
import com.veldevan.shop.model.ITile;
import com.veldevan.shop.model.Model;
import com.veldevan.shop.model.Prefs;
import com.veldevan.shop.model.ProductCategory;
import com.veldevan.shop.model.Tile;
import com.veldevan.shop.model.TileType;
import com.veldevan.shop.network.ExperienceStatus;
import com.veldevan.shop.ui.activity.BaseActivity;
import com.veldevan.shop.ui.view.navigation.CategoryGenderView;
import com.veldevan.shop.ui.view.navigation.CategoryItem;
import com.veldevan.shop.util.CallingContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public class CategoryFragment extends BaseFragment
        implements DBStatus.DBStatusListener, ExperienceStatus.ExperienceStatusListener {

    /**
     * Loaded once and shared by every instance: the medium face marks the selected tab and the
     * regular face marks the others.
     */
    private static final Typeface fontRegular = TextUtils2.loadTypeface("fonts/Calibre-Regular.otf");
    private static final Typeface fontMedium = TextUtils2.loadTypeface("fonts/Calibre-Medium.otf");
    private final String tag = CategoryFragment.class.getSimpleName();

    private GenderPagerAdapter adapter;
    private ViewPager pager;
    private MenuItem searchMenuItem;
    /**
     * Measured after layout by a posted runnable and 0 until then, so before measurement the
     * search menu item is shown at any offset (0 <= -0).
     */
    private int searchBarHeight;

    /**
     * Set by buildCategoryItems and read by onCreateView to choose the first page; it stays
     * unchanged when a stored tab matches no top category.
     */
    private String selectedKey;

    /**
     * Tiles are fetched eagerly in the constructor, so they reflect the data at the time the
     * adapter is built or replaced, not when a page is shown.
     */
    private class CategoryItemAndTileContainer {
        CategoryItem categoryItem;
        ArrayList<ITile> tiles;

        CategoryItemAndTileContainer(CategoryItem categoryItem) {
            this.categoryItem = categoryItem;
            this.tiles = loadTiles(CategoryFragment.this, categoryItem);
        }
    }

    /**
     * Each page view is inflated fresh in instantiateItem and removed in destroyItem; the view
     * itself is the key object that the pager tracks.
     */
    private class GenderPagerAdapter extends PagerAdapter {
        private List<CategoryItemAndTileContainer> containers = new ArrayList<>();

        GenderPagerAdapter(@NonNull List<CategoryItem> categoryItems) {
            for(CategoryItem categoryItem : categoryItems) {
                containers.add(new CategoryItemAndTileContainer(categoryItem));
            }
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            return containers.size();
        }

        @Override
        public boolean isViewFromObject(@Nullable View view, @Nullable Object object) {
            // Identity comparison works because instantiateItem returns the very view it added to
            // the container.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return containers.get(position).categoryItem.getTitle();
        }

        @Override
        public @NonNull Object instantiateItem(@NonNull ViewGroup container, int position) {
            CategoryGenderView genderView = (CategoryGenderView)LayoutInflater.from(getContext())
                    .inflate(R.layout.include_category_gender_view, container, false);

            // Pull-to-refresh asks for a region database reload; the spinner is stopped in
            // onStatusChanged once an UPDATE_FINISHED status arrives.
            genderView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Model.getSharedInstance().loadRegionDb();
                }
            });

            CategoryItemAndTileContainer container2 = containers.get(position);
            genderView.setItems(container2.categoryItem, container2.tiles);
            // The position tag lets onPageSelected match live child views to the selected adapter
            // position, since it scans pager children by tag rather than by child index.
            genderView.setTag(position);

            container.addView(genderView);
            return genderView;
        }

        /**
         * Linear search by item id; a key not present falls back to 0, so the first tab opens
         * rather than an invalid page.
         */
        int indexOfCategory(@NonNull String categoryKey) {
            for(int i = 0; i < containers.size(); ++i) {
                if(categoryKey.equals(containers.get(i).categoryItem.getId())) {
                    return i;
                }
            }
            return 0;
        }

        @Nullable
        String categoryKeyAt(int index) {
            if(index >= 0 && index < containers.size()) {
                return containers.get(index).categoryItem.getId();
            }
            return null;
        }

        /**
         * Builds a new list rather than clearing the old one, so every item's tiles are loaded
         * again, then tells the pager to rebind.
         */
        void replaceItems(@NonNull List<CategoryItem> categoryItems) {
            containers = new ArrayList<>();
            for(CategoryItem categoryItem : categoryItems) {
                containers.add(new CategoryItemAndTileContainer(categoryItem));
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public @NonNull String getPageName() {
        return tag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the host is a BaseActivity; the category tabs stand in for the action bar title,
        // which is hidden here.
        ActionBar actionBar = ((BaseActivity)getActivity()).getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        // The menu is inflated before calling super so that the base class sees the home items
        // already in the menu.
        menuInflater.inflate(R.menu.home, menu);

        super.onCreateOptionsMenu(menu, menuInflater);

        searchMenuItem = menu.findItem(R.id.action_search);
        searchMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(@NonNull MenuItem menuItem) {
                openSearch(CategoryFragment.this);
                return true;
            }
        });

        menu.findItem(R.id.action_shopping_bag)
                .getActionView()
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View view) {
                        Route route = new Route("/shopping_bag",
                                new CallingContext(CategoryFragment.this));
                        // The shopping bag opens as a modal above this screen rather than
                        // replacing it.
                        route.enableModal();
                        RouterService.getInstance().dispatchRoute(route);
                    }
                });
    }

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_category, container, false);

        final AppBarLayout appBarLayout = rootView.findViewById(R.id.shop_appbar);
        // With the exposed search enabled, the search bar in the app bar is the main entry point,
        // and the menu search item only appears after the bar has scrolled away.
        if(Config.getInstance().getSearchExposedEnabled()) {
            appBarLayout.findViewById(R.id.search_container).setVisibility(View.VISIBLE);
            // Posting defers the height read until after layout; reading it directly here would
            // give 0.
            appBarLayout.post(new Runnable() {
                @Override
                public void run() {
                    searchBarHeight = appBarLayout.findViewById(R.id.search_bar).getHeight();
                }
            });
            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    if(searchMenuItem != null) {
                        // Example: with a bar height of 120, an offset of -80 gives 120 <= 80, so
                        // the item is hidden, and an offset of -130 shows it once the bar has
                        // fully scrolled off.
                        searchMenuItem.setVisible(searchBarHeight <= -verticalOffset);
                    }
                }
            });
            appBarLayout.findViewById(R.id.search_bar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSearch(CategoryFragment.this);
                }
            });
        } else {
            appBarLayout.findViewById(R.id.search_container).setVisibility(View.GONE);
        }

        TabLayout categoryTabLayout = rootView.findViewById(R.id.categorytabs);
        pager = rootView.findViewById(R.id.viewpagercontainer);

        List<CategoryItem> roots = buildCategoryItems();

        adapter = new GenderPagerAdapter(roots);
        pager.setAdapter(adapter);

        // Keeps up to three pages on each side alive, so their views and position tags stay among
        // the pager's children for onPageSelected to update.
        pager.setOffscreenPageLimit(3);

        pager.addOnPageChangeListener(pageChangeListener);

        // Passing false turns off auto-refresh, so the tabs are built from the adapter titles now
        // and are not rebuilt on later adapter data changes.
        categoryTabLayout.setupWithViewPager(pager, false);

        categoryTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                TextView selectedText = (TextView)tab.getCustomView();
                if(selectedText != null) {
                    selectedText.setTypeface(fontMedium);
                    // Tab text is reported to trackTap each time a tab becomes selected.
                    trackTap(selectedText.getText().toString());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                TextView unselectedText = (TextView)tab.getCustomView();
                if(unselectedText != null) {
                    unselectedText.setTypeface(fontRegular);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });

        // Replaces each tab's default view with an inflated TextView; the tab already selected at
        // this point gets the medium face here because no selection callback fires for it.
        for(int i = 0; i < categoryTabLayout.getTabCount(); ++i) {
            TextView textView = (TextView)inflater.inflate(R.layout.item_category_tab, container, false);
            textView.setText(adapter.getPageTitle(i));

            TabLayout.Tab tab = categoryTabLayout.getTabAt(i);
            if(tab != null) {
                tab.setCustomView(textView);
                if(tab.isSelected()) {
                    TextView view = (TextView)tab.getCustomView();
                    if(view != null) {
                        view.setTypeface(fontMedium);
                    }
                }
            }
        }

        // Repeats the title hiding from onCreate when the view is recreated while the fragment is
        // attached.
        if(isAdded()) {
            ActionBar actionBar = ((BaseActivity)getActivity()).getSupportActionBar();
            if(actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
            }
        }

        // Restores the page for the key picked in buildCategoryItems; the pager and adapter were
        // just assigned, so selectedKey decides whether this runs.
        if(pager != null && adapter != null && selectedKey != null) {
            pager.setCurrentItem(adapter.indexOfCategory(selectedKey));
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(pager != null) {
            // The listener is removed and the pager cleared so that onPageSelected skips its work
            // once the view is gone.
            pager.removeOnPageChangeListener(pageChangeListener);
            pager = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The shop message and the flat app bar are reapplied each time the fragment becomes
        // visible.
        showMessageResource(R.string.message_shop);

        final Activity activity = getActivity();
        if(activity instanceof BaseActivity) {
            final BaseActivity baseActivity = (BaseActivity)activity;

            baseActivity.setAppBarElevated(false);
        }

        // make sure we are listening for database updates
        DBStatus.addListener(this);
        // Registration here is paired with removal in onStop, so status callbacks only arrive
        // while the fragment is started.
        ExperienceStatus.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // make sure we are not listening for database updates
        DBStatus.removeListener(this);
        ExperienceStatus.removeListener(this);
    }

    /**
     * Builds roots from the home top categories, children from categories whose parentUid is the
     * root uid, and grandchildren from active categories whose parentCategoryUid is the child uid.
     * A root is kept only if its gender category resolves and it has a gender uid and a name, and
     * any child lacking a gender uid or name is dropped together with its subtree.
     */
    private @NonNull List<CategoryItem> buildCategoryItems() {
        ArrayList<CategoryItem> result = new ArrayList<>();

        List<ProductCategory> topCategories = new ProductCategory(null).homeTopCategories();

        // A stored tab selects the uid of the first top category whose gender uid equals it; with
        // no stored tab the first top category's uid is used, or null when the list is empty.
        String currentTab = Prefs.getInstance().getLastSelectedShopHomeTab();
        if(currentTab != null) {
            for(ProductCategory topCategory:topCategories) {
                if(Objects.equals(topCategory.getGenderUid(), currentTab)) {
                    selectedKey = topCategory.getUid();
                    break;
                }
            }
        } else {
            ProductCategory object = CollectionUtil.first(topCategories);
            selectedKey = object != null ? object.getUid() : null;
        }

        for(ProductCategory category : topCategories) {
            // fetch the ProductCategory representing the gender that this category belongs to
            DataObjectFilter nameRequest1 = new DataObjectFilter();
            nameRequest1.gender = category.getGenderUid();
            // Only the first category matching the gender filter is used; its uid becomes the root
            // item's first argument.
            ProductCategory genderCategory = CollectionUtil.first(new ProductCategory(null).findAll(nameRequest1));
            String genderUid = genderCategory != null ? genderCategory.getUid() : null;

            if(genderUid != null && category.getGenderUid() != null && category.getName() != null) {
                // a valid representation for this category was found, add it to the results
                CategoryItem categoryItem = new CategoryItem(genderUid, category.getGenderUid(), category.getName(), category.getUid());
                String categoryItemSubtitle = category.getUid();

                ArrayList<CategoryItem> categoryItemChildren = new ArrayList<>();
                DataObjectFilter nameRequest2 = new DataObjectFilter();
                nameRequest2.parentUid = categoryItemSubtitle;
                for(ProductCategory category1 : new ProductCategory(null).<ProductCategory>findAll(nameRequest2)) {
                    if(category1 == null) {
                        continue;
                    }

                    if(category1.getGenderUid() != null && category1.getName() != null) {
                        // the sub category was represented properly as a CategoryItem
                        CategoryItem categoryItem1 = new CategoryItem(category1.getUid(), category1.getGenderUid(), category1.getName());
                        String categoryItemSubtitle1 = category1.getUid();
                        category1.getGenderUid();

                        ArrayList<CategoryItem> categoryItemChildren1 = new ArrayList<>();
                        DataObjectFilter nameRequest3 = new DataObjectFilter();
                        nameRequest3.parentCategoryUid = categoryItemSubtitle1;
                        // Grandchildren are limited to active categories, while the child query
                        // applies no such filter.
                        nameRequest3.activeOnly = true;
                        for(ProductCategory category2 : new ProductCategory(null).<ProductCategory>findAll(nameRequest3)) {
                            if(category2 == null) {
                                continue;
                            }

                            if(category2.getGenderUid() != null && category2.getName() != null) {
                                CategoryItem categoryItem2 = new CategoryItem(category2.getUid(), category2.getGenderUid(), category2.getName());
                                categoryItemChildren1.add(categoryItem2);
                            }
                        }

                        categoryItem1.setChildren(categoryItemChildren1);

                        categoryItemChildren.add(categoryItem1);
                    }
                }

                categoryItem.setChildren(categoryItemChildren);

                result.add(categoryItem);
            }
        }
        return result;
    }

    @SuppressWarnings({"Convert2Lambda", "ConstantConditions"})
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        // Expands the tiles of the page whose adapter position equals the selected position and
        // collapses the others. Also stores the selected category key for the next build to
        // reopen.
        @Override
        public void onPageSelected(int position) {
            if(pager != null) {
                for(int i = 0; i < pager.getChildCount(); ++i) {
                    final View view = pager.getChildAt(i);
                    if(view instanceof CategoryGenderView) {
                        final CategoryGenderView categoryGenderView = (CategoryGenderView)view;
                        // The tag is an Integer set in instantiateItem, so the selected page
                        // expands its tiles and every other live page collapses; children that are
                        // not CategoryGenderView are left alone.
                        categoryGenderView.setTilesExpanded(Integer.valueOf(position).equals(categoryGenderView.getTag()));
                    }

                    // Stores the adapter key at the selected position, which is null when the
                    // position is out of range; nothing is written when the pager has no children.
                    Prefs.getInstance().setLastSelectedShopHomeTab(adapter.categoryKeyAt(position));
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) { }
    };

    @Override
    public void onStatusChanged(@NonNull DBStatus status) {
        // Only finished updates while attached are handled; every live page has its refresh
        // spinner stopped, whichever page started the refresh.
        if(isAdded() && status.statusType == DBStatus.StatusType.UPDATE_FINISHED){
            for(int i = 0; i < pager.getChildCount(); ++i){
                ((CategoryGenderView)pager.getChildAt(i)).setRefreshing(false);
            }

            // Only forced updates rebuild the tree, which reloads every page's tiles and may
            // change selectedKey, but the current page is not moved.
            if(status.forced){
                List<CategoryItem> roots = buildCategoryItems();
                adapter.replaceItems(roots);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onStatusChanged(@NonNull ExperienceStatus status) {
        throw new NullPointerException();
    }

    /**
     * Shared by the menu item and the exposed search bar, so both open product search the same
     * way.
     */
    static void openSearch(CategoryFragment fragment) {
        Route route = new Route("/product_search", new CallingContext(fragment));
        TextUtils2.handleAsModal(route, route);
    }

    /**
     * Requests every TileType except the non-category and hidden types, reads tiles from either
     * the Tile or the HomeTile store depending on config, then drops tiles that have no type, are
     * invisible, are home-only with no children, or have a route containing slug.
     */
    static ArrayList<ITile> loadTiles(CategoryFragment fragment, CategoryItem categoryItem) {
        final String subtitle = categoryItem.getSubtitle();
        final List<ITile> tiles;
        final HashSet<TileType> exclude = new HashSet<>();
        exclude.addAll(TileType.getNonCategoryTypes());

        exclude.addAll(TileType.getHiddenTypes());
        final Route currentRoute = fragment.getRoute();
        // A fragment without a route gives a null path in the Tile request.
        final String route = currentRoute != null ? currentRoute.getPath() : null;

        DataObjectFilter request = new DataObjectFilter();
        List<TileType> includedTypes = new ArrayList<>();

        for(TileType tileType:TileType.values()){
            if(!exclude.contains(tileType)) {
                includedTypes.add(tileType);
            }
        }
        request.tileTypes = includedTypes;
        if(Config.getInstance().isTileOnHomeEnabled()) {
            // home feed uses Tiles
            request.routePath = route;
            request.category = subtitle;
            final Tile tile = CollectionUtil.first(new Tile(null).findAll(request));
            // Only the children of the first matching Tile become tiles; with no match the list is
            // empty.
            tiles = tile != null ? new ArrayList<ITile>(tile.getChildren()) : new ArrayList<>();
        } else {
            // home feed uses HomeTiles
            request.homeOnly = true;
            request.gender = subtitle;
            // In this mode the category item's subtitle is used as a gender filter rather than as
            // a category filter.
            tiles = new ArrayList<>(HomeTile.create(null).findAll(request));
        }
        // remove invalid tiles
        final ArrayList<ITile> result = new ArrayList<>();
        for(ITile tile : tiles) {
            if(tile.getType2() == null) {
                // tiles without a type are ignored
                continue;
            }
            // Reads as (home-only type with no children) or invisible. Example: a visible
            // home-only tile with no children is skipped, an invisible tile of any type is
            // skipped, and a visible home-only tile with two children is kept.
            if(TileType.getOnlyForHomeScreen().contains(tile.getType2()) && tile.getChildren().isEmpty()
                    || !tile.isVisible()) {

                // skip home screen tiles without children and invisible tiles
                continue;
            }

            String tileRouteString = tile.route();
            // Any tile whose route text contains slug is left out; a null route passes.
            if(tileRouteString != null && (tileRouteString.contains("slug")))
            {
                continue;
            }

            result.add(tile);
        }
        return result;
    }
}
