package com.veldevan.shop.util

import com.veldevan.kernel.DateUtil

import java.text.SimpleDateFormat
import java.util.Locale

class CMSTileUtilities {

    companion object {
        /**
         * Cached formatter shared by all callers.
         */
        private var formatter: SimpleDateFormat? = null

        /**
         * Returns the instance of the formatter
         * If not present initialize the formatter.
         */
        fun getOrCreateFormatter(): SimpleDateFormat {
            // The formatter is built on the first call and reused after that. Its time zone is
            // fixed to DateUtil.GMT_ZONE, so output does not follow the device time zone.
            return formatter ?: run {
                val newFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mmZZZZ", Locale("en_US_POSIX"))
                newFormatter.timeZone = DateUtil.GMT_ZONE
                formatter = newFormatter
                newFormatter
            }
        }
    }

    class TilePropertyKeys {
        companion object {
        }
    }
}
