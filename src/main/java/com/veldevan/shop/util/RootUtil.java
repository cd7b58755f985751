/*
 * Decides whether the device looks rooted by running checks in order and stopping at the first
 * hit: the RootBeer library, test-keys in the build tags, the listed su file paths, then asking
 * which for su through three command paths. Each hit is logged. Exceptions inside the file and
 * process checks are swallowed and count as no hit.
 */
package com.veldevan.shop.util;

import android.os.Build;

import androidx.annotation.NonNull;

import com.veldevan.kernel.Logger;
import com.veldevan.shop.Controller;
import com.veldevan.shop.service.DebugService;
import com.scottyab.rootbeer.RootBeer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class RootUtil {

    private static final String[] rootPaths = {
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su"
    };

    /**
     * Runs the given command with the argument su, and any line of output counts as su being
     * found. Failing to start the command returns false, and the process is destroyed in every
     * case.
     */
    private static boolean canExecuteSu(@NonNull String prefix) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{prefix, "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) {
                Logger.d(RootUtil.class.getSimpleName(), "Root detected: command - " + prefix + " su");
                return true;
            }
        } catch (Throwable t) {
        } finally {
            if (process != null) process.destroy();
        }
        return false;
    }

    public static boolean isDeviceRooted() {
        DebugService debugService = DebugService.INSTANCE;

        // Use RootBeer first, then our own method as a fallback
        if (new RootBeer(Controller.getInstance()).isRooted()) {
            Logger.e(RootUtil.class.getSimpleName(), "Root detected through RootBeer");
            return true;
        }

        String buildTags = android.os.Build.TAGS;
        // Builds signed with test keys carry this tag in Build.TAGS.
        if (buildTags != null && buildTags.contains("test-keys")) {
            Logger.d(RootUtil.class.getSimpleName(), "Root detected: buildTags");
            return true;
        }

        // The paths are checked in order, and any Throwable from a single check skips only that
        // path.
        for (String path : rootPaths) {
            try {
                if (new File(path).exists()) {
                    Logger.d(RootUtil.class.getSimpleName(), "Root detected: path - " + path);
                    return true;
                }
            } catch (Throwable t) {
            }
        }

        // Check whether `which` can locate a su binary
        return canExecuteSu("/system/xbin/which") || canExecuteSu("/system/bin/which") || canExecuteSu("which");
    }
}
