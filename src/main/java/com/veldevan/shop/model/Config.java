/*
 * Resolves every app setting through typed getters that share one lookup chain: a Prefs override
 * first, then the database entry cached in the current model context, then the getter's default.
 * Each getter passes its Key and default to a helper such as bool, integer, list or currency. The
 * helper takes the raw text from value() and parses it, logging and returning the default when the
 * text does not parse. Keys are matched to getter names by reflection, which lets the debug screen
 * list, filter and explain each value. Until setModelContext is called, only overrides and
 * defaults are seen.
 */
package com.veldevan.shop.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.gateway.TextUtils2;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldevan.kernel.Currency;
import com.veldevan.kernel.DateUtil;
import com.veldevan.kernel.Logger;
import com.veldevan.kernel.SqliteDB;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The app's settings: base URLs and keys of its servers, feature flags, limits and server
 * messages. Each value comes from the first of these that holds it:
 * 1. the Prefs override "config_override_" + key string, which the debug screen writes;
 * 2. the static region database, then the app database: table config_zone (config_uid,
 *    zone_uid, value) for the selected region's country as the zone, where the key has zones,
 *    else table config (uid, value);
 * 3. the default written in the getter.
 */
public final class Config {
    private static final String TAG = "Config";

    /**
     * Created when the class loads, so every thread gets this same object from the field or
     * getInstance without locking.
     */
    public static final Config instance = new Config();

    /** The configuration used while none is selected on the debug screen. */
    private static final String DEFAULT_CONFIGURATION_KEY = "prod";

    /** Status bar colours, one per entry of R.array.environments, in its order. */
    public static final int[] STATUS_COLOUR_AR = {
        android.R.color.black,
        android.R.color.holo_green_dark,
        android.R.color.holo_orange_dark,
        android.R.color.holo_blue_dark,
        android.R.color.holo_purple,
        android.R.color.holo_red_dark
    };

    /** Whether the startup shows a database's download progress while it loads. */
    public static final boolean UI_SHOW_PROGRESS_ON_STARTUP = false;

    /** Where a value came from, as the debug screen shows it. */
    public enum Source {
        /**
         * Listed in lookup precedence: an override beats the databases, which beat the getter's
         * default.
         */
        Override,
        Database,
        Default
    }

    /** A value read from the static databases; a null value means none of them holds the key. */
    public static final class Entry {
        /**
         * entry() also stores an Entry whose value is null, so a key missing from both databases
         * is remembered as a miss instead of being queried again.
         */
        @Nullable
        private final String value;

        public Entry(@Nullable String value) {
            this.value = value;
        }

        @Nullable
        public String getValue() {
            return this.value;
        }
    }

