/*
 * Resolves drawable names to resource ids, rewriting a few aliases first, and caps image widths by
 * connection type.
 */
package com.veldevan.shop.util;

import androidx.annotation.Nullable;

import com.veldevan.kernel.Logger;
import com.veldevan.shop.Controller;
import com.veldevan.shop.network.NetworkStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * Helps manage images across devices.
 */

public class ImageUtil {

    /**
     * Both spellings lead to the same icon; names missing from the map are looked up unchanged.
     */
    private static final Map<String, String> featureIconMap = new HashMap<String, String>() {{
        put("feature_adjustable", "icon_adjustable");
        put("feature_adjustible", "icon_adjustable");
        put("icon_soft", "fabric_soft");
    }};

    public static int getDrawableId(@Nullable String name) {
        if (name == null) {
            return 0;
        }
        if (featureIconMap.containsKey(name)) {
            name = featureIconMap.get(name);
        }
        // getIdentifier returns 0 when no drawable has that name, which is the same result as a
        // null name.
        int id = Controller.getInstance().getResources().getIdentifier(name, "drawable",
                Controller.getInstance().getPackageName());
        return id;
    }
    /**
     * For example, 1500 gives 1080 on Wi-Fi and 720 otherwise, and 0 or a negative width gives the
     * cap itself.
     */
    public static int clampViewWidth(int viewWidth) {
        int maxWidth = 720;
        Logger.v("gutters", "viewwidth in utils" + viewWidth);
        if(NetworkStatus.isWifiConnected()) {
            maxWidth = 1080;
        }
        if (viewWidth > 0) {
            return Math.min(maxWidth, viewWidth);
        }
        return maxWidth;
    }
}
