/*
 * Reads the installed package's version, turns it into a dotted numeric string, and applies the
 * selected region's locale to a context. getAppVersion and getVersion both go through
 * getVersionName, so all three share one format. getVersion parses that string only on its first
 * call and keeps the result in a static field.
 */
package com.veldevan.shop.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.annotation.NonNull;

import app.gateway.TextUtils2;

import com.veldevan.kernel.Logger;
import com.veldevan.kernel.Version;
import com.veldevan.shop.Controller;
import com.veldevan.shop.model.Region;
import com.veldevan.shop.service.DebugService;

import java.util.Locale;

public class ApplicationUtil {

    private static Version version;

    @NonNull
    public static String getVersionName() {
        // Stays empty when the package lookup or the parsing throws, so callers get "" and never
        // null.
        String applicationVersion = "";
        Context context = Controller.getInstance().getApplicationContext();
        DebugService debugService = DebugService.INSTANCE;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            String versionName = info.versionName;
            String[] versionNameArray = versionName.split("\\.");
            StringBuilder numericVersionName = new StringBuilder();
            for (String v : versionNameArray) {
                try {
                 int v2 = Integer.valueOf(v);
                 numericVersionName.append(v2).append(".");
                } catch (NumberFormatException nfe) {
                    //ignore
                }
            }

            // The trailing dot left by the loop separates the numeric segments from versionCode.
            applicationVersion = numericVersionName.toString() + info.versionCode;
        } catch (Exception e) {
            Logger.e("ll.ApplicationUtil", Logger.currentMethodName(), e);
        }

        return applicationVersion;
    }

    /**
     * The version as the static databases' app_version_android columns compare it, e.g. "3.2.25.596".
     */
    @NonNull
    public static String getAppVersion() {
        return getVersionName();
    }

    public static Version getVersion() {
        // The first result is cached for the life of the process, including one parsed from an
        // empty string after a failed lookup.
        if (version == null) {
            version = Version.parse(getVersionName());
        }
        return version;
    }



    public static void applyLocale(@NonNull Context context) {
        // When no region is selected, neither the default locale nor the resources are changed.
        Region region = TextUtils2.getSelectedRegion(null);
        if (region != null) {
            Locale locale = new Locale(region.getLanguageCode(), region.getCountryCode());
            Locale.setDefault(locale);
            Resources res = context.getResources();
            // The current configuration is copied so the locale is set on a new object, which
            // updateConfiguration then applies.
            Configuration config = new Configuration(res.getConfiguration());
            config.setLocale(locale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

}