    /**
     * One key per getter: the getter's name less its "get" or "is", in upper snake case. The key
     * string is its lower case form, as the databases and the overrides name it.
     */
    public enum Key {
        /**
         * Each getter needs a constant whose lower-case name equals the getter name converted by
         * fromMethod. Without one, the getter still reads its value, because it passes its Key
         * directly, but the debug screen does not list it and source() reports Default. Renaming a
         * constant changes the key string, and so the database rows and overrides it reads.
         */
        ACCOUNT_CVV_VISIBLE_ENABLED,
        ADDRESS_AUTOCOMPLETE_DELAY_MILLISECONDS,
        ADDRESS_AUTOCOMPLETE_ENABLED,
        ADOBE_ACTION_ALLOW_LIST,
        ADOBE_EVENT_ALLOW_LIST,
        ADOBE_EXPERIENCE_PLATFORM_ENABLED,
        ADOBE_EXPERIENCE_PLATFORM_ENVIRONMENT_ID,
        AFTERPAY_ABOUT_URL,
        AFTER_PAY_ENABLED,
        AFTER_PAY_MAXIMUM_AMOUNT,
        AFTER_PAY_MINIMUM_AMOUNT,
        ALWAYS_SHOW_REGION_TAX_UID,
        ANALYTICS_BLACKLISTED_ROUTE_PARAMETERS,
        ANALYTICS_ENABLED,
        ANDROID_PAY_ENABLED,
        ANDROID_PAY_SHOPPING_BAG_ENABLED,
        APPEND_OKTA_ACCESS_TOKEN_TO_ORDER_ENABLED,
        ATG_AFTERPAY_PROXY_API_HMAC_KEY,
        ATG_AFTERPAY_PROXY_API_KEY,
        ATG_AFTERPAY_PROXY_API_PATH,
        ATG_AFTERPAY_REDIRECT_CANCEL_URL,
        ATG_AFTERPAY_REDIRECT_CONFIRM_URL,
        ATG_API_IS_INTERNATIONAL,
        ATG_API_KEY,
        ATG_API_PATH,
        ATG_API_PROXY_PATH,
        ATG_API_SECRET,
        ATG_BAG_NOT_READY_FOR_CHECKOUT_EXCERPTS,
        ATG_BAG_SAVE_FAILED_ERROR_MESSAGE_EXCERPTS,
        ATG_BRAINTREE_API_KEY,
        ATG_BRAINTREE_API_PATH,
        ATG_BRAINTREE_HMAC_KEY,
        ATG_CONFLICTING_ADDRESS_NAME_ERROR_MESSAGE_EXCERPTS,
        ATG_DAV_ADDRESS_NOT_FOUND_EXCERPT,
        ATG_GIFT_CARD_SECURE_API_KEY,
        ATG_INCORRECT_SHIPPING_ADDRESS_PREFIX,
        ATG_INVALID_ADDRESS_NAME_MESSAGES,
        ATG_INVALID_SHIPPING_METHOD,
        ATG_ITEM_LIMIT_REACHED_EXCERPTS,
        ATG_ITEM_REMOVAL_ERROR_MESSAGES,
        ATG_OKTA_HMAC_KEY,
        ATG_OKTA_HMAC_KEY_ID,
        ATG_ORDER_CALL_GEC_MESSAGES,
        ATG_ORDER_CANCELLED_MESSAGES,
        ATG_ORDER_COMPLETED_MESSAGES,
        ATG_ORDER_DELIVERED_MESSAGES,
        ATG_ORDER_INCOMPLETE_MESSAGES,
        ATG_ORDER_NOT_YET_PROCESSED_MESSAGES,
        ATG_ORDER_PICKED_UP_MESSAGES,
        ATG_ORDER_PROCESSING_MESSAGES,
        ATG_ORDER_READY_FOR_PICKUP_MESSAGES,
        ATG_ORDER_RETURNED_MESSAGES,
        ATG_ORDER_SHIPPED_MESSAGES,
        ATG_ORDER_SHIPPED_TO_STORE_MESSAGES,
        ATG_ORIGIN,
        ATG_ORIGIN_RESPONSE,
        ATG_OUT_OF_STOCK_ERROR_MESSAGES,
        ATG_OUT_OF_STOCK_SPECIFIC_SKU_ERROR_MESSAGE_EXCERPTS,
        ATG_PAYMENT_SERVICE_API_HMAC_KEY,
        ATG_PAYMENT_SERVICE_API_KEY,
        ATG_PAYMENT_SERVICE_API_PATH,
        ATG_POSTAL_CODE_MATCHES,
        ATG_PRACTICE_ALREADY_MEMBER_ERROR_MESSAGE_EXCERPTS,
        ATG_PROVINCE_MATCHES,
        ATG_RURAL_ADDRESS_ERROR_MATCHES,
        ATG_SESSION_RETENTION_ENABLED,
        ATG_SSN_ADDRESS_CANNOT_BE_MODIFIED_ERROR_MESSAGES,
        AWIN_API_PATH,
        BAG_SHIPPING_NOTIFICATION_ENABLED,
        BOPIS_ENABLED,
        BOPIS_PURCHASE_ENABLED,
        BOPIS_SHIPPING_METHOD_UID,
        CANADA_POST_API_HMAC_KEY,
        CANADA_POST_API_PROXY_PATH,
        CCPA_PRIVACY_POLICY_REQUIRED,
        CDP_PRODUCT_ASSORTMENT_PAGINATION_ENABLED,
        CHECKOUT_ACCELERATOR_ENABLED,
        CHECKOUT_GIFTING_ENABLED,
        CHECKOUT_RESYNC_THROTTLE_MILLISECONDS,
        CHECKOUT_SMART_DEFAULTS_ENABLED,
        CHECKOUT_TERMS_AND_CONDITIONS_REQUIRED,
        CHECKOUT_V2_ENABLED,
        CLASSIC_GIFT_CARD_ENABLED,
        CONTENTFUL_API_PATH,
        CONTENTFUL_ENVIRONMENT_ID,
        CONTENTFUL_PREVIEW_API_PATH,
        CONTENTFUL_PREVIEW_ENABLED,
        CONTENTFUL_TARGET_APP_TAG,
        CONTENT_ONLY_URLS,
        CREATE_ACCOUNT_MEMBERSHIP_LEGAL_COPY_UPDATE_ENABLED,
        CREDIT_CARD_STORED_LOCALLY_MASKED_ENABLED,
        CREDIT_CARD_VERIFICATION_VALUE_MAX_LENGTH,
        CREDIT_CARD_VERIFICATION_VALUE_MIN_LENGTH,
        CYBER_SOURCE_MERCHANT_SERVICE_API_PATH,
        CYBER_SOURCE_MERCHANT_SERVICE_HMAC_KEY,
        CYBER_SOURCE_USE_TEST_ENVIRONMENT,
        EIS_ECOMM_BOPIS_INVENTORY_ENABLED,
        EIS_STORE_INVENTORY_ENABLED,
        EIS_THROTTLE_SECONDS,
        EMPLOYEE_DISCOUNT_ENABLED,
        ESTIMATED_DELIVERY_DATE_API_KEY,
        E_GIFT_CARD_BASE_URL,
        E_GIFT_CARD_ENABLED,
        FABRIC_FIREBASE_ENABLED,
        FIX_HTTP_TO_HTTPS_DOMAINS_AS_SET,
        FUSION_FILTERS_COUNT_ENABLED,
        GEC_PHONE_NUMBER,
        GENDER_AFFINITY_ENABLED,
        GENDER_AFFINITY_PREFERENCE_TAG_EVALUATION_ENABLED,
        HAS_SHOWN_ROOTED_DEVICE_WARNING,
        HAZMAT_ENABLED,
        HAZMAT_ORDER_SHIPPING_RESTRICTION_MESSAGE,
        HAZMAT_PRODUCT_SHIPPING_RESTRICTION_MESSAGE,
        HAZMAT_SHIPPING_ADDRESS_RESTRICTION_ERROR_MESSAGE,
        HOME_TAB_MEN_TILE_UID,
        HOME_TAB_WOMEN_TILE_UID,
        HTTP_REQUEST_MAX_RETRY_ATTEMPTS,
        HTTP_REQUEST_MAX_RETRY_WAIT_TIME_MILLISECONDS,
        HTTP_REQUEST_MIN_RETRY_WAIT_TIME_MILLISECONDS,
        INTERNET_PROBE_HOST,
        INTERNET_PROBE_PORT,
        INTERPOLATION_REGEX_PATTERN,
        INVENTORY_ORGANIZATION_CODE,
        KLARNA_ENABLED,
        KLARNA_MAXIMUM_AMOUNT,
        KLARNA_MINIMUM_AMOUNT,
        KLARNA_PAYMENT_METHOD_CATEGORY,
        KLARNA_PROXY_API_HMAC_KEY,
        KLARNA_PROXY_API_KEY,
        KLARNA_PROXY_API_PATH,
        KLARNA_RESTRICTED_SHIPPING_METHODS_UIDS,
        KLARNA_TERMS_CONDITIONS_URL,
        LAST_UPDATED_CCPA_PRIVACY_POLICY,
        LAST_UPDATED_PRIVACY_POLICY,
        LAST_UPDATED_TERMS_OF_USE,
        LEGAL_DO_NOT_SELL_PERSONAL_INFO_ENABLED,
        LEGAL_DO_NOT_SELL_PERSONAL_INFO_URL,
        LOG_SERVICE_ANALYTICS_ENABLED,
        LOG_SERVICE_ENABLED,
        LOG_SERVICE_ERRORS_ENABLED,
        LOG_SERVICE_ERROR_DENYLIST,
        LOG_SERVICE_EVENT_NAME_DENYLIST,
        LOG_SERVICE_HEADER_ALLOW_LIST,
        LOG_SERVICE_PROXY_API_PATH,
        LOG_SERVICE_PROXY_HMAC_KEY,
        LOG_SERVICE_REQUESTS_ENABLED,
        LOW_STOCK_BAG_BADGE_ENABLED,
        LOW_STOCK_BAG_BADGE_FRESHNESS_REQUIRED_SECONDS,
        LOW_STOCK_BAG_BADGE_QUANTITY_THRESHOLD,
        LOW_STOCK_BAG_BADGE_VALUE_ENABLED,
        LOYALTY_PROGRAM_ENABLED,
        LUCIDWORKS_ASSORTMENTS_ENABLED,
        MAR_TECH_API_KEY,
        MAR_TECH_API_PATH,
        MAR_TECH_BUSINESS_UNIT,
        MAR_TECH_SOURCE_SYSTEM,
        MAXIMUM_SEARCH_HISTORY_RESULTS,
        MAXIMUM_TRENDING_SEARCH_RESULTS,
        MINIMUM_ADDRESS_AUTOCOMPLETE_CHARACTERS,
        MOBILE_API_KEY,
        MOBILE_API_PATH,
        MOBILE_OKTA_SERVICE_API_PATH,
        MOBILE_OKTA_SERVICE_HMAC_KEY,
        MODEL_UPDATE_SEMAPHORES_ENABLED,
        NARVAR_API_PATH,
        NAVIGATION_MENU_HOME_TILES_ENABLED,
        NETWORK_SESSION_RESET_AFTER_IDLE_SECONDS,
        NGC_API_HMAC_KEY,
        NGC_API_KEY,
        NGC_API_PATH,
        NGC_ENABLED,
        NUMBER_OF_WEEKS_BETWEEN_AFTERPAY_INSTALLMENTS,
        OKTA_CLIENT_ID,
        OKTA_CREATE_ACCOUNT_EMAIL_IN_USE_ERROR,
        OKTA_CREATE_ACCOUNT_ENABLED,
        OKTA_CREATE_ACCOUNT_PASSWORD_ERROR,
        OKTA_GROUP_ID,
        OKTA_LOGIN_ENABLED,
        OKTA_ORG_URL,
        OKTA_PASSWORD_RESET_ENABLED,
        OKTA_PASSWORD_RESET_WEBVIEW_ENABLED,
        OKTA_REDIRECT_URI,
        OMS_PROXY_PROXY_KEY,
        OMS_PROXY_PROXY_PATH,
        OMS_PROXY_PROXY_STALENESS_INTERVAL,
        ORDER_HISTORY_SYNC_PAGE_SIZE,
        PASSWORD_RESET_WEB_URL,
        PAY_LATER_NUMBER_OF_INSTALLMENTS,
        PAY_LATER_TERMS_AND_CONDITIONS_STATEMENT,
        PAY_PAL_BRAINTREE_ENABLED,
        PAY_PAL_ENABLED,
        PHONE_NUMBER_MAX_LENGTH,
        PHONE_NUMBER_MIN_LENGTH,
        PLANNED_OUTAGE_END_DATE_TIME,
        POSTAL_CODE_REGEX,
        PRIVACY_POLICY_REQUIRED,
        PRIVACY_POLICY_URL,
        PRIVACY_POLICY_USE_DESCRIPTION,
        PRODUCT_ASSORTMENT_STALENESS_SECONDS,
        PRODUCT_ASSORTMENT_STATIC_REFRESH_ENABLED,
        PRODUCT_REVIEW_PHOTOS_ENABLED,
        PROFILE_DAV_CHECK_ENABLED,
        REAUTH_DELAY_MILLISECONDS,
        REGIONAL_BEST_SELLERS_SEE_ALL_LIMIT,
        RETURN_POLICY_URL,
        SCENE7_IMAGE_PATH,
        SEARCH_API_HMAC_KEY,
        SEARCH_API_PATH,
        SEARCH_COLOR_ABBREVIATION_ENABLED,
        SEARCH_EXPOSED_ENABLED,
        SEARCH_MULTI_TERM_ENABLED,
        SEARCH_ONLINE_ENABLED,
        SEARCH_PAUSE_MILLISECONDS,
        SEARCH_RELEVANCE_SCORES,
        SEARCH_SYNONYMS_ENABLED,
        SFCC_ENABLED,
        SFMC_ACCESS_TOKEN,
        SFMC_APP_ENDPOINT,
        SFMC_APP_ID,
        SFMC_CONTACT_KEY,
        SFMC_MID,
        SFMC_PUSH_ANALYTICS_ENABLED,
        SFMC_PUSH_ENABLED,
        SFMC_PUSH_INBOX_ENABLED,
        SHAPE_SECURITY_ENABLED,
        SHAPE_SECURITY_STACK,
        SHAPE_STAGE_BYPASS_ENABLED,
        SHIPPING_HELP_URL,
        SHIP_TO_STORE_WMS_SHIPPING_ADDRESS_ENABLED,
        SHOPPING_BAG_MAX_ITEM_QUANTITY,
        SHOP_HOME_PREVIEW_ENABLED,
        SIZE_CHART_URL,
        SPECIAL_HOURS_ENABLED,
        SSL_PINS,
        STATE_MIN_LENGTH,
        STORE_INVENTORY_API_KEY,
        STORE_INVENTORY_API_PATH,
        STORE_INVENTORY_DATA_REQUEST_WINDOW_SIZE,
        STORE_INVENTORY_DECISION_WINDOW_SIZE,
        STORE_INVENTORY_EXCLUSIONS,
        STORE_NUMBERS_WITH_CURBSIDE_PICKUP,
        SWEAT_COLLECTIVE_DISCOUNT_ENABLED,
        TILE_DEBUG_ENABLED,
        TILE_ON_HOME_ENABLED,
        TILE_RENDERER_V2_ENABLED,
        TRENDING_SEARCH_STALENESS_SECONDS,
        UPDATED_TERMS_OF_USE_SCREEN_ENABLED,
        VALUE_ADDED_TAX_IDENTIFICATION_NUMBER,
        VISUAL_NAVIGATION_ENABLED,
        WEB_APP_BASE_URL,
        X_BORDER_SHIPPING_ADDRESS_SHIPPING_RESTRICTION_ERROR,
        YANTRIKS_API_KEY,
        YANTRIKS_API_PATH;

        /**
         * Filled once by the static block below, which runs after all constants exist, and only
         * read after that.
         */
        private static final Map<String, Key> byKeyString = new HashMap<>();

