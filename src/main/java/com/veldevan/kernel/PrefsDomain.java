/*
 * Wraps one named SharedPreferences file with typed getters and setters that fall back to defaults
 * (false, 0, null or an empty list) while no application is available. String and date values can
 * be marked secure. When a key store domain exists, those values go through it, and a boolean flag
 * stored under "::secure_installations::" plus the key records which keys hold a value, so secure
 * reads check that flag before asking the key store. When the key store is disabled, the secure
 * argument has no effect and every value goes into the plain preferences. Writes use apply, which
 * updates the in-memory preferences at once and writes to disk in the background.
 */
package com.veldevan.kernel;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Date;

public class PrefsDomain {
    /**
     * Cached after the first lookup that finds an application; it stays null until then, so each
     * call retries the lookup.
     */
    @Nullable
    private SharedPreferences sharedPreferences;
    private String prefsName;
    private KeyStoreDomain keyStoreDomain;

    public PrefsDomain(@NonNull String name) {
        prefsName = name;
        // The key store is set up only when the debug service has not disabled it; otherwise
        // keyStoreDomain stays null and secure values are kept in the prefs.
        if (!KernelSingletons.getDebugService().isKeyStoreDisabled())
            keyStoreDomain = new KeyStoreDomain(name);
    }

    // Returns the preferences, or null if there is no application yet.
    @Nullable
    private SharedPreferences getPreferences() {
        if (null != sharedPreferences)
            return sharedPreferences;
        Application application = KernelSingletons.getApplication();
        // Storing null here does no harm, because the check above sends the next call back through
        // the application lookup.
        sharedPreferences = null == application ? null : application.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return sharedPreferences;
    }

    private boolean isSecureInstalled(@NonNull String key) {
        // A flag in the prefs marks the keys whose values are kept in the key store.
        SharedPreferences sp = getPreferences();
        return null == sp ? false : sp.getBoolean("::secure_installations::" + key, false);
    }

    private void setSecureInstalled(boolean secure, @NonNull String key) {
        SharedPreferences sp = getPreferences();
        if (null == sp)
            return;
        SharedPreferences.Editor edit = sp.edit();
        // Clearing removes the flag entry instead of storing false, so an unset secure key leaves
        // nothing behind, and the reader's false default covers the missing entry.
        if (secure) edit.putBoolean("::secure_installations::" + key, true);
        else edit.remove("::secure_installations::" + key);
        edit.apply();
    }

    public boolean getBoolean(@NonNull String key) {
        SharedPreferences sp = getPreferences();
        return null == sp ? false : sp.getBoolean(key, false);
    }

    @Nullable
    public Date getDate(@NonNull String key,
                        boolean secure) {
        if (secure && null != keyStoreDomain) {
            // The flag guards the key store read, so a key that was never put securely, or was
            // last put as null, returns null without calling the key store.
            return !isSecureInstalled(key) ? null : keyStoreDomain.getDate(key);
        }
        SharedPreferences sp = getPreferences();
        if (null == sp)
            return null;
        // Zero and negative stored times both read as absent, matching the 0L default for a
        // missing key, so a date at or before the epoch comes back as null.
        long ms = sp.getLong(key, 0L);
        return ms > 0 ? new Date(ms) : null;
    }

    /**
     * Scans every key in the file, including the secure-installation flags, so a prefix such as
     * "::secure_installations::" returns those flag keys as well.
     */
    public ArrayList<String> getKeysWithPrefix(String prefix) {
        ArrayList<String> result = new ArrayList<>();
        SharedPreferences sp = getPreferences();
        if (null == sp)
            return result;
        for (String key : sp.getAll().keySet()) {
            if (key.startsWith(prefix))
                result.add(key);
        }
        return result;
    }

    public int getInt(@NonNull String key) {
        SharedPreferences sp = getPreferences();
        return null == sp ? 0 : sp.getInt(key, 0);
    }

    public void remove(@NonNull String key) {
        SharedPreferences sp = getPreferences();
        if (null == sp)
            return;
        SharedPreferences.Editor edit = sp.edit();
        edit.remove(key);
        edit.apply();
    }

    public void clear() {
        SharedPreferences sp = getPreferences();
        if (null == sp)
            return;
        SharedPreferences.Editor edit = sp.edit();
        // Clearing also drops the secure-installation flags, so secure reads return null
        // afterwards whatever the key store still holds.
        edit.clear();
        edit.apply();
    }

    public void putInt(int value, @NonNull String key) {
        SharedPreferences sp = getPreferences();
        if (null == sp)
            return;
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(key, value);
        edit.apply();
    }

    public void putString(@Nullable String nextVal,
                          @NonNull String key,
                          boolean secure) {
        if (secure && null != keyStoreDomain) {
            // Null is passed to the key store as well; the flag is then set for a value and
            // removed for null, so later secure reads see the key as empty.
            keyStoreDomain.put(nextVal, key);
            setSecureInstalled(nextVal != null, key);
        }
        else {
            SharedPreferences sp = getPreferences();
            if (null == sp)
                return;

            SharedPreferences.Editor edit = sp.edit();
            if (null == nextVal)
                edit.remove(key);
            else
                edit.putString(key, nextVal);
            edit.apply();
        }
    }

    public void putDate(@Nullable Date date,
                        @NonNull String key,
                        boolean secure) {
        if (secure && null != keyStoreDomain) {
            // A secure date is stored as its millisecond count in text form, for example a Date of
            // 1000 ms becomes "1000", while the plain branch stores the same count as a long.
            keyStoreDomain.put(null == date ? null : String.valueOf(date.getTime()), key);
            setSecureInstalled(date != null, key);
        }
        else {
            SharedPreferences sp = getPreferences();
            if (null == sp)
                return;
            SharedPreferences.Editor edit = sp.edit();
            if (null == date)
                edit.remove(key);
            else
                edit.putLong(key, date.getTime());
            edit.apply();
        }
    }

    public void putBoolean(boolean value, @NonNull String key) {
        SharedPreferences sp = getPreferences();
        if (null == sp)
            return;
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(key, value);
        edit.apply();
    }

    // Change any empty strings to null.
    public void putNullableString(@Nullable String value,
                                  @NonNull String key,
                                  boolean secure) {
        if ("".equals(value))
            value = null;
        if (secure && null != keyStoreDomain) {
            keyStoreDomain.put(value, key);
            // Since an empty string was turned into null above, it clears the flag exactly as null
            // does.
            setSecureInstalled(null != value, key);
        } else {
            SharedPreferences sp = getPreferences();
            if (null == sp)
                return;
            SharedPreferences.Editor edit = sp.edit();
            if (null == value)
                edit.remove(key);
            else
                edit.putString(key, value);
            edit.apply();
        }
    }

    @Nullable
    public String getString(@NonNull String key) {
        // Reads only the plain preferences, so a value written with secure set to true while the
        // key store is active is not found here.
        return getStringMaybeSecure(key, false);
    }

    @Nullable
    public String getStringMaybeSecure(@NonNull String key,
                                       boolean secure) {
        if (secure && null != keyStoreDomain) {
            if (!isSecureInstalled(key))
                return null;
            return keyStoreDomain.get(key);

        } else {
            SharedPreferences sp = getPreferences();
            return null == sp ? null : sp.getString(key, null);
        }
    }
}
