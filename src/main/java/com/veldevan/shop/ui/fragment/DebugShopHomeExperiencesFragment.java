/*
 * Lists every shop-home experience with its current debug override from Prefs, and opens the
 * single-experience screen when a row is tapped. Each row shows the experience value as its name
 * and the stored tile or tab override as its value. The value is blank when none is stored. A tap
 * builds a route to the debug experience path carrying the experience value, which the
 * single-experience fragment reads back with getShopHomeExperience.
 */
package com.veldevan.shop.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.model.Experience;
import com.veldevan.shop.model.Prefs;
import com.veldevan.shop.util.CallingContext;

public class DebugShopHomeExperiencesFragment extends BaseFragment
{
    private static final String TAG = DebugShopHomeExperiencesFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_debug_shop_home_experiences, container, false);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        showMessageResource(R.string.experiences);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.linear_layout);
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        // Builds one row per enum constant, in declaration order. Any constant other than tile or
        // tab shows an empty value.
        for (final Experience experience : Experience.values())
        {
            View child = layoutInflater.inflate(R.layout.view_debug_shop_home_experiences, linearLayout, false);
            TextView nameView = (TextView)child.findViewById(R.id.name_view);

            nameView.setText(experience.getValue());

            TextView valueView = (TextView)child.findViewById(R.id.value_view);
            String value;

            switch (experience)
            {
                case shopHomeTile:
                {
                    // Values are read when the view is created, so a change made on the detail
                    // screen appears here only after this view is built again.
                    value = Prefs.getInstance().getDebugShopHomeTileExperience();
                    break;
                }
                case shopHomeTab:
                {
                    value = Prefs.getInstance().getDebugShopHomeTabExperience();
                    break;
                }
                default:
                {
                    value = null;
                    break;
                }
            }

            valueView.setText(value);
            child.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The calling context ties the route to this fragment. The experience value is
                    // put on the route before the controller handles it, so the target screen
                    // knows which override to edit.
                    Route route = new Route("/debug_shop_home_experience", new CallingContext(DebugShopHomeExperiencesFragment.this));

                    route.setShopHomeExperience(experience.getValue());
                    Controller.getInstance().handleRoute(route);
                }
            });
            linearLayout.addView(child);
        }
    }

    @NonNull
    @Override
    public String getPageName()
    {
        return TAG;
    }
}
