/*
 * Opens the e-gift card web page for the selected region and shows a dismissible message about
 * picking up a card in a store. The URL carries the region's locale tag and, when the region has
 * one, its currency code. With no region it uses the device's default locale. After the page
 * starts loading the message container is shown, and tapping its image hides it.
 */
package com.veldevan.shop.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.gateway.TextUtils2;

import com.veldevan.shop.R;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.Region;

import java.util.Locale;

public class EGiftCardWebFragment extends WebFragment
{
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Result: <base>?ref=ShopAppAndroid&locale=<locale>, plus &currencyCode=<code> when the
        // region has one.
        String url = Config.getInstance().getEGiftCardBaseUrl() + "?ref=ShopAppAndroid";
        Region region = TextUtils2.getSelectedRegion(null);
        String currencyCode;

        if (region != null)
        {
            url = TextUtils2.newBuilderTwoStrings(url, "&locale=").append(region.getLocaleTag()).toString();
            currencyCode = Region.getCurrencyCode(region);

            // TextUtils.isEmpty is true for both null and an empty string, and then no currency
            // parameter is added.
            if (!TextUtils.isEmpty(currencyCode))
            {
                url = TextUtils2.concatThreeStrings(url, "&currencyCode=", currencyCode);
            }
        }
        else
        {
            // With no region the device locale is used, for example giving &locale=en-US, and no
            // currency code is added.
            url = TextUtils2.newBuilderTwoStrings(url, "&locale=").append(Locale.getDefault().toLanguageTag()).toString();
        }

        loadPageUrl(url);
        showMessageResource(com.veldevan.shop.R.string.gift_card);

        final LinearLayout linearLayout = getBinding().linearContainer;
        // R.id.message is the one id shared by the app and its libraries (library R classes
        // extend the app's). Shop resources are fully qualified.
        TextView messageView = (TextView)linearLayout.findViewById(R.id.message);

        messageView.setText(com.veldevan.shop.R.string.pick_up_your_egc_in_a_store_near_you);
        getBinding().imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                linearLayout.setVisibility(View.GONE);
            }
        });
        // The container is made visible only after its click listener is set. Once it is tapped it
        // stays hidden until the view is created again.
        linearLayout.setVisibility(View.VISIBLE);
    }
}
