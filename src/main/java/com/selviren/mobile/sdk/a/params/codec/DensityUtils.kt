/*
 * Converts dp to whole pixels using the system display density, truncating the result; 10 dp at
 * density 2.75 gives 27.
 */
package com.selviren.mobile.sdk.a.params.codec

import android.content.res.Resources

class DensityUtils {
    companion object {
        @JvmStatic
        fun dpToPx(dp: Int): Int {
            val displayMetrics = Resources.getSystem().displayMetrics
            return (dp * displayMetrics.density).toInt()
        }
    }
}
