/*
 * Shares one cookie manager that accepts cookies from every host and installs it as the
 * process-wide default cookie handler, but only if none is set yet. getCookie makes sure of that
 * install, then returns the value of the first stored cookie whose name matches
 * case-insensitively, or null.
 */
package com.veldevan.kernel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;

public class HttpUtil {
    private static final CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    @Nullable
    public static String getCookie(@NonNull String key) {
        ensureCookieManager();

        CookieManager cookieManager2 = (CookieManager) CookieHandler.getDefault();
        for (HttpCookie cookie : cookieManager2.getCookieStore().getCookies())
        {
            if (key.equalsIgnoreCase(cookie.getName()))
                return cookie.getValue();
        }
        return null;
    }

    public static void ensureCookieManager() {
        if (CookieHandler.getDefault() == null)
            CookieHandler.setDefault(cookieManager);
    }
}