        static {
            // Constant names are unique and already upper case, so lowering them cannot make two
            // keys collide in the map.
            for (Key key : values()) {
                byKeyString.put(key.getKeyString(), key);
            }
        }

        @NonNull
        public String getKeyString() {
            // Locale.US keeps the result the same whatever the device language. With a Turkish
            // default locale, "I" would lower to a dotless i, and ANALYTICS_ENABLED would stop
            // matching "analytics_enabled".
            return name().toLowerCase(Locale.US);
        }

        /** The key whose key string is exactly the given one. */
        @Nullable
        public static Key fromKeyString(@Nullable String keyString) {
            // Case-sensitive: "ATG_API_KEY" gives null here, but fromString finds the key from it.
            return keyString != null ? byKeyString.get(keyString) : null;
        }

        /** The key named by its key string or its name, in any case. */
        @Nullable
        public static Key fromString(@Nullable String string) {
            // Input is lowered first, so "atg_api_key", "ATG_API_KEY" and "Atg_Api_Key" all find
            // ATG_API_KEY.
            return string != null ? byKeyString.get(string.toLowerCase(Locale.US)) : null;
        }

        /** The key that a getter of Config reads, or null for other methods. */
        @Nullable
        public static Key fromMethod(@NonNull Method method) {
            String name = method.getName();
            // Example: getContentfulAPIPath loses its prefix and becomes ContentfulAPIPath. The
            // first replace gives Contentful_APIPath, the second splits a run of capitals before
            // its last capital to give Contentful_API_Path, and lowering gives
            // contentful_api_path.
            if (name.startsWith("get") && name.length() > 3) {
                name = name.substring(3);
            } else if (name.startsWith("is") && name.length() > 2 && Character.isUpperCase(name.charAt(2))) {
                name = name.substring(2);
            }
            // The second replace handles acronyms: isCCPAPrivacyPolicyRequired gives
            // CCPAPrivacy_Policy_Required after the first step and CCPA_Privacy_Policy_Required
            // after the second. Digits count as lower case in the first step, so
            // getScene7ImagePath splits into Scene7_Image_Path.
            String snake = name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2");
            // No matching constant gives null, and both the debug list and source() treat that as
            // "not a config getter".
            return fromKeyString(snake.toLowerCase(Locale.US));
        }
    }

    /**
     * Volatile so that a context set on one thread is seen by getters running on others.
     */
    @Nullable
    private volatile ModelContext modelContext;

    private Config() {
    }

    @NonNull
    public static Config getInstance() {
        return instance;
    }

    /** Whether this is the build that sells without store pickup; this build is not. */
    public static final boolean isBBR = false;

    public static boolean isBBR() {
        return isBBR;
    }

