package com.veldevan.kernel;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public class StringUtil {
    /**
     * Indexed by a 4-bit value, so the hex output is upper case.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private static final Set<Character> sentenceEnders = new HashSet<>();
    private static final Set<String> romanNumerals;

    static {
        sentenceEnders.add('.');
        sentenceEnders.add('?');
        sentenceEnders.add('!');

        romanNumerals = new HashSet<>();
        romanNumerals.add("I");
        romanNumerals.add("II");
        romanNumerals.add("III");
        romanNumerals.add("IV");
        romanNumerals.add("V");
        romanNumerals.add("VI");
        romanNumerals.add("VII");
        romanNumerals.add("VIII");
        romanNumerals.add("IX");
        romanNumerals.add("X");
    }

    @Nullable
    public static Boolean toBoolean(@Nullable Object o,
                                    @Nullable Boolean defaultValue) {
        if (null != o) {
            if (o instanceof Boolean)
                return (Boolean) o;
            if (o instanceof Number) {
                // Numbers are truncated to int first, so 0.5 and any negative give false, and 1 or
                // more gives true.
                return 0 < ((Number)o).intValue();
            }

            String s = o.toString();
            try {
                // Numeric strings follow the same rule: "2" is true, "0" and "-1" are false. Only
                // text that does not parse as an int reaches the word checks, and any other text
                // returns defaultValue.
                return 1 <= Integer.parseInt(s);
            } catch (NumberFormatException e) {
                if ("yes".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s))
                    return Boolean.TRUE;
                else if ("no".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s))
                    return Boolean.FALSE;
                else
                    return defaultValue;
            }
        }
        else
            return defaultValue;
    }

    public static boolean containsAny(@NonNull String first,
                                      @NonNull Collection<String> second) {
        // Returns on the first match, and an empty string in the collection matches any first
        // string.
        for (String s : second)
            if (first.contains(s))
                return true;
        return false;
    }

    /** Trimmed, with an empty value as null, so that equal inputs compare equal. */
    @Nullable
    public static String normalize(@Nullable String value) {
        return value == null ? null : emptyToNull(value.trim());
    }

    @Nullable
    public static String emptyToNull(@Nullable String value) {
        return TextUtils.isEmpty(value) ? null : value;
    }

    @Nullable
    public static String toHex(@Nullable byte[] bytes) {
        if (bytes == null)
            return null;
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns the signed byte into 0 to 255; for example, byte -1 becomes 255 and is
            // written as "FF".
            int v = bytes[i] & 0xFF;
            chars[i * 2] = HEX_DIGITS[v >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(chars);
    }

    @NonNull
    public static String stripHtml(@Nullable String s) {
        if (TextUtils.isEmpty(s))
            return null == s ? "" : s;
        // Remove the '["' and '"]' that wrap JSON-encoded lists before parsing the HTML.
        Spanned spanned= Html.fromHtml(s.replace("[\"", "").replace("\"]", ""));
        return null == spanned ? s : spanned.toString();
    }

    public static boolean isNotEmpty(@Nullable CharSequence s) {
        return !TextUtils.isEmpty(s);
    }

    @NonNull
    public static String join(@NonNull Collection<String> collection,
                              @NonNull String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (String t : collection) {
            // A delimiter is added only once the builder holds text, so leading empty strings
            // collapse: "" and "a" joined with "," give "a", not ",a". A null element is appended
            // as "null".
            if (0 < sb.length())
                sb.append(delimiter);
            sb.append(t);
        }
        return sb.toString();
    }

    @NonNull
    public static String joinJsonArray(@NonNull JSONArray collection,
                                       @NonNull String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (int i=0;i < collection.length();i++) {
            // Elements are read through JsonUtil.getStringAt and joined by the same rule as join.
            String t = JsonUtil.getStringAt(collection, i);
            if (0 < sb.length())
                sb.append(delimiter);
            sb.append(t);
        }
        return sb.toString();
    }

    @NonNull
    public static String joinArray(@NonNull String[] values,
                                   @NonNull String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (String t : values) {
            if (0 < sb.length())
                sb.append(delimiter);
            sb.append(t);
        }
        return sb.toString();
    }

    @Nullable
    public static String sha256Hex(@Nullable String s) {
        // If Crypto.digest2 returns null, toHex passes that null on.
        return toHex(Crypto.digest2(s, Crypto.Algorithm.sha256));
    }

    @Nullable
    public static String toSentenceCase(@Nullable String input) {
        if (TextUtils.isEmpty(input)) {
            return input;
        }
        boolean nextTitleCase = false;
        StringBuilder titleCase = new StringBuilder();
        // The first character is always upper-cased. After that, a character is upper-cased only
        // when it is the first non-space after '.', '?' or '!', and all others are lower-cased, so
        // "hi. yo" becomes "Hi. Yo".
        titleCase.append(Character.toUpperCase(input.charAt(0)));

        for (int i = 1; i < input.length(); i++) {
            char c = input.charAt(i);
            if (nextTitleCase) {
                if (c == ' ') {
                    titleCase.append(c);
                } else {
                    nextTitleCase = false;
                    titleCase.append(Character.toUpperCase(c));
                }
            } else {
                titleCase.append(Character.toLowerCase(c));
            }
            // Checked after appending, so the ender itself is copied lower-cased and the flag only
            // affects the characters after it.
            if (sentenceEnders.contains(c)) {
                nextTitleCase = true;
            }
        }
        return titleCase.toString();
    }

    @Nullable
    public static String truncate(@Nullable String text,
                                  int maxLength) {
        if (text == null) {
            return null;
        } else {
            // A negative maxLength makes substring throw, even for empty text.
            return text.length() > maxLength ? text.substring(0, maxLength) : text;
        }
    }

    @Nullable
    public static String capitalize(@Nullable String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        if (s.length() == 1) {
            return s.toUpperCase();
        }
        // The rest is lower-cased, so "hELLO" becomes "Hello".
        return Character.toUpperCase(s.charAt(0)) + s.substring(1, s.length()).toLowerCase();
    }

    @Nullable
    public static String toTitleCase(@Nullable String value) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        StringBuilder titleCase = new StringBuilder();
        // Runs of inner spaces survive as empty words and are rejoined, but split drops trailing
        // empty strings, so trailing spaces are lost; for example, "iv  king " becomes "IV  King".
        String[] words = value.split(" ");
        for (int i = 0; i < words.length; i++) {
            if (i > 0) {
                titleCase.append(" ");
            }
            // Roman numerals and words of at most one character are upper-cased whole.
            boolean isRomanNumeral = words[i].length() > 1 && romanNumerals.contains(words[i].toUpperCase());
            if (isRomanNumeral || words[i].length() < 2) {
                titleCase.append(words[i].toUpperCase());
            } else {
                titleCase.append(words[i].substring(0, 1).toUpperCase());
                titleCase.append(words[i].substring(1).toLowerCase());
            }
        }
        return titleCase.toString();
    }
}
