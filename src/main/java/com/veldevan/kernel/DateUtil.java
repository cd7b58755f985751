/*
 * Formats and parses dates with shared SimpleDateFormat instances that use the US locale and the
 * UTC zone. Null, empty or unparseable text returns null, and parse failures are logged with the
 * input. SimpleDateFormat is not thread-safe, so calls on the UTC and millisecond formats lock on
 * the DateUtil class, while the plain ISO format locks on its own instance. The display format
 * uses the default locale and is built on first use.
 */
package com.veldevan.kernel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A utility to handle date manipulation.
 */
@SuppressWarnings("WeakerAccess,SimpleDateFormat")
public class DateUtil {

    /**
     * Public GMT zone for callers. The formats below use the "UTC" zone id instead.
     */
    public static final TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT");

    private static final SimpleDateFormat utcFormat;
    private static final SimpleDateFormat isoFormat;
    private static final SimpleDateFormat millisFormat;

    @Nullable
    private static SimpleDateFormat displayFormat = null;

    static {
        // The 'Z' is a literal character, not a zone pattern. Setting the UTC zone is what makes
        // output and parsing happen in UTC.
        utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Same pattern without the trailing 'Z'. Text in this form is still read as UTC because of
        // the zone set here.
        isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Adds three millisecond digits before the literal 'Z'.
        millisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        millisFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /** Return a {@link Date} instance representing the epoch date (as in Unix time). */
    public static Date epoch() {
        // Setting the time to 0 gives the Unix epoch. Each call returns a new mutable Date, so
        // callers may change it without affecting one another.
        Date _date = new Date();
        _date.setTime(0L);
        return _date;
    }

    /**
     * Format a date for utc time ({@code yyyy-MM-dd'T'HH:mm:ss'Z'}).
     */
    @Nullable
    public static String formatUtc(@Nullable Date date) {
        // A null date returns null. Formatting runs under the class lock that parseDate and
        // parseMillisDate also use.
        synchronized (DateUtil.class) {
            if (date == null) {
                return null;
            }

            synchronized (DateUtil.class) {
                return utcFormat.format(date);
            }
        }
    }

    @Nullable
    public static Date parseDate(@Nullable String text) {
        // Empty text returns null without logging. parse(String) reads from the start of the text
        // and can ignore trailing characters.
        if (text == null || text.length() <= 0) {
            return null;
        }

        synchronized (DateUtil.class) {
            try {
                return utcFormat.parse(text);
            } catch (ParseException | NumberFormatException e) {
                Logger.e("DateUtil", Logger.currentMethodName() + ": " + text, e);
                return null;
            }
        }
    }

    /**
     * Convert an ISO date (yyyy-MM-dd'T'HH:mm:ss.SSS'Z') string to a date instance
     */
    @Nullable
    public static Date parseMillisDate(@Nullable String text) {
        if (text == null || text.length() <= 0) {
            return null;
        }

        synchronized (DateUtil.class) {
            try {
                // Only ParseException is caught here. Any other runtime exception propagates to
                // the caller.
                return millisFormat.parse(text);
            } catch (ParseException e) {
                Logger.e("DateUtil", Logger.currentMethodName() + ": " + text, e);
                return null;
            }
        }
    }

    @Nullable
    public static Date parseIsoDate(@Nullable String text) {
        if (text == null || text.length() <= 0) {
            return null;
        }

        // Locks on the isoFormat instance rather than the class, so it does not wait on callers of
        // the UTC and millisecond formats.
        synchronized (isoFormat) {
            try {
                return isoFormat.parse(text);
            } catch (ParseException | NumberFormatException e) {
                Logger.e("DateUtil", Logger.currentMethodName() + ": " + text, e);
                return null;
            }
        }
    }

    @NonNull
    public static String formatDisplay(@Nullable Date date) {
        // The default locale is captured on the first call, so later locale changes do not affect
        // the month names.
        if (displayFormat == null) {
            //noinspection SpellCheckingInspection
            displayFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
        }
        // A null date gives an empty string rather than null. The pattern produces the full month
        // name and a two-digit day.
        return (date == null) ? "" : displayFormat.format(date);
    }
}
