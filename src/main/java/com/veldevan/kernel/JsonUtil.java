package com.veldevan.kernel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utilities for accessing JSON objects.
 */
public class JsonUtil
{
    /**
     * Gets a boolean from a JSON object.
     *
     * @param json  the JSON object; can be null
     * @param key   a key; can be null
     *
     * @return      null if the json object is null, or it has no such key, or the value can't be
     *              read as a boolean; otherwise, the value
     */
    @Nullable
    public static Boolean getBoolean(
            @Nullable JSONObject json,
            @Nullable String key) {
        // isNull is true for both a missing key and JSON null, so both give null here; any other
        // value goes through StringUtil.toBoolean with null as its fallback.
        return json == null  ||  json.isNull(key) ? null
                : StringUtil.toBoolean(json.opt(key), null);
    }


    /**
     * Gets a boolean from a JSON object. The default value is not used.
     *
     * @param json      the JSON object; can be null
     * @param key       a key; can be null
     * @param defValue  the default value; can be null
     *
     * @return          null if the json object is null or it has no such key; otherwise, the value
     */
    @Nullable
    public static Boolean getBooleanOrDefault(
            @Nullable JSONObject json,
            @Nullable String key,
            @Nullable Boolean defValue) {
        return json == null  ||  json.isNull(key) ? null
                : StringUtil.toBoolean(json.opt(key), null);
    }


    /**
     * Gets a number as a Java object from a JSON object.
     *
     * @param json  the JSON; can be null
     * @param key   a key; can be null
     *
     * @return      null if json == null or its key doesn't exist, otherwise, the value
     */
    @Nullable
    public static Double getDouble(
            @Nullable JSONObject json,
            @Nullable String key)
    {
        // The fallback 0 is reached only when the value is present but not numeric, so a value
        // such as "abc" yields 0.0 rather than null.
        return json == null  ||  key == null  ||  json.isNull(key) ? null
            : json.optDouble(key, 0);
    }


    /**
     * Gets an int as a Java object from a JSON object.
     *
     * @param json  the JSON; can be null
     * @param key   a key; can be null
     *
     * @return      null if json == null or its key doesn't exist, otherwise, the value
     */
    @Nullable
    public static Integer getInteger(
            @Nullable JSONObject json,
            @Nullable String key)
    {
        // A present but non-numeric value yields 0, and a fractional one is truncated, e.g. 2.7
        // gives 2.
        return json == null  ||  json.isNull(key) ? null : json.optInt(key, 0);
    }


    /**
     * Gets a JSON array from a JSON object.
     *
     * @param json  the JSON object; can be null
     * @param key   a key; can be null
     *
     * @return      null if json or key is null, or the value is missing or not an array;
     *              otherwise, the array
     */
    @Nullable
    public static JSONArray getJSONArray(
            @Nullable JSONObject json,
            @Nullable String key)
    {
        // A value that is present but not an array also gives null, through optJSONArray.
        return json == null  ||  key == null  ||  json.isNull(key) ? null : json.optJSONArray(key);
    }


    /**
     * Gets a JSON object at a given index from a JSON array.
     *
     * @param array the array; can be null
     * @param i     an index into the array
     *
     * @return      null if the array was null or too short, or the value was Json null
     *              or not an object; otherwise, the object
     */
    @Nullable
    public static JSONObject getJSONObjectAt(
            @Nullable JSONArray array,
            int i)
    {
        // A negative i passes the length test, but isNull treats an out-of-range index as null, so
        // it also yields null.
        return array == null  ||  array.length() <= i  ||  array.isNull(i) ? null
                : array.optJSONObject(i);
    }


    /**
     * Gets a JSON object from a JSON object.
     *
     * @param json  the JSON object; can be null
     * @param key   a key; can be null
     *
     * @return      null if json or key is null, or the value is missing or not an object;
     *              otherwise, the object
     */
    @Nullable
    public static JSONObject getJSONObject(
            @Nullable JSONObject json,
            @Nullable String key)
    {
        return json == null  ||  key == null  ||  json.isNull(key) ? null : json.optJSONObject(key);
    }


    /**
     * Gets a boolean from a JSON object, or provides a default of false if the value is missing.
     *
     * @param json      the JSON object; can be null
     * @param key       a key; can be null
     *
     * @return          false if the json object is null or the value is missing; otherwise, the value
     */
    public static boolean getBooleanOrFalse(
            @Nullable JSONObject json,
            @Nullable String key)
    {
        // FALSE is used for a missing key, JSON null, and any value StringUtil.toBoolean cannot
        // read.
        Boolean b =  json == null  ||  json.isNull(key) ? Boolean.FALSE
            : StringUtil.toBoolean(json.opt(key), Boolean.FALSE);
        // Unboxing a null Boolean would throw, so null is mapped to false for the primitive
        // return.
        return b == null ? false : b;
    }

