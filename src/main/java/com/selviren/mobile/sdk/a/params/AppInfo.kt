/*
 * Reports details about the host app and the device as strings. The app-level getters read the
 * SDK's shared application reference on each call and return null if none has been set. The
 * manufacturer, OS version and timestamp come straight from Build and the system clock.
 */
package com.selviren.mobile.sdk.a.params

import android.os.Build
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class AppInfo {

    companion object {
        /**
         * @return app's version name from PackageManager
         */
        fun getVersionName(): String? {
            val context = KlarnaMobileSDKCommon.application?.applicationContext
            context ?: return null

            // Flags 0 request only the basic package data, which is enough to read versionName.
            val versionName = (context.packageManager ?: return null)
                .getPackageInfo(context.packageName, 0)
                ?.versionName
            return versionName ?: return null
        }

        /**
         * @return app's version code from PackageManager
         */
        fun getVersionCode(): String? {
            val context = KlarnaMobileSDKCommon.application?.applicationContext ?: return null
            val packageManager = context.packageManager

            // From API 28 on, longVersionCode is read because versionCode is deprecated there; it
            // packs the major code into the upper bits, so versionCode 42 with no major code
            // yields "42".
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = packageManager?.getPackageInfo(context.packageName, 0) ?: return null
                info?.longVersionCode?.toString()
            } else {
                val info = packageManager?.getPackageInfo(context.packageName, 0) ?: return null
                info?.versionCode?.toString()
            }
        }

        /**
         * @return app's package name from PackageManager
         */
        fun getPackageName(): String? {
            val context = KlarnaMobileSDKCommon.application?.applicationContext ?: return null
            return context.packageName ?: return null
        }

        /**
         * @return ApplicationInfo's label/name from PackageManager
         */
        fun getAppLabel(): String? {
            val context = KlarnaMobileSDKCommon.application?.applicationContext ?: return null
            val applicationInfo = context.applicationInfo

            // A labelRes of 0 means the label was given as a literal and is held in
            // nonLocalizedLabel; otherwise the string resource is resolved for the current
            // configuration.
            val label = if (applicationInfo.labelRes == 0) {
                applicationInfo.nonLocalizedLabel?.toString()
            } else {
                context.getString(applicationInfo.labelRes)
            }

            // If neither source yields a label, PackageManager builds one, falling back to the
            // package name when the app declares no label.
            return label ?: context.packageManager.getApplicationLabel(applicationInfo)?.toString()
        }

        /**
         * The manufacturer of the product/hardware.
         *
         * @return The manufacturer.
         */
        fun getManufacturer(): String = Build.MANUFACTURER

        /**
         * The user-visible version string.
         *
         * @return The user-visible version string.
         */
        fun getOsVersion(): String = Build.VERSION.RELEASE

        /**
         * Method that returns a timestamp in seconds. Uses locale ENGLISH.
         */
        fun getTimestamp(): String {
            val dateFormat = DecimalFormat(
                "0.000000",
                DecimalFormatSymbols(Locale.ENGLISH)
            )
            // Locale.ENGLISH fixes the decimal separator to a point, so 1234567 ms formats as
            // "1234.567000" on any device locale.
            return dateFormat.format(System.currentTimeMillis().div(1000.0))
        }
    }
}
