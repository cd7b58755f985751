/*
 * Lets a tester pick a debug override value for one shop-home experience, which is chosen by the
 * route that opened the fragment. onViewCreated reads the experience from the route and builds one
 * radio button per candidate value. It pre-checks the button whose text equals the override stored
 * in Prefs, and writes to Prefs whenever a button is checked. For the tile experience the
 * candidates are the region database's home tile experience uids; for the tab experience they are
 * the home top categories' gender uids. size, the per-row lookup and saveSelection all switch on
 * the same field, so they index the same list by position.
 */
package com.veldevan.shop.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.SqliteDB;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.model.Experience;
import com.veldevan.shop.model.HomeTile;
import com.veldevan.shop.model.ModelContext;
import com.veldevan.shop.model.Prefs;
import com.veldevan.shop.model.ProductCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DebugShopHomeExperienceFragment extends BaseFragment
{
    private static final String TAG = DebugShopHomeExperienceFragment.class.getSimpleName();
    /**
     * Set only in onViewCreated, from the route. It stays null when there is no route or no
     * experience value; then no buttons are built and the clear button does nothing.
     */
    private Experience experience;
    /**
     * Assigned after the clear button's listener is attached. The listener reads it only when
     * clicked, by which time it is set.
     */
    private RadioGroup radioGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_debug_shop_home_experience, container, false);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        showMessageResource(R.string.options);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        String experienceValue;
        final Route route = getRoute();

        if (route == null)
        {
            experienceValue = null;
        }
        else
        {
            experienceValue = route.getShopHomeExperience();
        }

        if (experienceValue != null)
        {
            this.experience = Experience.fromValue(experienceValue);
        }

        Button clearButton = (Button)view.findViewById(R.id.clear_button);

        clearButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing unchecks every button and sets this experience's Prefs override to
                // null. The override for the other experience is kept.
                if (experience != null)
                {
                    radioGroup.clearCheck();

                    switch (experience)
                    {
                        case shopHomeTile:
                        {
                            Prefs.getInstance().setDebugShopHomeTileExperience(null);
                            break;
                        }
                        case shopHomeTab:
                        {
                            Prefs.getInstance().setDebugShopHomeTabExperience(null);
                            break;
                        }
                    }
                }
            }
        });

        radioGroup = (RadioGroup)view.findViewById(R.id.radio_group);

        // Holds the stored override for this experience, compared below with each button's text to
        // restore the earlier choice. It is null when nothing is stored or no experience is set.
        String checkedValue;

        if (experience != null)
        {
            switch (experience)
            {
                case shopHomeTile:
                {
                    checkedValue = Prefs.getInstance().getDebugShopHomeTileExperience();
                    break;
                }
                case shopHomeTab:
                {
                    checkedValue = Prefs.getInstance().getDebugShopHomeTabExperience();
                    break;
                }
                default:
                {
                    checkedValue = null;
                    break;
                }
            }
        }
        else
        {
            checkedValue = null;
        }

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        // Both size() and the lookup below re-read the candidate list on every pass rather than
        // holding one copy. Index i runs from 0 to the list length minus one.
        for (int i = 0; i < size(); i++)
        {
            // Inflated without attaching, so its text and listener are set before addView puts it
            // in the group.
            RadioButton radioButton = (RadioButton)layoutInflater.inflate(R.layout.view_debug_shop_home_experience, radioGroup, false);
            final String value;

            if (experience != null)
            {
                switch (experience)
                {
                    case shopHomeTile:
                    {
                        value = getExperienceUids().get(i);
                        break;
                    }
                    case shopHomeTab:
                    {
                        value = getProductCategoryNames().get(i);
                        break;
                    }
                    default:
                    {
                        value = null;
                        break;
                    }
                }
            }
            else
            {
                value = null;
            }

            radioButton.setText(value);

            // Copied into a final local so the anonymous listener captures this row's index.
            final int position = i;

            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked)
                    {
                        // Saves the value at this index. saveSelection re-reads the same list, so
                        // the stored string is the one shown as this button's text.
                        saveSelection(position);
                    }
                    else
                    {
                        buttonView.setChecked(false);
                    }
                }
            });

            radioGroup.addView(radioButton);

            // The button is checked after its listener is attached, so restoring a stored value
            // also runs saveSelection. For example, if Prefs holds the second uid, the second
            // button is checked and that uid is written back unchanged.
            if ((checkedValue != null) && (checkedValue.equals(value)))
            {
                radioButton.setChecked(true);
            }
        }
    }

    @NonNull
    @Override
    public String getPageName()
    {
        return TAG;
    }

    /**
     * Gives the number of candidates for the current experience: the distinct experience uid count
     * for tiles and the home top category count for tabs. It gives 0 for any other experience or
     * when none is set.
     */
    private int size()
    {
        int result;

        if (experience != null)
        {
            switch (experience)
            {
                case shopHomeTile:
                {
                    result = getExperienceUids().size();
                    break;
                }
                case shopHomeTab:
                {
                    result = getProductCategoryNames().size();
                    break;
                }
                default:
                {
                    result = 0;
                    break;
                }
            }
        }
        else
        {
            result = 0;
        }

        return result;
    }

    /**
     * Writes the value at index i through the Prefs setter that matches the current experience.
     * Nothing is saved for another experience or when none is set. The local named experience
     * shadows the field and holds the chosen string.
     */
    private void saveSelection(int i)
    {
        if (experience != null)
        {
            String experience;

            switch (this.experience)
            {
                case shopHomeTile:
                {
                    experience = getExperienceUids().get(i);
                    Prefs.getInstance().setDebugShopHomeTileExperience(experience);
                    break;
                }
                case shopHomeTab:
                {
                    experience = getProductCategoryNames().get(i);
                    Prefs.getInstance().setDebugShopHomeTabExperience(experience);
                    break;
                }
            }
        }
    }

    /**
     * Maps each home top category to its gender uid, keeping order and duplicates, so list
     * positions line up with the radio buttons.
     */
    @NonNull
    private List<String> getProductCategoryNames()
    {
        ProductCategory productCategory = new ProductCategory(null);
        List<ProductCategory> productCategories = productCategory.homeTopCategories();
        ArrayList<String> productCategoryNames = new ArrayList<>();

        for (ProductCategory item : productCategories)
        {
            productCategoryNames.add(item.getGenderUid());
        }

        return productCategoryNames;
    }

    @NonNull
    private List<String> getExperienceUids()
    {
        // A HomeTile built with a null argument is used only to reach the model context and its
        // region database.
        ModelContext modelContext = HomeTile.create(null).getContext();
        SqliteDB regionDB = null;

        if (modelContext != null)
        {
            regionDB = modelContext.getRegionDB();
        }

        // With no region database the list is empty, so no buttons are built. DISTINCT keeps each
        // uid once, and Arrays.asList wraps the array as a fixed-size list.
        String[] strings = regionDB == null ? new String[0] : regionDB.queryStringArray("SELECT DISTINCT experience_uid FROM home_tile_experience");
        return Arrays.asList(strings);
    }
}
