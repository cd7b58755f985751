/*
 * Starts an external map app for a location, either for navigation or for a map view at a given
 * zoom. openNavigation first tries the navigation scheme and, if no activity handles it, falls
 * back to a geo query. Both methods catch only ActivityNotFoundException, and when no app handles
 * the intent they show an error alert on the given context.
 */
package com.veldevan.shop.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import androidx.annotation.NonNull;

import app.gateway.TextUtils2;

import com.veldevan.shop.AlertController;
import com.veldevan.shop.R;

public class MapUtil {

    public static void openNavigation(@NonNull Location location, @NonNull Context context) {
        // Builds a navigation link of the form latitude,longitude after the q= prefix.
        String geouri = TextUtils2.newBuilderWithString("google.navigation:q=")
                .append(location.getLatitude())
                .append(",").append(location.getLongitude())
                .toString();

        Uri gmmIntentUri = Uri.parse(geouri);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        try {
            context.startActivity(mapIntent);
            // Returning here keeps the geo fallback from opening a second app.
            return;
        } catch (ActivityNotFoundException e) {
            // Try again using a generic geo link
        }

        // In the geo scheme, the 0,0 position together with q= makes the map show the queried
        // coordinates.
        geouri = TextUtils2.newBuilderWithString("geo:0,0?q=")
                .append(location.getLatitude())
                .append(",").append(location.getLongitude())
                .toString();
        gmmIntentUri = Uri.parse(geouri);
        mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        try {
            context.startActivity(mapIntent);
        } catch (ActivityNotFoundException e) {
                // The alert is shown on the caller's context, using the localized error strings.
                AlertController
                    .getInstance()
                    .showAlert(context,
                            context.getString(R.string.error),
                            context.getString(R.string.error_opening_map_app));
        }
    }

    public static void openMapAt(@NonNull Location location, @NonNull Context context, int zoomLevel) {
        // For example, a zoomLevel of 15 yields geo:latitude,longitude?z=15.
        String geouri = TextUtils2.newBuilderWithString("geo:")
            .append(location.getLatitude())
            .append(",").append(location.getLongitude())
            .append("?z=").append(zoomLevel)
            .toString();

        Uri gmmIntentUri = Uri.parse(geouri);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        try {
            context.startActivity(mapIntent);
        } catch (ActivityNotFoundException e) {
            AlertController.getInstance().showAlert(context,
                    context.getString(R.string.error),
                    context.getString(R.string.error_opening_map_app));
        }
    }
}