    /**
     * Gets an int from a JSON object, providing a default value of 0 if missing.
     *
     * @param json      the JSON object; can be null
     * @param key       a key; can be null
     *
     * @return          the value
     */
    @NonNull
    public static Integer getIntOrZero(
            @Nullable JSONObject json,
            @Nullable String key)
    {
        // A present but non-numeric value also yields 0; fractions are truncated.
        return json == null  ||  json.isNull(key) ? 0 : json.optInt(key, 0);
    }


    /**
     * Gets a string at a given index from a JSON array.
     *
     * @param array the array; can be null
     * @param i     an index into the array
     *
     * @return      null if the array was null or too short, or the value was Json null;
     *              otherwise, the string
     */
    @Nullable
    public static String getStringAt(
            @Nullable JSONArray array,
            int i)
    {
        // optString turns non-string entries into their text, e.g. the number 5 becomes "5".
        return array == null  ||  array.length() <= i  ||  array.isNull(i) ? null
                : array.optString(i);
    }


    /**
     * A will-never-throw JSONObject getter.
     *
     * @param json      the JSONObject; can be null
     * @param key   a key
     *
     * @return      null if the json object or key is null, or if the json object's member associated
     *              with the key is missing, JSON null, or the string 'null' (in any case)
     */
    @Nullable
    public static String getString(
            @Nullable JSONObject json,
            @Nullable String key)
    {
        String s = null;

        if (json != null  &&  key != null  &&  !json.isNull(key)) {
            // optString converts any value to text, so a number or boolean comes back as its
            // string form.
            s = json.optString(key);

            // A stored string "null", in any case, is treated the same as JSON null.
            if ("null".equalsIgnoreCase(s)) {
                s = null;
            }
        }

        return s;
    }


    /**
     * A will-never-throw JSONObject getter.
     *
     * @param json  the JSONObject; can be null
     * @param key   a key; can be null
     * @param defaultValue
     *              the fallback passed to optString; can be null
     *
     * @return      null if the json object is null or the value is missing; otherwise, the value
     */
    @Nullable
    public static String getStringOrDefault(
            @Nullable JSONObject json,
            @Nullable String key,
            @Nullable String defaultValue
    )
    {
        // Unlike getString, a stored string "null" is returned as is.
        return json == null  ||  json.isNull(key) ? null
                : json.optString(key, defaultValue);
    }


    /**
     * A will-never-throw JSONArray to be a string array.
     *
     * @param array the JSONArray; can be null
     * @return      a non-null List; contains nulls for entries that aren't readable
     */
    @NonNull
    public static List<String> toStringList(
            @Nullable JSONArray array)
    {
        // A null array gives an empty list. Otherwise the list keeps one entry per index, so
        // positions match the array.
        int count = array == null ? 0 : array.length();
        List<String> arrayStrings = new ArrayList<>();
        for (int i = 0;  i < count;  ++i) {
            String string = JsonUtil.getStringAt(array, i);
            arrayStrings.add(string);
        }

        return arrayStrings;
    }


    /**
     * Parses a JSONArray from a string.
     *
     * @param jsonString    the string; can be null
     *
     * @return              the array; null if the string was null, empty or erroneous
     */
    @Nullable
    public static JSONArray parseJSONArray(@Nullable String jsonString)
    {
        // A null or empty string returns null without logging; only parse failures are logged.
        if (jsonString != null  &&  jsonString.length() > 0) {
            try {
                return new JSONArray(jsonString);
            }
            catch (Exception e) {
                Logger.e("JsonUtil"
                    , Logger.currentMethodName()
                    , e);
            }
        }
        return null;
    }


    @Nullable
    /**
     * Parses a JSONObject from a string.
     *
     * @param jsonString    the JSONObject-encoded string; can be null
     *
     * @return  the JSONObject; can be null if the string was erroneous
     */
    public static JSONObject parseJSONObject(@Nullable String jsonString)
    {
        // As with parseJSONArray, only parse failures are logged, not null or empty input.
        if (jsonString != null  &&  jsonString.length() > 0)
        {
            try {
                return new JSONObject(jsonString);
            }
            catch (Exception e) {
                Logger.e("JsonUtil"
                    , Logger.currentMethodName()
                    , e);
            }
        }

        return null;
    }


}
