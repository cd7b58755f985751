/*
 * Builds a single-choice list of regions. onFinishInflate adds one RegionSelectItemView per
 * RegionInfo, and each click unchecks every row and then checks the clicked one.
 * selectRegionByLocale checks the row that matches a locale, and getSelectedRegion turns the
 * checked row back into a Region by querying on its country and language ids.
 */
package com.veldevan.shop.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.veldevan.shop.R;
import com.veldevan.shop.model.DataObject;
import com.veldevan.shop.model.DataObjectFilter;
import com.veldevan.shop.model.Region;

import java.util.ArrayList;
import java.util.Locale;

import kotlin.collections.CollectionsKt;

public class RegionSelectView extends LinearLayout {

    public RegionSelectView(Context context) {
        super(context);
    }

    public RegionSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RegionSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Filled in onFinishInflate; until then selectRegionByLocale returns early and
     * getSelectedRegion cannot run.
     */
    private LinearLayout itemContainer;

    /**
     * The first checked row wins. Its country id goes into the filter token and its language id
     * into itemNumber, and the first matching Region is returned, or null if there is none. Every
     * child is cast to RegionSelectItemView, so the container must hold only those rows.
     */
    @Nullable public Region getSelectedRegion() {
        for (int i = 0; i < itemContainer.getChildCount(); ++i) {
            RegionSelectItemView regionItem = (RegionSelectItemView) itemContainer.getChildAt(i);

            if (regionItem.isRegionChecked()) {
                Region.RegionInfo regionInfo = regionItem.getRegion();
                DataObject regionDataObject = new Region(null);
                String countryId = regionInfo.getCountryId();
                String languageId = regionInfo.getLanguageId();
                DataObjectFilter filter = new DataObjectFilter();
                filter.token = countryId;
                filter.itemNumber = languageId;
                ArrayList<Region> regions = regionDataObject.queryList(filter, null);
                return CollectionsKt.firstOrNull(regions);
            }
        }

        return null;
    }

    public void selectRegionByLocale(@Nullable Locale locale){

        if (locale == null || itemContainer == null) return;

        for (int i = 0; i < itemContainer.getChildCount(); ++i) {
            View view = itemContainer.getChildAt(i);

            if(view instanceof RegionSelectItemView){
                RegionSelectItemView regionItem = (RegionSelectItemView)view;
                Region.RegionInfo regionInfo = regionItem.getRegion();

                // Locale gives an upper-case country and a lower-case language, compared exactly;
                // for example, en-US checks only a row with country id US and language id en.
                // Every other row is unchecked, so a locale with no match leaves no row checked.
                boolean equalCountry = locale.getCountry().equals(regionInfo.getCountryId());
                boolean equalLanguage = locale.getLanguage().equals(regionInfo.getLanguageId());

                regionItem.setSelectedRegion(equalCountry && equalLanguage);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        itemContainer = findViewById(R.id.item_container);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (Region.RegionInfo regionInfo : new Region(null).getRegionInfos()) {
            // Inflated with attachToRoot false, so the row can be configured and given its
            // listener before it is added to the container.
            RegionSelectItemView regionItem = (RegionSelectItemView) inflater.inflate(R.layout.list_item_region, itemContainer, false);
            regionItem.setRegion(regionInfo);
            regionItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // unselect the other options, set this item to be selected
                    for (int i = 0; i < itemContainer.getChildCount(); ++i) {
                        ((RegionSelectItemView) itemContainer.getChildAt(i)).setSelectedRegion(false);
                    }
                    ((RegionSelectItemView) v).setSelectedRegion(true);
                }
            });
            itemContainer.addView(regionItem);
        }
    }
}
