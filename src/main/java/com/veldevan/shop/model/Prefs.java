/*
 * Stores app settings as key/value pairs in a master PrefsDomain, plus an optional scoped domain
 * for per-key config flags, behind a lazily created singleton. Most members are thin getters and
 * setters over fixed key strings: nullable strings go through putNullableString, and the database
 * key uses the secure flag. The debug location setters call LocationService.resetOffsets after
 * each write. applyDebugSettings wipes the master domain, optionally carrying debug values and
 * config overrides across the wipe. shouldRollOut keeps a sticky per-feature percentage rollout
 * decision in the same domain.
 */
package com.veldevan.shop.model;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.gateway.TextUtils2;

import com.veldevan.kernel.PrefsDomain;
import com.veldevan.shop.service.DebugService;
import com.veldevan.shop.service.LocationService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public final class Prefs {
    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile Prefs instance;
    /**
     * The domain name is "::master", then whatever DebugService returns for the "_" separator,
     * then "::", so a different suffix addresses a separate master store.
     */
    private PrefsDomain masterDomain = new PrefsDomain(TextUtils2.newBuilderWithString("::master").append(DebugService.INSTANCE.getDomainSuffix("_")).append("::").toString());
    /**
     * Null until setScopedDomain receives a key; while null, scoped writes are dropped and scoped
     * reads report false.
     */
    private PrefsDomain scopedDomain;

    @NonNull
    public static Prefs getInstance() {
        // The first check avoids locking once the instance exists; the second, inside the lock,
        // stops two threads that both saw null from building two instances.
        if (instance == null) {
            synchronized (Prefs.class) {
                if (instance == null) {
                    instance = new Prefs();
                }
            }
        }
        return instance;
    }

    @NonNull
    private String configOverrideKey() {
        // The rooted-device warning flag lives under the same "config_override_" prefix as real
        // overrides, so applyDebugSettings must skip this exact key when it carries overrides
        // across a reset.
        return TextUtils2.newBuilderWithString("config_override_").append(Config.Key.HAS_SHOWN_ROOTED_DEVICE_WARNING.getKeyString()).toString();
    }

    public boolean isDebugModeEnabled() {
        return this.masterDomain.getBoolean("is_debug_mode_enabled");
    }

    public boolean isGooglePayDefaultPaymentMethod() {
        return this.masterDomain.getBoolean("google_pay_default_payment_method");
    }

    @Nullable
    public byte[] getLocalDatabaseEncryptionKey(@NonNull String name) {
        // The setter encodes with the same flag. A missing key gives
        // null, not an empty array.
        String encoded = this.masterDomain.getStringMaybeSecure("local_database_encryption_key_" + name, true);
        return encoded != null ? Base64.decode(encoded, Base64.DEFAULT) : null;
    }

    @Nullable
    public String getConfigOverride(@NonNull String key) {
        // The same "config_override_" prefix is added here as in the setter, so
        // getConfigOverride("x") reads what setConfigOverride("x", ...) wrote.
        return this.masterDomain.getString("config_override_" + key);
    }

    public void setConfigOverride(@NonNull String key, @Nullable String value) {
        this.masterDomain.putString(value, "config_override_" + key, false);
    }

    @NonNull
    public void removeConfigOverride(@NonNull String key) {
        this.masterDomain.remove("config_override_" + key);
    }

    public void setScopedDomain(@Nullable String key) {
        if (key != null) {
            // Scoped names use three colons on each side, e.g. key "abc" gives ":::abc" plus the
            // suffix plus ":::". The third character is a colon, where the master name has "m", so
            // the two can never be equal.
            this.scopedDomain = new PrefsDomain(TextUtils2.newBuilderTwoStrings(":::", key).append(DebugService.INSTANCE.getDomainSuffix("_")).append(":::").toString());
        } else {
            this.scopedDomain = null;
        }
    }

    // Clears the master domain; when the flag is set, debug settings and config overrides survive the reset.
    public void applyDebugSettings(boolean isDebuggableVariant) {
        if (isDebuggableVariant) {
            // Every preserved value is read before clear() below, because afterwards every key,
            // including device_id, is gone.
            boolean isDebugModeEnabled = isDebugModeEnabled();
            Date debugDateTime = getDebugDateTime();
            String debugLatitude = getDebugLatitude();
            String debugLongitude = getDebugLongitude();
            String debugSelectedConfigurationKey = this.masterDomain.getStringMaybeSecure("debug_selected_configuration_key", false);
            HashMap hashMap = new HashMap();
            for (String keyForPrefix : this.masterDomain.getKeysWithPrefix("config_override_")) {
                // Excluding the rooted-warning key means the wipe resets that flag, while every
                // other override is written back.
                if (!keyForPrefix.equals(configOverrideKey())) {
                    hashMap.put(keyForPrefix, this.masterDomain.getStringMaybeSecure(keyForPrefix, false));
                }
            }
            // Anything not snapshotted above is dropped here, such as the TLS flag, rollout
            // decisions and selections, so getDeviceId will mint a fresh id afterwards.
            this.masterDomain.clear();
            setDebugModeEnabled(isDebugModeEnabled);
            setDebugDateTime(debugDateTime);
            // Written directly rather than through the setters, but each coordinate write is still
            // followed by resetOffsets, as in setDebugLatitude and setDebugLongitude.
            this.masterDomain.putNullableString(debugLatitude, "debug_location_latitude", false);
            LocationService.getInstance().resetOffsets();
            this.masterDomain.putNullableString(debugLongitude, "debug_location_longitude", false);
            LocationService.getInstance().resetOffsets();
            this.masterDomain.putNullableString(debugSelectedConfigurationKey, "debug_selected_configuration_key", false);
            // Each override is restored as a plain string under its full stored key, so the prefix
            // is not added a second time.
            for (Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
                this.masterDomain.putString((String) entry.getValue(), (String) entry.getKey(), false);
            }
            return;
        }
        // Non-debuggable path: a full wipe with nothing carried over.
        this.masterDomain.clear();
    }

    public void setConfigEnabled(boolean enabled, @NonNull String key) {
        // Without a scoped domain the flag is simply not stored.
        if (this.scopedDomain != null) {
            this.scopedDomain.putBoolean(enabled, "config_enabled_" + key);
        }
    }

    public void setDebugAllowInvalidTls(boolean enabled) {
        this.masterDomain.putBoolean(enabled, "debug_allow_invalid_tls");
    }

    public void setDebugDateTime(@Nullable Date date) {
        this.masterDomain.putDate(date, "debug_date_time", false);
    }

    public void setDebugLatitude(@Nullable String value) {
        this.masterDomain.putNullableString(value, "debug_location_latitude", false);
        LocationService.getInstance().resetOffsets();
    }

    public void setDebugLongitude(@Nullable String value) {
        this.masterDomain.putNullableString(value, "debug_location_longitude", false);
        LocationService.getInstance().resetOffsets();
    }

    public void setDebugModeEnabled(boolean enabled) {
        this.masterDomain.putBoolean(enabled, "is_debug_mode_enabled");
    }

    public void setDebugOverrideDatabaseServiceConfig(boolean enabled) {
        this.masterDomain.putBoolean(enabled, "debug_override_database_service_config");
    }

    public void setDebugSelectedConfigurationKey(@Nullable String value) {
        this.masterDomain.putNullableString(value, "debug_selected_configuration_key", false);
    }

    public void setDebugShopHomeTabExperience(@Nullable String value) {
        this.masterDomain.putNullableString(value, "debug_shop_home_tab_experience", false);
    }

    public void setDebugShopHomeTileExperience(@Nullable String value) {
        this.masterDomain.putNullableString(value, "debug_shop_home_tile_experience", false);
    }

    public void setFilteredProductAssortmentUid(@Nullable String uuid) {
        this.masterDomain.putNullableString(uuid, "filtered_product_assortment_uid", false);
    }

    public void setGooglePayDefaultPaymentMethod(boolean enabled) {
        this.masterDomain.putBoolean(enabled, "google_pay_default_payment_method");
    }

    public void setGuestSelectedStoreUid(@Nullable String storeUid) {
        this.masterDomain.putNullableString(storeUid, "guest_selected_store_uid", false);
    }

    public void setRootedDeviceWarningShown(boolean hasShown) {
        // Stored as the string "true" or "false" under the config-override key rather than as a
        // boolean.
        this.masterDomain.putString(String.valueOf(hasShown), configOverrideKey(), false);
    }

    public void setCheckoutEvent(boolean isCheckoutEvent) {
        this.masterDomain.putBoolean(isCheckoutEvent, "checkout_event");
    }

    public void setLastSelectedShopHomeTab(@Nullable String shopHomeTabTypeName) {
        this.masterDomain.putNullableString(shopHomeTabTypeName, "last_selected_shop_home_tab", false);
    }

    public void setLocalDatabaseEncryptionKey(@Nullable byte[] key, @NonNull String validationUuid) {
        PrefsDomain prefsDomain = this.masterDomain;
        String concatTwoStrings = TextUtils2.concatTwoStrings("local_database_encryption_key_", validationUuid);
        if (prefsDomain == null) {
            throw null;
        }
        // Base64.DEFAULT may insert line breaks, and getLocalDatabaseEncryptionKey decodes with
        // the same flag, which accepts them. A null key passes null on to putString with the
        // secure flag set.
        prefsDomain.putString(key != null ? Base64.encodeToString(key, Base64.DEFAULT) : null, concatTwoStrings, true);
    }

    public void setPreviousConfigurationKey(@Nullable String key) {
        this.masterDomain.putNullableString(key, "previous_configuration_key", false);
    }

    public void setPublishedRevision(int revision, @NonNull StaticDBInfo staticDBInfo) {
        // Each static database gets its own revision, keyed by its name; for example, the name
        // "catalog" gives the key "published_revision_catalog".
        this.masterDomain.putInt(revision, TextUtils2.newBuilderWithString("published_revision_").append(staticDBInfo.getName()).toString());
    }

    public void setShipInstead(boolean shipInstead) {
        this.masterDomain.putBoolean(shipInstead, "ship_instead");
    }

    public void setStoreInventoryMode(@NonNull StoreInventoryMode value) {
        this.masterDomain.putNullableString(value.getValue(), "store_inventory_mode", false);
    }

    public void setSelectedCardAddress(@Nullable String selectedAddressUid) {
        this.masterDomain.putNullableString(selectedAddressUid, "selected_card_address", false);
    }

    /**
     * Decides once per feature whether it is on, and remembers the result. A stored percentage at
     * or above upperThreshold returns the stored boolean without rolling, so lowering the
     * threshold never changes an earlier result. Otherwise a new roll happens when nothing was
     * stored (percentage 0) or the stored result was false, and a stored true is kept as the
     * threshold grows. The new threshold is saved on every path below.
     */
    public boolean shouldRollOut(@NonNull String featureName, int upperThreshold) {
        int storedPercentage = this.masterDomain.getInt("percentage_rollout_" + featureName);
        if (storedPercentage >= upperThreshold) {
            return this.masterDomain.getBoolean(featureName);
        }

        boolean result;
        if (storedPercentage == 0 || storedPercentage >= upperThreshold || !this.masterDomain.getBoolean(featureName)) {
            // Roll 0-99, or use the debug override percentage in debug mode
            int diceRoll;
            if (DebugService.INSTANCE.isEnabled()) {
                // In debug mode the "roll" is read from "debug_rollout_percentage", so the outcome
                // can be chosen instead of left to chance.
                diceRoll = getInstance().masterDomain.getInt("debug_rollout_percentage");
            } else {
                diceRoll = new Random().nextInt(100);
            }
            // Example with threshold 20: a roll of 15 gives true and a roll of 40 gives false,
            // while threshold 0 always gives false. On the next call with threshold 20, the stored
            // 20 short-circuits at the top and the saved result comes back.
            result = diceRoll <= upperThreshold && upperThreshold > 0;
            this.masterDomain.putBoolean(result, featureName);
            this.masterDomain.putInt(upperThreshold, "percentage_rollout_" + featureName);
        } else {
            // Reached only when a smaller earlier threshold already produced true. For example,
            // stored 10 with true, now threshold 30: the result stays true with no new roll.
            result = true;
            this.masterDomain.putInt(upperThreshold, "percentage_rollout_" + featureName);
        }
        return result;
    }

    public void setSelectedProductDisplay(@Nullable String display) {
        this.masterDomain.putNullableString(display, "selected_product_display", false);
    }

    public boolean isDebugAllowInvalidTls() {
        return this.masterDomain.getBoolean("debug_allow_invalid_tls");
    }

    public void setSelectedFilterSort(@Nullable String value) {
        this.masterDomain.putNullableString(value, "selected_filter_sort", false);
    }

    @Nullable
    public Date getDebugDateTime() {
        return this.masterDomain.getDate("debug_date_time", false);
    }

    public void setSelectedRegionUid(@Nullable String value) {
        this.masterDomain.putNullableString(value, "selected_region_uid", false);
    }

    @Nullable
    public String getDebugLatitude() {
        return this.masterDomain.getStringMaybeSecure("debug_location_latitude", false);
    }

    public boolean isShipInstead() {
        return this.masterDomain.getBoolean("ship_instead");
    }

    @NonNull
    public StoreInventoryMode getStoreInventoryMode() {
        StoreInventoryMode retVal = StoreInventoryMode.AllItems;
        // Falls back to AllItems whenever fromValue returns null.
        StoreInventoryMode mode = StoreInventoryMode.Companion.fromValue(this.masterDomain.getStringMaybeSecure("store_inventory_mode", false));
        return mode != null ? mode : retVal;
    }

    @Nullable
    public String getDebugLongitude() {
        return this.masterDomain.getStringMaybeSecure("debug_location_longitude", false);
    }

    public boolean isDebugOverrideDatabaseServiceConfig() {
        return this.masterDomain.getBoolean("debug_override_database_service_config");
    }

    @Nullable
    public String getDebugSelectedConfigurationKey() {
        return this.masterDomain.getStringMaybeSecure("debug_selected_configuration_key", false);
    }

    @Nullable
    public String getDebugShopHomeTabExperience() {
        return this.masterDomain.getStringMaybeSecure("debug_shop_home_tab_experience", false);
    }

    @Nullable
    public String getDebugShopHomeTileExperience() {
        return this.masterDomain.getStringMaybeSecure("debug_shop_home_tile_experience", false);
    }

    @Nullable
    public String getDeviceId() {
        // Generated on the first read and saved, so the same id comes back until the master domain
        // is cleared, which applyDebugSettings does on both of its paths.
        String deviceId = this.masterDomain.getStringMaybeSecure("device_id", false);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            this.masterDomain.putNullableString(deviceId, "device_id", false);
        }
        return deviceId;
    }

    @Nullable
    public String getFilteredProductAssortmentUid() {
        return this.masterDomain.getStringMaybeSecure("filtered_product_assortment_uid", false);
    }

    @Nullable
    public String getGuestSelectedStoreUid() {
        return this.masterDomain.getStringMaybeSecure("guest_selected_store_uid", false);
    }

    @Nullable
    public String getLastSelectedShopHomeTab() {
        return this.masterDomain.getStringMaybeSecure("last_selected_shop_home_tab", false);
    }

    @Nullable
    public String getPreviousConfigurationKey() {
        return this.masterDomain.getStringMaybeSecure("previous_configuration_key", false);
    }

    public int getPublishedRevision(@NonNull StaticDBInfo staticDBInfo) {
        // Reads the same "published_revision_" plus name key that setPublishedRevision writes.
        return this.masterDomain.getInt(TextUtils2.newBuilderWithString("published_revision_").append(staticDBInfo.getName()).toString());
    }

    public boolean isScopedConfigEnabled(@NonNull String key) {
        // False whenever no scoped domain is set, whatever an earlier scope stored.
        return this.scopedDomain != null && this.scopedDomain.getBoolean("config_enabled_" + key);
    }

    @Nullable
    public String getSelectedCardAddress() {
        return this.masterDomain.getStringMaybeSecure("selected_card_address", false);
    }

    @Nullable
    public String getSelectedProductDisplay() {
        return this.masterDomain.getStringMaybeSecure("selected_product_display", false);
    }

    @Nullable
    public String getSelectedFilterSort() {
        return this.masterDomain.getStringMaybeSecure("selected_filter_sort", false);
    }

    @Nullable
    public String getSelectedRegionUid() {
        return this.masterDomain.getStringMaybeSecure("selected_region_uid", false);
    }

    @Nullable
    public String getSelectedStoreUid() {
        return this.masterDomain.getStringMaybeSecure("selected_store_uid", false);
    }
}