    /**
     * The getters that the debug screen can override, sorted by name, whose names contain the
     * query in any case; a null or empty query gives them all.
     */
    @NonNull
    public static ArrayList<Method> filteredDebugOverridableConfigAccessibleMethods(@Nullable String query) {
        // Keeps only public, non-static, parameterless methods that map to a Key. This leaves out
        // getInstance, the helpers and methods such as configurationStatusColour.
        // getDeclaredMethods returns methods in no fixed order, which is why the result is sorted
        // below.
        ArrayList<Method> methods = new ArrayList<>();
        for (Method method : Config.class.getDeclaredMethods()) {
            int modifiers = method.getModifiers();
            if (!Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers) || method.getParameterTypes().length != 0 || Key.fromMethod(method) == null) {
                continue;
            }
            // The query is matched against the method name, not the key string: "apipath" finds
            // getContentfulAPIPath, but "api_path" finds nothing, because method names contain no
            // underscores.
            if (query == null || query.isEmpty() || method.getName().toLowerCase(Locale.US).contains(query.toLowerCase(Locale.US))) {
                methods.add(method);
            }
        }
        Collections.sort(methods, new Comparator<Method>() {
            @Override
            public int compare(Method m1, Method m2) {
                // Names compare character by character, with capitals before lower case. The getX
                // names therefore come first, then the isX names, then klarnaTermsConditionsUrl
                // and xBorderShippingAddressShippingRestrictionError.
                return m1.getName().compareTo(m2.getName());
            }
        });
        return methods;
    }

    /** Set when the databases open; until then values come from the overrides and defaults. */
    public void setModelContext(@Nullable ModelContext modelContext) {
        // Passing null limits later lookups to overrides and defaults again. The entry cache is
        // read from whichever context is current, so entries cached in an earlier context are no
        // longer used.
        this.modelContext = modelContext;
    }

    /** The configuration selected on the debug screen, else the default one. */
    @NonNull
    public String getDefaultedConfigurationKey() {
        String key = Prefs.getInstance().getDebugSelectedConfigurationKey();
        return key != null ? key : DEFAULT_CONFIGURATION_KEY;
    }

    /** The configuration the app data was last reset for, else the default one. */
    @NonNull
    public String defaultedPreviousConfigurationKey() {
        // Falls back to the same key as getDefaultedConfigurationKey. When neither preference is
        // set, the two methods return equal keys.
        String key = Prefs.getInstance().getPreviousConfigurationKey();
        return key != null ? key : DEFAULT_CONFIGURATION_KEY;
    }

    /** The status bar colour of the selected configuration, by its place in R.array.environments. */
    public int configurationStatusColour() {
        List<String> environments = Arrays.asList(Controller.getInstance().getResources().getStringArray(R.array.environments));
        int index = environments.indexOf(getDefaultedConfigurationKey());
        // The colour table follows the order of the environments array. A selected key that is
        // missing from the array (index -1), or that sits past the table's end, gives the first
        // colour, black. For example, the third listed environment gets holo_orange_dark.
        return STATUS_COLOUR_AR[index >= 0 && index < STATUS_COLOUR_AR.length ? index : 0];
    }

    @NonNull
    public Source source(@NonNull Method method) {
        // Follows the same order as value(), so the source shown is the one the getter reads from.
        // A method that maps to no Key is reported as Default.
        Key key = Key.fromMethod(method);
        if (key == null) {
            return Source.Default;
        }
        // Any non-null override counts here, even text that the getter cannot parse and so
        // replaces with its default.
        if (Prefs.getInstance().getConfigOverride(key.getKeyString()) != null) {
            return Source.Override;
        }
        Entry entry = entry(key);
        // Asking for the source still runs the database queries and caches their result, just as a
        // real read would.
        return entry != null && entry.getValue() != null ? Source.Database : Source.Default;
    }

    @Nullable
    private String value(@NonNull Key key) {
        // The override is checked on every call and never cached here, so a change made on the
        // debug screen applies to the very next read.
        String override = Prefs.getInstance().getConfigOverride(key.getKeyString());
        if (override != null) {
            return override;
        }
        Entry entry = entry(key);
        return entry != null ? entry.getValue() : null;
    }

    /** The databases' value of the key, read once per model context and cached there. */
    @Nullable
    private Entry entry(@NonNull Key key) {
        // The field is read once into a local, so a concurrent setModelContext cannot switch
        // contexts between the cache check and the queries.
        ModelContext context = this.modelContext;
        if (context == null) {
            return null;
        }
        // Any cached Entry ends the lookup, even one holding null. Only a missing Entry leads to
        // the queries.
        Entry entry = context.getConfigEntry(key.getKeyString());
        if (entry == null) {
            // The region database is asked first, and the app database only when that gives null,
            // so a row in the region database hides an app row for the same key.
            String value = query(context, context.getRegionDB(), key);
            if (value == null) {
                value = query(context, context.getAppDB(), key);
            }
            entry = new Entry(value);
            // The result is cached even when both databases miss, so later reads of the key skip
            // both queries.
            context.putConfigEntry(entry, key.getKeyString());
        }
        return entry;
    }

    @Nullable
    private String query(@NonNull ModelContext context, @Nullable SqliteDB db, @NonNull Key key) {
        // A database that is not open counts as holding nothing, so the lookup moves on to the
        // next database.
        if (db == null) {
            return null;
        }
        try {
            // Keys with zones prefer the row for the selected region's country code, then fall
            // back to the key's general row. With no region, or a region with no country code,
            // only the general row is read.
            if (context.hasZone(key)) {
                Region region = TextUtils2.getSelectedRegion(null);
                String zone = region != null ? region.getCountryCode() : null;
                String value = zone != null ? db.queryString("SELECT value FROM config_zone WHERE config_uid = ? AND zone_uid = ?", key.getKeyString(), zone) : null;
                if (value != null) {
                    return value;
                }
            }
            return db.queryString("SELECT value FROM config WHERE uid = ?", key.getKeyString());
        } catch (Exception e) {
            Logger.e(TAG, "config " + key.getKeyString(), e);
            return null;
        }
    }

    /** A flag: "true" in any case is on, any other value is off. */
    public boolean bool(@NonNull Key key, boolean defaultValue) {
        // Public, unlike the other helpers, so other code can read any flag by its Key with a
        // default of its own.
        String value = value(key);
        // Boolean.parseBoolean accepts "true" in any case. "yes", "1" or "true " with a trailing
        // space all give false, not the default, because only a missing value falls back.
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    @Nullable
    private String string(@NonNull Key key, @Nullable String defaultValue) {
        String value = value(key);
        // Stored text is returned untrimmed; only a missing value gives the default.
        return value != null ? value : defaultValue;
    }

    private int integer(@NonNull Key key, int defaultValue) {
        String value = value(key);
        try {
            // The text is trimmed first, so " 42 " gives 42. "4.0", "ten" or "2147483648", which
            // is past the int range, throws NumberFormatException; the error is logged with the
            // key and text, and the default is returned.
            return value != null ? Integer.parseInt(value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            Logger.e(TAG, "config " + key.getKeyString() + ": " + value, e);
            return defaultValue;
        }
    }

    private long number(@NonNull Key key, long defaultValue) {
        String value = value(key);
        try {
            // Works like integer() but with the long range, so "3000000000" parses here although
            // it would fall back in integer().
            return value != null ? Long.parseLong(value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            Logger.e(TAG, "config " + key.getKeyString() + ": " + value, e);
            return defaultValue;
        }
    }

    /** An amount, written in minor units as the debug screen edits it. */
    @NonNull
    private Currency currency(@NonNull Key key, double defaultValue) {
        String value = value(key);
        try {
            // A stored value must be a whole number: "3500" goes to Currency's long constructor as
            // 3500, while "35.00" fails to parse, is logged and gives the default. The default
            // always goes through the double constructor.
            return value != null ? new Currency(Long.parseLong(value.trim())) : new Currency(defaultValue);
        } catch (NumberFormatException e) {
            Logger.e(TAG, "config " + key.getKeyString() + ": " + value, e);
            return new Currency(defaultValue);
        }
    }

    /** A date in DateUtil's UTC format ("2024-01-31T00:00:00Z"). */
    @Nullable
    private Date date(@NonNull Key key, @Nullable Date defaultValue) {
        String value = value(key);
        // The default applies only when nothing is stored. Text that is present is always handed
        // to DateUtil.parseDate, even if it turns out not to be a date.
        return value != null ? DateUtil.parseDate(value) : defaultValue;
    }

    /** A list written as a JSON array of strings. */
    private List<String> list(@NonNull Key key, @Nullable List<String> defaultValue) {
        String value = value(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Each element goes through getString, which turns non-string elements into text, so
            // ["a", 2] gives "a" and "2". Text that is not a JSON array, such as a,b, is logged
            // and gives the default.
            JSONArray array = new JSONArray(value);
            List<String> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
            return list;
        } catch (JSONException e) {
            Logger.e(TAG, "config " + key.getKeyString() + ": " + value, e);
            return defaultValue;
        }
    }

    @NonNull
    private Set<String> set(@NonNull Key key, @NonNull Set<String> defaultValue) {
        List<String> list = list(key, null);
        // Built from list(), so duplicates collapse but first-seen order stays: ["a","b","a"]
        // gives a, b. A missing or unparsable value gives the default set, and list() has already
        // logged any parse error.
        return list != null ? new LinkedHashSet<>(list) : defaultValue;
    }

    /** A list written as a JSON array of whole numbers. */
    @NonNull
    private List<Integer> integers(@NonNull Key key, @NonNull List<Integer> defaultValue) {
        String value = value(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            JSONArray array = new JSONArray(value);
            List<Integer> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                // getInt accepts numbers and numeric strings and cuts off any fraction, so [1,
                // "2", 3.7] gives 1, 2, 3. One non-numeric element fails the whole array, which
                // then falls back to the default.
                list.add(array.getInt(i));
            }
            return list;
        } catch (JSONException e) {
            Logger.e(TAG, "config " + key.getKeyString() + ": " + value, e);
            return defaultValue;
        }
    }

    /** A JSON object. */
    @NonNull
    private JsonObject json(@NonNull Key key, @NonNull JsonObject defaultValue) {
        String value = value(key);
        try {
            // Gson's parser throws unchecked exceptions, so bad syntax and valid JSON that is not
            // an object, such as [1] or null, all land here and give the default.
            return value != null ? JsonParser.parseString(value).getAsJsonObject() : defaultValue;
        } catch (RuntimeException e) {
            Logger.e(TAG, "config " + key.getKeyString() + ": " + value, e);
            return defaultValue;
        }
    }

    /**
     * Every getter below names one Key and a default. The helper it calls fixes how the stored
     * text is parsed, so changing a value's kind, say from number to list, means changing the
     * helper called here, not only the stored text.
     */
    public long getAddressAutocompleteDelayMilliseconds() {
        // Read through number(), so "750" gives 750, and text that does not parse gives 500.
        return number(Key.ADDRESS_AUTOCOMPLETE_DELAY_MILLISECONDS, 500L);
    }

    public boolean getAfterPayEnabled() {
        return bool(Key.AFTER_PAY_ENABLED, false);
    }

    @NonNull
    public Currency getAfterPayMaximumAmount() {
        // The default reaches Currency as the double 1000.00, but stored text must be a whole
        // number, such as "100000", or it falls back to that default.
        return currency(Key.AFTER_PAY_MAXIMUM_AMOUNT, 1000.00);
    }

    @NonNull
    public Currency getAfterPayMinimumAmount() {
        return currency(Key.AFTER_PAY_MINIMUM_AMOUNT, 35.00);
    }

    @NonNull
    public String getAfterpayAboutUrl() {
        return string(Key.AFTERPAY_ABOUT_URL, "https://www.shop.example/afterpay");
    }

    @NonNull
    public String getAtgAfterpayRedirectCancelUrl() {
        return string(Key.ATG_AFTERPAY_REDIRECT_CANCEL_URL, "https://www.shop.example/afterpay/cancel");
    }

    @NonNull
    public String getAtgAfterpayRedirectConfirmUrl() {
        return string(Key.ATG_AFTERPAY_REDIRECT_CONFIRM_URL, "https://www.shop.example/afterpay/confirm");
    }

    @NonNull
    public String getAtgApiKey() {
        return string(Key.ATG_API_KEY, "");
    }

    @NonNull
    public String getAtgApiPath() {
        return string(Key.ATG_API_PATH, "https://www.shop.example/api");
    }

    @Nullable
    public String getAtgApiProxyPath() {
        // The default is null, so when no override or database holds this key the getter returns
        // null, and callers must allow for it.
        return string(Key.ATG_API_PROXY_PATH, null);
    }

    @NonNull
    public String getAtgApiSecret() {
        return string(Key.ATG_API_SECRET, "");
    }

    @NonNull
    public String getAtgBraintreeApiKey() {
        return string(Key.ATG_BRAINTREE_API_KEY, "");
    }

    @NonNull
    public String getAtgBraintreeApiPath() {
        return string(Key.ATG_BRAINTREE_API_PATH, "https://www.shop.example/api/braintree");
    }

    @NonNull
    public String getAtgBraintreeHmacKey() {
        return string(Key.ATG_BRAINTREE_HMAC_KEY, "");
    }

    @NonNull
    public String getAtgGiftCardSecureApiKey() {
        return string(Key.ATG_GIFT_CARD_SECURE_API_KEY, "");
    }

    @NonNull
    public String getAtgOrigin() {
        return string(Key.ATG_ORIGIN, "mobile");
    }

    @Nullable
    public String getAtgOriginResponse() {
        return string(Key.ATG_ORIGIN_RESPONSE, null);
    }

    @NonNull
    public String getAtgPaymentServiceApiHmacKey() {
        return string(Key.ATG_PAYMENT_SERVICE_API_HMAC_KEY, "");
    }

    @NonNull
    public String getAtgPaymentServiceApiKey() {
        return string(Key.ATG_PAYMENT_SERVICE_API_KEY, "");
    }

    @NonNull
    public String getAtgPaymentServiceApiPath() {
        return string(Key.ATG_PAYMENT_SERVICE_API_PATH, "https://payments.shop.example/api");
    }

    @Nullable
    public String getAwinApiPath() {
        return string(Key.AWIN_API_PATH, null);
    }

    public boolean getCdpProductAssortmentPaginationEnabled() {
        return bool(Key.CDP_PRODUCT_ASSORTMENT_PAGINATION_ENABLED, false);
    }

    public long getCheckoutResyncThrottleMilliseconds() {
        return number(Key.CHECKOUT_RESYNC_THROTTLE_MILLISECONDS, 2000L);
    }

    public boolean getCheckoutSmartDefaultsEnabled() {
        return bool(Key.CHECKOUT_SMART_DEFAULTS_ENABLED, false);
    }

    @NonNull
    public List<String> getContentOnlyUrls() {
        // A stored value gives a new ArrayList. With no value, callers get the shared immutable
        // empty list and must not add to it.
        return list(Key.CONTENT_ONLY_URLS, Collections.<String>emptyList());
    }

    @NonNull
    public String getContentfulAPIPath() {
        return string(Key.CONTENTFUL_API_PATH, "https://cdn.contentful.com");
    }

    @NonNull
    public String getContentfulEnvironmentId() {
        return string(Key.CONTENTFUL_ENVIRONMENT_ID, "master");
    }

    @NonNull
    public String getContentfulPreviewAPIPath() {
        return string(Key.CONTENTFUL_PREVIEW_API_PATH, "https://preview.contentful.com");
    }

    public boolean getContentfulPreviewEnabled() {
        return bool(Key.CONTENTFUL_PREVIEW_ENABLED, false);
    }

    @NonNull
    public String getContentfulTargetAppTag() {
        return string(Key.CONTENTFUL_TARGET_APP_TAG, "app");
    }

    @NonNull
    public String getCyberSourceMerchantServiceAPIPath() {
        return string(Key.CYBER_SOURCE_MERCHANT_SERVICE_API_PATH, "https://payments.shop.example/cybersource");
    }

    @NonNull
    public String getCyberSourceMerchantServiceHMACKey() {
        return string(Key.CYBER_SOURCE_MERCHANT_SERVICE_HMAC_KEY, "");
    }

    public boolean getCyberSourceUseTestEnvironment() {
        return bool(Key.CYBER_SOURCE_USE_TEST_ENVIRONMENT, false);
    }

    public long getEisThrottleSeconds() {
        return number(Key.EIS_THROTTLE_SECONDS, 0L);
    }

    @NonNull
    public String getEstimatedDeliveryDateApiKey() {
        return string(Key.ESTIMATED_DELIVERY_DATE_API_KEY, "");
    }

    @NonNull
    public Set<String> getFixHttpToHttpsDomainsAsSet() {
        // Stored as a JSON array; repeated domains collapse, and the set keeps the order in which
        // they first appear.
        return set(Key.FIX_HTTP_TO_HTTPS_DOMAINS_AS_SET, Collections.<String>emptySet());
    }

    @Nullable
    public List<String> getAdobeActionAllowList() {
        // Unlike most list getters, the default here is null, so a missing key (null) can be told
        // apart from a stored [] (an empty list).
        return list(Key.ADOBE_ACTION_ALLOW_LIST, null);
    }

    @Nullable
    public List<String> getAdobeEventAllowList() {
        return list(Key.ADOBE_EVENT_ALLOW_LIST, null);
    }

    @NonNull
    public String getAdobeExperiencePlatformEnvironmentId() {
        return string(Key.ADOBE_EXPERIENCE_PLATFORM_ENVIRONMENT_ID, "");
    }

    @NonNull
    public String getAlwaysShowRegionTaxUid() {
        return string(Key.ALWAYS_SHOW_REGION_TAX_UID, "");
    }

    @NonNull
    public List<String> getAnalyticsBlacklistedRouteParameters() {
        // An override must hold the whole JSON array; it replaces the database list instead of
        // adding to it.
        return list(Key.ANALYTICS_BLACKLISTED_ROUTE_PARAMETERS, Collections.<String>emptyList());
    }

    public boolean getAtgApiIsInternational() {
        return bool(Key.ATG_API_IS_INTERNATIONAL, false);
    }

    @NonNull
    public List<String> getAtgBagNotReadyForCheckoutExcerpts() {
        return list(Key.ATG_BAG_NOT_READY_FOR_CHECKOUT_EXCERPTS, Collections.<String>emptyList());
    }

    @NonNull
    public List<String> getAtgBagSaveFailedErrorMessageExcerpts() {
        return list(Key.ATG_BAG_SAVE_FAILED_ERROR_MESSAGE_EXCERPTS, Collections.<String>emptyList());
    }

    @NonNull
    public List<String> getAtgConflictingAddressNameErrorMessageExcerpts() {
        return list(Key.ATG_CONFLICTING_ADDRESS_NAME_ERROR_MESSAGE_EXCERPTS, Collections.<String>emptyList());
    }

    @NonNull
    public List<String> getAtgDAVAddressNotFoundExcerpt() {
        // Read as a JSON array of strings, so it gives a list even when only one excerpt is
        // stored.
        return list(Key.ATG_DAV_ADDRESS_NOT_FOUND_EXCERPT, Collections.<String>emptyList());
    }

    @NonNull
    public String getAtgIncorrectShippingAddressPrefix() {
        return string(Key.ATG_INCORRECT_SHIPPING_ADDRESS_PREFIX, "");
    }

    @NonNull
    public List<String> getAtgInvalidAddressNameMessages() {
        return list(Key.ATG_INVALID_ADDRESS_NAME_MESSAGES, Collections.<String>emptyList());
    }

    @NonNull
    public String getAtgInvalidShippingMethod() {
        return string(Key.ATG_INVALID_SHIPPING_METHOD, "");
    }

    @NonNull
    public List<String> getAtgItemLimitReachedExcerpts() {
        return list(Key.ATG_ITEM_LIMIT_REACHED_EXCERPTS, Collections.<String>emptyList());
    }

    @NonNull
    public List<String> getAtgItemRemovalErrorMessages() {
        return list(Key.ATG_ITEM_REMOVAL_ERROR_MESSAGES, Collections.<String>emptyList());
    }

    @NonNull
    public String getAtgOktaHmacKey() {
        return string(Key.ATG_OKTA_HMAC_KEY, "");
    }

    @NonNull
    public String getAtgOktaHmacKeyId() {
        return string(Key.ATG_OKTA_HMAC_KEY_ID, "");
    }

    @NonNull
    public List<String> getAtgOrderCallGecMessages() {
        return list(Key.ATG_ORDER_CALL_GEC_MESSAGES, Collections.<String>emptyList());
    }

    @NonNull
    public List<String> getAtgOrderCancelledMessages() {
        return list(Key.ATG_ORDER_CANCELLED_MESSAGES, Collections.<String>emptyList());
    }

    @NonNull
    public List<String> getAtgOrderCompletedMessages() {
        return list(Key.ATG_ORDER_COMPLETED_MESSAGES, Collections.<String>emptyList());
    }

    @NonNull
    public List<String> getAtgOrderDeliveredMessages() {
        return list(Key.ATG_ORDER_DELIVERED_MESSAGES, Collections.<String>emptyList());
    }

    @NonNull
    public List<String> getAtgOrderIncompleteMessages() {
        return list(Key.ATG_ORDER_INCOMPLETE_MESSAGES, Collections.<String>emptyList());
    }

    @NonNull
    public List<String> getAtgOrderNotYetProcessedMessages() {
        return list(Key.ATG_ORDER_NOT_YET_PROCESSED_MESSAGES, Collections.<String>emptyList());
    }

    @NonNull
    public List<String> getAtgOrderPickedUpMessages() {
        return list(Key.ATG_ORDER_PICKED_UP_MESSAGES, Collections.<String>emptyList());
    }

    @NonNull
    public List<String> getAtgOrderProcessingMessages() {
        return list(Key.ATG_ORDER_PROCESSING_MESSAGES, Collections.<String>emptyList());
    }

    @NonNull
    public List<String> getAtgOrderReadyForPickupMessages() {
        return list(Key.ATG_ORDER_READY_FOR_PICKUP_MESSAGES, Collections.<String>emptyList());
    }

    @NonNull
    public List<String> getAtgOrderReturnedMessages() {
        return list(Key.ATG_ORDER_RETURNED_MESSAGES, Collections.<String>emptyList());
    }

    @NonNull
    public List<String> getAtgOrderShippedMessages() {
        return list(Key.ATG_ORDER_SHIPPED_MESSAGES, Collections.<String>emptyList());
    }

    @NonNull
    public List<String> getAtgOrderShippedToStoreMessages() {
        return list(Key.ATG_ORDER_SHIPPED_TO_STORE_MESSAGES, Collections.<String>emptyList());
    }

    @NonNull
    public Set<String> getAtgOutOfStockErrorMessages() {
        // Read through set(), so repeated messages appear once, and the result's contains check
        // does not depend on how many copies were stored.
        return set(Key.ATG_OUT_OF_STOCK_ERROR_MESSAGES, Collections.<String>emptySet());
    }

    @NonNull
    public Set<String> getAtgOutOfStockSpecificSkuErrorMessageExcerpts() {
        return set(Key.ATG_OUT_OF_STOCK_SPECIFIC_SKU_ERROR_MESSAGE_EXCERPTS, Collections.<String>emptySet());
    }

    @NonNull
    public List<String> getAtgPostalCodeMatches() {
        return list(Key.ATG_POSTAL_CODE_MATCHES, Collections.<String>emptyList());
    }

    @NonNull
    public List<String> getAtgPracticeAlreadyMemberErrorMessageExcerpts() {
        return list(Key.ATG_PRACTICE_ALREADY_MEMBER_ERROR_MESSAGE_EXCERPTS, Collections.<String>emptyList());
    }

    @NonNull
    public List<String> getAtgProvinceMatches() {
        return list(Key.ATG_PROVINCE_MATCHES, Collections.<String>emptyList());
    }

    @NonNull
    public List<String> getAtgRuralAddressErrorMatches() {
        return list(Key.ATG_RURAL_ADDRESS_ERROR_MATCHES, Collections.<String>emptyList());
    }

    @NonNull
    public List<String> getAtgSsnAddressCannotBeModifiedErrorMessages() {
        return list(Key.ATG_SSN_ADDRESS_CANNOT_BE_MODIFIED_ERROR_MESSAGES, Collections.<String>emptyList());
    }

    @NonNull
    public String getBopisShippingMethodUid() {
        return string(Key.BOPIS_SHIPPING_METHOD_UID, "bopis");
    }

    @Nullable
    public String getCanadaPostApiHmacKey() {
        return string(Key.CANADA_POST_API_HMAC_KEY, null);
    }

    @Nullable
    public String getCanadaPostApiProxyPath() {
        return string(Key.CANADA_POST_API_PROXY_PATH, null);
    }

    public int getCreditCardVerificationValueMaxLength() {
        return integer(Key.CREDIT_CARD_VERIFICATION_VALUE_MAX_LENGTH, 4);
    }

    public int getCreditCardVerificationValueMinLength() {
        return integer(Key.CREDIT_CARD_VERIFICATION_VALUE_MIN_LENGTH, 3);
    }

    @NonNull
    public String getEGiftCardBaseUrl() {
        return string(Key.E_GIFT_CARD_BASE_URL, "https://www.shop.example/e-gift-card");
    }

    @NonNull
    public String getGecPhoneNumber() {
        return string(Key.GEC_PHONE_NUMBER, "");
    }

    public boolean getHasShownRootedDeviceWarning() {
        // Config has no setters, so this flag changes only through an override or the databases.
        return bool(Key.HAS_SHOWN_ROOTED_DEVICE_WARNING, false);
    }

    @NonNull
    public String getHazmatProductShippingRestrictionMessage() {
        return string(Key.HAZMAT_PRODUCT_SHIPPING_RESTRICTION_MESSAGE, "");
    }

    @NonNull
    public String getHazmatShippingAddressRestrictionErrorMessage() {
        return string(Key.HAZMAT_SHIPPING_ADDRESS_RESTRICTION_ERROR_MESSAGE, "");
    }

    @NonNull
    public String getHazmatOrderShippingRestrictionMessage() {
        return string(Key.HAZMAT_ORDER_SHIPPING_RESTRICTION_MESSAGE, "");
    }

    public int getHttpRequestMaxRetryAttempts() {
        // The three retry values are separate keys. Overriding one leaves the other two at their
        // own sources and defaults.
        return integer(Key.HTTP_REQUEST_MAX_RETRY_ATTEMPTS, 3);
    }

    public int getHttpRequestMaxRetryWaitTimeMilliseconds() {
        return integer(Key.HTTP_REQUEST_MAX_RETRY_WAIT_TIME_MILLISECONDS, 8000);
    }

    public int getHttpRequestMinRetryWaitTimeMilliseconds() {
        return integer(Key.HTTP_REQUEST_MIN_RETRY_WAIT_TIME_MILLISECONDS, 500);
    }

    @NonNull
    public String getKlarnaPaymentMethodCategory() {
        return string(Key.KLARNA_PAYMENT_METHOD_CATEGORY, "pay_later");
    }

    @Nullable
    public Date getLastUpdatedTermsOfUse() {
        // The default passed is null, so with nothing stored callers get null instead of a date.
        return date(Key.LAST_UPDATED_TERMS_OF_USE, null);
    }

    @Nullable
    public Date getLastUpdatedPrivacyPolicy() {
        return date(Key.LAST_UPDATED_PRIVACY_POLICY, null);
    }

    @Nullable
    public Date getLastUpdatedCCPAPrivacyPolicy() {
        return date(Key.LAST_UPDATED_CCPA_PRIVACY_POLICY, null);
    }

    public long getLowStockBagBadgeFreshnessRequiredSeconds() {
        return number(Key.LOW_STOCK_BAG_BADGE_FRESHNESS_REQUIRED_SECONDS, 300L);
    }

    public int getLowStockBagBadgeQuantityThreshold() {
        return integer(Key.LOW_STOCK_BAG_BADGE_QUANTITY_THRESHOLD, 3);
    }

    @NonNull
    public String getMobileAPIKey() {
        return string(Key.MOBILE_API_KEY, "");
    }

    @NonNull
    public String getMobileAPIPath() {
        return string(Key.MOBILE_API_PATH, "https://mobile.shop.example/api");
    }

    @NonNull
    public String getMobileOktaServiceApiPath() {
        return string(Key.MOBILE_OKTA_SERVICE_API_PATH, "https://mobile.shop.example/okta");
    }

    @NonNull
    public String getMobileOktaServiceHmacKey() {
        return string(Key.MOBILE_OKTA_SERVICE_HMAC_KEY, "");
    }

    public int getNumberOfWeeksBetweenAfterpayInstallments() {
        return integer(Key.NUMBER_OF_WEEKS_BETWEEN_AFTERPAY_INSTALLMENTS, 2);
    }

    @Nullable
    public String getOktaGroupId() {
        return string(Key.OKTA_GROUP_ID, null);
    }

    public long getOmsProxyProxyStalenessInterval() {
        return number(Key.OMS_PROXY_PROXY_STALENESS_INTERVAL, 300000L);
    }

    public int getOrderHistorySyncPageSize() {
        return integer(Key.ORDER_HISTORY_SYNC_PAGE_SIZE, 10);
    }

    @NonNull
    public String getPasswordResetWebUrl() {
        return string(Key.PASSWORD_RESET_WEB_URL, "https://www.shop.example/account/reset-password");
    }

    public int getPhoneNumberMaxLength() {
        return integer(Key.PHONE_NUMBER_MAX_LENGTH, 15);
    }

    public int getPhoneNumberMinLength() {
        return integer(Key.PHONE_NUMBER_MIN_LENGTH, 10);
    }

    @Nullable
    public String getPostalCodeRegex() {
        return string(Key.POSTAL_CODE_REGEX, null);
    }

    @NonNull
    public String getPrivacyPolicyUseDescription() {
        return string(Key.PRIVACY_POLICY_USE_DESCRIPTION, "");
    }

    public boolean getSearchExposedEnabled() {
        return bool(Key.SEARCH_EXPOSED_ENABLED, false);
    }

    public boolean getSearchOnlineEnabled() {
        // One of the flags that default to on: with nothing stored it is true, and any stored text
        // other than "true" in some case turns it off.
        return bool(Key.SEARCH_ONLINE_ENABLED, true);
    }

    public long getSearchPauseMilliseconds() {
        return number(Key.SEARCH_PAUSE_MILLISECONDS, 300L);
    }

    public int getShoppingBagMaxItemQuantity() {
        return integer(Key.SHOPPING_BAG_MAX_ITEM_QUANTITY, 10);
    }

    @NonNull
    public String getSizeChartUrl() {
        return string(Key.SIZE_CHART_URL, "https://www.shop.example/size-guide");
    }

    public int getStateMinLength() {
        return integer(Key.STATE_MIN_LENGTH, 2);
    }

    public int getStoreInventoryDataRequestWindowSize() {
        return integer(Key.STORE_INVENTORY_DATA_REQUEST_WINDOW_SIZE, 10);
    }

    public int getStoreInventoryDecisionWindowSize() {
        return integer(Key.STORE_INVENTORY_DECISION_WINDOW_SIZE, 5);
    }

    @NonNull
    public List<String> getStoreNumbersWithCurbsidePickup() {
        // Store numbers come back as strings even when stored as JSON numbers: [101, 202] gives
        // "101" and "202".
        return list(Key.STORE_NUMBERS_WITH_CURBSIDE_PICKUP, Collections.<String>emptyList());
    }

    @Nullable
    public String getValueAddedTaxIdentificationNumber() {
        return string(Key.VALUE_ADDED_TAX_IDENTIFICATION_NUMBER, null);
    }

    public boolean getVisualNavigationEnabled() {
        return bool(Key.VISUAL_NAVIGATION_ENABLED, false);
    }

    @NonNull
    public String getHomeTabMenTileUid() {
        return string(Key.HOME_TAB_MEN_TILE_UID, "");
    }

    @NonNull
    public String getHomeTabWomenTileUid() {
        return string(Key.HOME_TAB_WOMEN_TILE_UID, "");
    }

    @NonNull
    public String getInterpolationRegexPattern() {
        // The default matches double-brace placeholders: in "Hi {{name}}", group 1 captures
        // "name". Each backslash is doubled in the Java literal.
        return string(Key.INTERPOLATION_REGEX_PATTERN, "\\{\\{([^}]+)\\}\\}");
    }

    @NonNull
    public String getInventoryOrganizationCode() {
        return string(Key.INVENTORY_ORGANIZATION_CODE, "");
    }

    public boolean isAccountCvvVisibleEnabled() {
        return bool(Key.ACCOUNT_CVV_VISIBLE_ENABLED, false);
    }

    public boolean isAddressAutocompleteEnabled() {
        return bool(Key.ADDRESS_AUTOCOMPLETE_ENABLED, false);
    }

    public boolean isAdobeExperiencePlatformEnabled() {
        return bool(Key.ADOBE_EXPERIENCE_PLATFORM_ENABLED, false);
    }

    public boolean isAnalyticsEnabled() {
        return bool(Key.ANALYTICS_ENABLED, false);
    }

    public boolean isAndroidPayEnabled() {
        return bool(Key.ANDROID_PAY_ENABLED, false);
    }

    public boolean isAndroidPayShoppingBagEnabled() {
        return bool(Key.ANDROID_PAY_SHOPPING_BAG_ENABLED, false);
    }

    public boolean isAppendOktaAccessTokenToOrderEnabled() {
        return bool(Key.APPEND_OKTA_ACCESS_TOKEN_TO_ORDER_ENABLED, false);
    }

    public boolean isAtgSessionRetentionEnabled() {
        return bool(Key.ATG_SESSION_RETENTION_ENABLED, false);
    }

    public boolean isBagShippingNotificationEnabled() {
        return bool(Key.BAG_SHIPPING_NOTIFICATION_ENABLED, false);
    }

    public boolean isBopisEnabled() {
        // Defaults to on, so this flag stays true until an override or a database row stores
        // something other than "true".
        return bool(Key.BOPIS_ENABLED, true);
    }

    public boolean isBopisPurchaseEnabled() {
        return bool(Key.BOPIS_PURCHASE_ENABLED, true);
    }

    public boolean isCCPAPrivacyPolicyRequired() {
        return bool(Key.CCPA_PRIVACY_POLICY_REQUIRED, false);
    }

    public boolean isCheckoutAcceleratorEnabled() {
        return bool(Key.CHECKOUT_ACCELERATOR_ENABLED, false);
    }

    public boolean isCheckoutGiftingEnabled() {
        return bool(Key.CHECKOUT_GIFTING_ENABLED, true);
    }

    public boolean isCheckoutV2Enabled() {
        return bool(Key.CHECKOUT_V2_ENABLED, true);
    }

    public boolean isClassicGiftCardEnabled() {
        return bool(Key.CLASSIC_GIFT_CARD_ENABLED, true);
    }

    public boolean isCreateAccountMembershipLegalCopyUpdateEnabled() {
        return bool(Key.CREATE_ACCOUNT_MEMBERSHIP_LEGAL_COPY_UPDATE_ENABLED, false);
    }

    public boolean isCreditCardStoredLocallyMaskedEnabled() {
        return bool(Key.CREDIT_CARD_STORED_LOCALLY_MASKED_ENABLED, true);
    }

    public boolean isEGiftCardEnabled() {
        return bool(Key.E_GIFT_CARD_ENABLED, true);
    }

    public boolean isEisEcommBopisInventoryEnabled() {
        return bool(Key.EIS_ECOMM_BOPIS_INVENTORY_ENABLED, false);
    }

    public boolean isEisStoreInventoryEnabled() {
        return bool(Key.EIS_STORE_INVENTORY_ENABLED, false);
    }

    public boolean isEmployeeDiscountEnabled() {
        return bool(Key.EMPLOYEE_DISCOUNT_ENABLED, false);
    }

    public boolean isFabricFirebaseEnabled() {
        return bool(Key.FABRIC_FIREBASE_ENABLED, false);
    }

    public boolean isFusionFiltersCountEnabled() {
        return bool(Key.FUSION_FILTERS_COUNT_ENABLED, false);
    }

    public boolean isGenderAffinityEnabled() {
        return bool(Key.GENDER_AFFINITY_ENABLED, false);
    }

    public boolean isGenderAffinityPreferenceTagEvaluationEnabled() {
        return bool(Key.GENDER_AFFINITY_PREFERENCE_TAG_EVALUATION_ENABLED, false);
    }

    public boolean isHazmatEnabled() {
        return bool(Key.HAZMAT_ENABLED, false);
    }

    public boolean isKlarnaEnabled() {
        return bool(Key.KLARNA_ENABLED, false);
    }

    public boolean isLegalDoNotSellPersonalInfoEnabled() {
        return bool(Key.LEGAL_DO_NOT_SELL_PERSONAL_INFO_ENABLED, false);
    }

    public boolean isLogServiceAnalyticsEnabled() {
        return bool(Key.LOG_SERVICE_ANALYTICS_ENABLED, false);
    }

    public boolean isLogServiceEnabled() {
        return bool(Key.LOG_SERVICE_ENABLED, false);
    }

    public boolean isLogServiceErrorsEnabled() {
        return bool(Key.LOG_SERVICE_ERRORS_ENABLED, false);
    }

    public boolean isLogServiceRequestsEnabled() {
        return bool(Key.LOG_SERVICE_REQUESTS_ENABLED, false);
    }

    public boolean isLowStockBagBadgeEnabled() {
        return bool(Key.LOW_STOCK_BAG_BADGE_ENABLED, false);
    }

    public boolean isLowStockBagBadgeValueEnabled() {
        return bool(Key.LOW_STOCK_BAG_BADGE_VALUE_ENABLED, false);
    }

    public boolean isLoyaltyProgramEnabled() {
        return bool(Key.LOYALTY_PROGRAM_ENABLED, false);
    }

    public boolean isLucidworksAssortmentsEnabled() {
        return bool(Key.LUCIDWORKS_ASSORTMENTS_ENABLED, false);
    }

    public boolean isModelUpdateSemaphoresEnabled() {
        return bool(Key.MODEL_UPDATE_SEMAPHORES_ENABLED, true);
    }

    public boolean isNgcEnabled() {
        return bool(Key.NGC_ENABLED, false);
    }

    public boolean isOktaCreateAccountEnabled() {
        return bool(Key.OKTA_CREATE_ACCOUNT_ENABLED, false);
    }

    public boolean isOktaLoginEnabled() {
        return bool(Key.OKTA_LOGIN_ENABLED, false);
    }

    public boolean isOktaPasswordResetEnabled() {
        return bool(Key.OKTA_PASSWORD_RESET_ENABLED, false);
    }

    public boolean isOktaPasswordResetWebviewEnabled() {
        return bool(Key.OKTA_PASSWORD_RESET_WEBVIEW_ENABLED, false);
    }

    public boolean isPayPalBraintreeEnabled() {
        return bool(Key.PAY_PAL_BRAINTREE_ENABLED, false);
    }

    public boolean isPayPalEnabled() {
        return bool(Key.PAY_PAL_ENABLED, false);
    }

    public boolean isPrivacyPolicyRequired() {
        return bool(Key.PRIVACY_POLICY_REQUIRED, false);
    }

    public boolean isProductAssortmentStaticRefreshEnabled() {
        return bool(Key.PRODUCT_ASSORTMENT_STATIC_REFRESH_ENABLED, false);
    }

    public boolean isProfileDavCheckEnabled() {
        return bool(Key.PROFILE_DAV_CHECK_ENABLED, false);
    }

    public boolean isSearchColorAbbreviationEnabled() {
        return bool(Key.SEARCH_COLOR_ABBREVIATION_ENABLED, false);
    }

    public boolean isSearchMultiTermEnabled() {
        return bool(Key.SEARCH_MULTI_TERM_ENABLED, true);
    }

    public boolean isSearchSynonymsEnabled() {
        return bool(Key.SEARCH_SYNONYMS_ENABLED, false);
    }

    public boolean isSfccEnabled() {
        return bool(Key.SFCC_ENABLED, false);
    }

    public boolean isShapeSecurityEnabled() {
        return bool(Key.SHAPE_SECURITY_ENABLED, false);
    }

    public boolean isShipToStoreWmsShippingAddressEnabled() {
        return bool(Key.SHIP_TO_STORE_WMS_SHIPPING_ADDRESS_ENABLED, false);
    }

    public boolean isShopHomePreviewEnabled() {
        return bool(Key.SHOP_HOME_PREVIEW_ENABLED, false);
    }

    public boolean isSpecialHoursEnabled() {
        return bool(Key.SPECIAL_HOURS_ENABLED, true);
    }

    public boolean isSweatCollectiveDiscountEnabled() {
        return bool(Key.SWEAT_COLLECTIVE_DISCOUNT_ENABLED, false);
    }

    public boolean isTileDebugEnabled() {
        return bool(Key.TILE_DEBUG_ENABLED, false);
    }

    public boolean isTileOnHomeEnabled() {
        return bool(Key.TILE_ON_HOME_ENABLED, true);
    }

    public boolean isTileRendererV2Enabled() {
        return bool(Key.TILE_RENDERER_V2_ENABLED, true);
    }

    public boolean isUpdatedTermsOfUseScreenEnabled() {
        return bool(Key.UPDATED_TERMS_OF_USE_SCREEN_ENABLED, false);
    }

    @NonNull
    public Currency getKlarnaMaximumAmount() {
        return currency(Key.KLARNA_MAXIMUM_AMOUNT, 1000.00);
    }

    @NonNull
    public Currency getKlarnaMinimumAmount() {
        return currency(Key.KLARNA_MINIMUM_AMOUNT, 35.00);
    }

    @NonNull
    public String getKlarnaProxyApiPath() {
        return string(Key.KLARNA_PROXY_API_PATH, "https://payments.shop.example/klarna");
    }

    @NonNull
    public String getKlarnaProxyApiHmacKey() {
        return string(Key.KLARNA_PROXY_API_HMAC_KEY, "");
    }

    @NonNull
    public String getKlarnaProxyApiKey() {
        return string(Key.KLARNA_PROXY_API_KEY, "");
    }

    @NonNull
    public List<String> getKlarnaRestrictedShippingMethodsUids() {
        // Values are compared as text, so a stored number such as 7 comes back as the string "7".
        return list(Key.KLARNA_RESTRICTED_SHIPPING_METHODS_UIDS, Collections.<String>emptyList());
    }

    @NonNull
    public String klarnaTermsConditionsUrl() {
        // This method has no get prefix, yet fromMethod converts the whole name to
        // klarna_terms_conditions_url, so the debug screen lists it like the getters.
        return string(Key.KLARNA_TERMS_CONDITIONS_URL, "https://www.shop.example/klarna/terms");
    }

    @Nullable
    public String getLegalDoNotSellPersonalInfoUrl() {
        return string(Key.LEGAL_DO_NOT_SELL_PERSONAL_INFO_URL, null);
    }

    @NonNull
    public List<String> getLogServiceErrorDenylist() {
        return list(Key.LOG_SERVICE_ERROR_DENYLIST, Collections.<String>emptyList());
    }

    @NonNull
    public List<String> getLogServiceEventNameDenylist() {
        return list(Key.LOG_SERVICE_EVENT_NAME_DENYLIST, Collections.<String>emptyList());
    }

    @NonNull
    public List<String> getLogServiceHeaderAllowList() {
        return list(Key.LOG_SERVICE_HEADER_ALLOW_LIST, Collections.<String>emptyList());
    }

    @NonNull
    public String getLogServiceProxyApiPath() {
        return string(Key.LOG_SERVICE_PROXY_API_PATH, "https://log.shop.example/api");
    }

    @NonNull
    public String getLogServiceProxyHmacKey() {
        return string(Key.LOG_SERVICE_PROXY_HMAC_KEY, "");
    }

    @NonNull
    public String getMarTechApiKey() {
        return string(Key.MAR_TECH_API_KEY, "");
    }

    @Nullable
    public String getMarTechApiPath() {
        return string(Key.MAR_TECH_API_PATH, null);
    }

    @NonNull
    public String getMarTechBusinessUnit() {
        return string(Key.MAR_TECH_BUSINESS_UNIT, "");
    }

    @NonNull
    public String getMarTechSourceSystem() {
        return string(Key.MAR_TECH_SOURCE_SYSTEM, "");
    }

    public int getMaximumSearchHistoryResults() {
        return integer(Key.MAXIMUM_SEARCH_HISTORY_RESULTS, 10);
    }

    public int getMaximumTrendingSearchResults() {
        return integer(Key.MAXIMUM_TRENDING_SEARCH_RESULTS, 10);
    }

    public int getMinimumAddressAutocompleteCharacters() {
        return integer(Key.MINIMUM_ADDRESS_AUTOCOMPLETE_CHARACTERS, 3);
    }

    @Nullable
    public String getNarvarApiPath() {
        return string(Key.NARVAR_API_PATH, null);
    }

    public boolean getNavigationMenuHomeTilesEnabled() {
        return bool(Key.NAVIGATION_MENU_HOME_TILES_ENABLED, false);
    }

    public int getNetworkSessionResetAfterIdleSeconds() {
        // Read as an int: with nothing stored, text that does not parse, or a value past the int
        // range, the result is 1800.
        return integer(Key.NETWORK_SESSION_RESET_AFTER_IDLE_SECONDS, 1800);
    }

    @NonNull
    public String getNgcApiHmacKey() {
        return string(Key.NGC_API_HMAC_KEY, "");
    }

    @NonNull
    public String getNgcApiKey() {
        return string(Key.NGC_API_KEY, "");
    }

    @NonNull
    public String getNgcApiPath() {
        return string(Key.NGC_API_PATH, "https://cart.shop.example/api");
    }

    @NonNull
    public String getOktaCreateAccountEmailInUseError() {
        return string(Key.OKTA_CREATE_ACCOUNT_EMAIL_IN_USE_ERROR, "");
    }

    @NonNull
    public String getOktaCreateAccountPasswordError() {
        return string(Key.OKTA_CREATE_ACCOUNT_PASSWORD_ERROR, "");
    }

    @NonNull
    public String getOmsProxyProxyKey() {
        return string(Key.OMS_PROXY_PROXY_KEY, "");
    }

    @NonNull
    public String getOmsProxyProxyPath() {
        return string(Key.OMS_PROXY_PROXY_PATH, "https://oms.shop.example/api");
    }

    public int getPayLaterNumberOfInstallments() {
        return integer(Key.PAY_LATER_NUMBER_OF_INSTALLMENTS, 4);
    }

    @NonNull
    public String getPayLaterTermsAndConditionsStatement() {
        return string(Key.PAY_LATER_TERMS_AND_CONDITIONS_STATEMENT, "");
    }

    @NonNull
    public String getPlannedOutageEndDateTime() {
        // Read as plain text, not through date(), so the stored text comes back unchanged and
        // unparsed.
        return string(Key.PLANNED_OUTAGE_END_DATE_TIME, "");
    }

    @NonNull
    public String getPrivacyPolicyUrl() {
        return string(Key.PRIVACY_POLICY_URL, "https://www.shop.example/privacy-policy");
    }

    public int getProductAssortmentStalenessSeconds() {
        return integer(Key.PRODUCT_ASSORTMENT_STALENESS_SECONDS, 3600);
    }

    public boolean getProductReviewPhotosEnabled() {
        return bool(Key.PRODUCT_REVIEW_PHOTOS_ENABLED, false);
    }

    public long getReauthDelayMilliseconds() {
        return number(Key.REAUTH_DELAY_MILLISECONDS, 900000L);
    }

    public int getRegionalBestSellersSeeAllLimit() {
        return integer(Key.REGIONAL_BEST_SELLERS_SEE_ALL_LIMIT, 50);
    }

    @NonNull
    public String getReturnPolicyUrl() {
        return string(Key.RETURN_POLICY_URL, "https://www.shop.example/return-policy");
    }

    @NonNull
    public String getScene7ImagePath() {
        return string(Key.SCENE7_IMAGE_PATH, "https://images.shop.example/is/image/catalog");
    }

    @NonNull
    public String getSearchApiHmacKey() {
        return string(Key.SEARCH_API_HMAC_KEY, "");
    }

    @NonNull
    public String getSearchApiPath() {
        return string(Key.SEARCH_API_PATH, "https://search.shop.example/api");
    }

    @NonNull
    public List<Integer> getSearchRelevanceScores() {
        // A stored [10, 5.5, "3"] gives 10, 5, 3. A single non-numeric element makes the whole
        // list fall back to empty.
        return integers(Key.SEARCH_RELEVANCE_SCORES, Collections.<Integer>emptyList());
    }

    @Nullable
    public String getSfmcAccessToken() {
        return string(Key.SFMC_ACCESS_TOKEN, null);
    }

    @Nullable
    public String getSfmcAppEndpoint() {
        return string(Key.SFMC_APP_ENDPOINT, null);
    }

    @Nullable
    public String getSfmcAppId() {
        return string(Key.SFMC_APP_ID, null);
    }

    @Nullable
    public String getSfmcContactKey() {
        return string(Key.SFMC_CONTACT_KEY, null);
    }

    @Nullable
    public String getSfmcMid() {
        return string(Key.SFMC_MID, null);
    }

    public boolean getSfmcPushAnalyticsEnabled() {
        return bool(Key.SFMC_PUSH_ANALYTICS_ENABLED, false);
    }

    public boolean getSfmcPushEnabled() {
        return bool(Key.SFMC_PUSH_ENABLED, false);
    }

    public boolean getSfmcPushInboxEnabled() {
        return bool(Key.SFMC_PUSH_INBOX_ENABLED, false);
    }

    @NonNull
    public String getShapeSecurityStack() {
        return string(Key.SHAPE_SECURITY_STACK, "");
    }

    public boolean getShapeStageBypassEnabled() {
        return bool(Key.SHAPE_STAGE_BYPASS_ENABLED, false);
    }

    @NonNull
    public String getShippingHelpUrl() {
        return string(Key.SHIPPING_HELP_URL, "https://www.shop.example/help/shipping");
    }

    @NonNull
    public JsonObject getSslPins() {
        // The stored text is parsed again on every call, and a new empty object is made when
        // nothing is stored. Each caller therefore gets its own JsonObject and can change it
        // without affecting later reads.
        return json(Key.SSL_PINS, new JsonObject());
    }

    @NonNull
    public String getStoreInventoryApiKey() {
        return string(Key.STORE_INVENTORY_API_KEY, "");
    }

    @NonNull
    public String getStoreInventoryApiPath() {
        return string(Key.STORE_INVENTORY_API_PATH, "https://inventory.shop.example/api");
    }

    @NonNull
    public List<String> getStoreInventoryExclusions() {
        return list(Key.STORE_INVENTORY_EXCLUSIONS, Collections.<String>emptyList());
    }

    public int getTrendingSearchStalenessSeconds() {
        return integer(Key.TRENDING_SEARCH_STALENESS_SECONDS, 86400);
    }

    @NonNull
    public String getWebAppBaseUrl() {
        return string(Key.WEB_APP_BASE_URL, "https://www.shop.example");
    }

    @NonNull
    public String xBorderShippingAddressShippingRestrictionError() {
        // The name converts to x_border_shipping_address_shipping_restriction_error, which matches
        // its constant, so the debug screen can override it even without a get prefix.
        return string(Key.X_BORDER_SHIPPING_ADDRESS_SHIPPING_RESTRICTION_ERROR, "");
    }

    @NonNull
    public String getYantriksApiKey() {
        return string(Key.YANTRIKS_API_KEY, "");
    }

    @Nullable
    public String getYantriksApiPath() {
        return string(Key.YANTRIKS_API_PATH, null);
    }

    @Nullable
    public String getAtgAfterpayProxyApiHmacKey() {
        return string(Key.ATG_AFTERPAY_PROXY_API_HMAC_KEY, null);
    }

    @NonNull
    public String getAtgAfterpayProxyApiKey() {
        return string(Key.ATG_AFTERPAY_PROXY_API_KEY, "");
    }

    @NonNull
    public String getAtgAfterpayProxyApiPath() {
        return string(Key.ATG_AFTERPAY_PROXY_API_PATH, "https://payments.shop.example/afterpay");
    }

    public boolean isCheckoutTermsAndConditionsRequired() {
        return bool(Key.CHECKOUT_TERMS_AND_CONDITIONS_REQUIRED, false);
    }

    @NonNull
    public String getInternetProbeHost() {
        // Host and port are separate keys, so overriding the host alone keeps the port at its own
        // source.
        return string(Key.INTERNET_PROBE_HOST, "8.8.8.8");
    }

    public int getInternetProbePort() {
        return integer(Key.INTERNET_PROBE_PORT, 53);
    }

    @NonNull
    public String getOktaOrgUrl() {
        return string(Key.OKTA_ORG_URL, "https://login.shop.example");
    }

    @NonNull
    public String getOktaClientId() {
        return string(Key.OKTA_CLIENT_ID, "");
    }

    @NonNull
    public String getOktaRedirectUri() {
        // The default is a custom-scheme URI: a scheme followed directly by a path, with no host.
        return string(Key.OKTA_REDIRECT_URI, "com.veldevan.shop:/callback");
    }
}
