/*
 * Replaces currency codes inside a price string with localized symbols from string resources,
 * based on the selected region. formatPrice is localizeCurrency without allCurrencies.
 */
package com.veldevan.shop.util;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.gateway.TextUtils2;

import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.model.Region;

/**
 * Formats price to local currency
 */

public class PriceFormatter {
    @Nullable
    public static String formatPrice(@Nullable String price) {
        return localizeCurrency(price, false);
    }

    @Nullable
    public static String localizeCurrency(@Nullable String stringFormat,
                                          boolean allCurrencies) {
        final Region region = TextUtils2.getSelectedRegion(null);
        // A null or empty string is returned unchanged. So is any string when there is no region
        // and allCurrencies is false.
        if (TextUtils.isEmpty(stringFormat) || (region == null
                && !allCurrencies)) {
            return stringFormat;
        }

        final String currencyCode = Region.getCurrencyCode(region);

        // All four codes are replaced when allCurrencies is requested or the region has no code.
        // replace treats "$" and "\" in the resource strings as literal characters.
        if (allCurrencies || TextUtils.isEmpty(currencyCode)) {
            return stringFormat
                .replace("AUD", Controller.getInstance().getString(R.string.AUD))
                .replace("CAD", Controller.getInstance().getString(R.string.CAD))
                .replace("GBP", Controller.getInstance().getString(R.string.GBP))
                .replace("USD", Controller.getInstance().getString(R.string.USD));
        }

        // currencyCode is non-empty here because the empty case returned above, so only the
        // region's own code is replaced; for example, a CAD region turns "CAD 7 / USD 5" into its
        // localized CAD symbol with "USD 5" left as it is.
        switch (currencyCode) {
            case "AUD":
                return stringFormat.replace("AUD", Controller
                    .getInstance().getString(R.string.AUD));
            case "CAD":
                return stringFormat.replace("CAD", Controller
                    .getInstance().getString(R.string.CAD));
            case "GBP":
                return stringFormat.replace("GBP", Controller
                    .getInstance().getString(R.string.GBP));
            case "USD":
                return stringFormat.replace("USD", Controller
                    .getInstance().getString(R.string.USD));
            // Codes other than the four known ones leave the string untouched.
            default:
                return stringFormat;
        }
    }
}
