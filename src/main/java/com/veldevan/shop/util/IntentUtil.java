package com.veldevan.shop.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.Logger;
import com.veldevan.shop.Controller;

/**
 * Utility class for intents
 */

public class IntentUtil {

    /**
     * Opens the passed link in a browser.
     * Parameters:
     *     context - Context that will be used to start the browser
     *     link - Link to be opened
     * Returns:
     *     True if link can be opened; False otherwise
     */

    public static boolean openInBrowser(@Nullable Context context, @Nullable String link) {
        // A null context or link is logged and reported as false.
        if (context == null || link == null) {
            String message = "Could not open browser due to null context or url";
            Logger.e("IntentUtil", message + ": " + link);
            return false;
        }

        // Find the default browser
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        // Resolves the handler for a bare http URL, so the link opens in that browser and not in
        // another app that claims the link.
        ResolveInfo resolveInfo = Controller.getInstance().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        String packageName = null;
        ActivityInfo activityInfo = null;

        if (resolveInfo != null) {
            activityInfo = resolveInfo.activityInfo;
        }
        if (activityInfo != null) {
            packageName = activityInfo.packageName;
        }
        // With no default handler resolved, nothing is started.
        if (packageName == null) {
            Logger.e("IntentUtil", "Could not find browser activity to start: " + link);
            return false;
        }
        // With several browsers and none set as default, the resolved activity is the system chooser,
        // so the package is pinned only when it belongs to one of the browsers.
        boolean isBrowser = false;
        for (ResolveInfo info : Controller.getInstance().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            if (info.activityInfo != null && packageName.equals(info.activityInfo.packageName)) {
                isBrowser = true;
            }
        }

        // Open link with specified default browser
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // Pinning the package means a link that browser cannot handle throws
            // ActivityNotFoundException, which is caught below and reported as false.
            if (isBrowser) {
                browserIntent.setPackage(packageName);
            }
            context.startActivity(browserIntent);
        } catch (Exception e) {
            Logger.e("IntentUtil", "Could not open browser with url: " + link, e);
            return false;
        }
        return true;
    }

    /**
     * Opens a text message to the phone with the message; either may be missing. False when no
     * messaging app can take it.
     */
    public static boolean sendSms(@NonNull Context context, @Nullable String message, @Nullable String phone) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (phone != null ? phone : "")));
        if (message != null) {
            intent.putExtra("sms_body", message);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.e("IntentUtil", "Could not start a text message to " + phone, e);
            return false;
        }
        return true;
    }
}
