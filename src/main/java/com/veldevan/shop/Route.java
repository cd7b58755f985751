/*
 * Represents an in-app navigation target as a path plus a string-to-string parameter map, built
 * from a URL string, an Android Uri, or a path with a ready map. The static parse method turns a
 * URL into a Route and keeps the Uri-based result only when its path equals one of the Path
 * constants. Otherwise it falls back to a manual query split, then a story-path check, and finally
 * the invalid-path route. Constructors fill in per-path defaults from defaultParameters without
 * overwriting keys already given, then copy URL query values over them. Nearly every typed
 * accessor reads or writes one key of the shared params map, so toUri, toUrlString and
 * getAnalyticsSafeUrl reflect whatever the setters have stored, while the calling context, data
 * object, schemed flag and user-action flag live outside the map.
 */
package com.veldevan.shop;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.Logger;
import com.veldevan.kernel.StringUtil;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.DataObject;
import com.veldevan.shop.model.FilterContext;
import com.veldevan.shop.model.ProfileAddress;
import com.veldevan.shop.model.Region;
import com.veldevan.shop.service.AnalyticsService;
import com.veldevan.shop.util.CallingContext;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Instances are mutable, and the params map is stored by reference, so a map passed to the
 * three-argument constructor is the same map that later getters and setters read and change.
 */
public class Route {
    /**
     * Assigned once in the three-argument constructor, from the parsed URL's path, from
     * splitQuery's prefix, or as the empty string when the URL string is null or empty.
     */
    @NonNull
    private final String path;

    /**
     * Getters return null both for an absent key and for a key whose value was stored as null,
     * which several setters do when given null.
     */
    @NonNull
    private final Map<String, String> params;

    /**
     * Set to a Region built with null when the route is constructed on the main thread; it can be
     * replaced at any time through setDataObject.
     */
    @Nullable
    private DataObject dataObject;

    /**
     * True only for routes built from a Uri whose scheme is non-empty; the string constructors
     * leave it false.
     */
    private boolean schemed;

    /**
     * Set only by markUserAction; no method here clears it again.
     */
    private boolean userAction;

    /**
     * Supplies the activity that getContext returns. parse substitutes a fresh CallingContext when
     * given null, but the constructors and setCallingContext store null as given.
     */
    @Nullable
    private CallingContext callingContext;

    /**
     * Query keys under which each accessor stores its value in params. A value read from a URL
     * lands under the same key, so a query such as sku=123 is exactly what getSku later returns.
     */
    public static final class Parameter {
        // Address
        public static final String ADDRESS = "address";
        /**
         * defaultParameters fills this key with the billing address type's enum name for the add
         * and edit credit card paths.
         */
        public static final String ADDRESS_TYPE = "address_type";

        // Credit card
        public static final String CREDIT_CARD = "credit_card";

        // Store
        public static final String STORE = "store";

        // Browser
        public static final String TARGET_URL = "target_url";

        // Compose email
        public static final String EMAIL = "email";
        public static final String SUBJECT = "subject";
        public static final String BODY = "body";
        /**
         * These two keys are camel case, unlike most others here, so a URL must spell them ccList
         * and bccList for getCcList and getBccList to see the values.
         */
        public static final String CC_LIST = "ccList";
        public static final String BCC_LIST = "bccList";

        // Telephone
        public static final String PHONE_NUMBER = "phone_number";

        // Story
        public static final String STORY = "story";
        /**
         * isAutoPlayVideo reads this key as true only when the value is exactly 1;
         * setAutoPlayVideo writes either 1 or 0.
         */
        public static final String AUTO_PLAY_VIDEO = "auto_play_video";

        // Product
        public static final String PRODUCT = "product";
        public static final String SKU = "sku";
        public static final String SLUG = "slug";
        public static final String PRODUCT_SIZE = "product_size";
        public static final String PRODUCT_COLOR = "product_color";

        // Subtitle
        public static final String SUBTITLE = "subtitle";

        // Product category list
        public static final String PAGE = "page";
        public static final String TITLE = "title";
        public static final String SCREEN_TITLE = "screen_title";
        public static final String PARENT_ROUTE_PATH = "parent_route_path";
        public static final String PRODUCT_CATEGORY = "product_category";
        public static final String PRODUCT_ASSORTMENT = "product_assortment";

        // Product list
        public static final String FILTERED_PRODUCT_ASSORTMENT = "filtered_product_assortment";
        /**
         * This key begins with a slash, so a URL query must use that exact spelling, and
         * Uri.Builder's appendQueryParameter percent-encodes the slash when the key is written
         * back out.
         */
        public static final String SEARCH_TERM = "/search_term";
        public static final String ANALYTICS_INVOKER_NAME = "analytics_invoker_name";
        /**
         * Flag key: isLegacyProductFeatures treats only the value 1 as set, and
         * enableLegacyProductFeatures is the only method here that writes it.
         */
        public static final String LEGACY_PRODUCT_FEATURES = "legacy_product_features";
        public static final String TILE = "tile";

        public static final String LEGACY_SELF_CARE_ATTRIBUTE = "legacy_self_care_attribute";

        public static final String HOME_TILE = "home_tile";

        public static final String ORDER = "order";

        public static final String GIFT_CARD = "gift_card";

        public static final String QUANTITY = "quantity";
        public static final String AMOUNT = "amount";

        public static final String COMMERCE_ITEM = "commerce_item";
        public static final String CID = "cid";

        public static final String FALLBACK_ALERT_CONFIRMATION_TITLE = "fallback_alert_confirmation_title";
        /**
         * Stored in URLs as fallback_alert_message, which is the key that getFallbackAlertMessage
         * and setFallbackAlertMessage use.
         */
        public static final String FALLBACK_ALERT_CONFIRMATION_MESSAGE = "fallback_alert_message";

        public static final String AUTHORITY = "authority";
        public static final String SHOP_HOME_EXPERIENCE = "shop_home_experience";
        public static final String IMPRESSION_CANDIDATE = "impression_candidate";
        public static final String FILTER_CONTEXT = "filter_context";
        public static final String PRODUCT_WWMT = "product_wwmt";
        public static final String FUSION_ID = "fusion_id";
        public static final String SEARCH_SECTION_ORDER = "search_section_order";
        /**
         * getPresentationStyle checks ROOT before MODAL, so a route carrying both keys with the
         * value 1 is presented as root.
         */
        public static final String MODAL = "modal";
        public static final String ROOT = "root";

        /**
         * Read as true only for the value 1; setBlockPopToIfFound writes 1 or 0.
         */
        public static final String BLOCK_POP_TO_IF_FOUND = "block_pop_to_if_found";

        public static final String DISCOUNT_CODE = "discount_code";
        /**
         * Holds a single comma-separated string that getFeedbackChoices splits into a list.
         */
        public static final String FEEDBACK_CHOICES = "feedback_choices";
        public static final String MESSAGE = "message";
        public static final String URI = "uri";
        public static final String CHANNEL = "channel";
        public static final String FALLBACK_CHANNEL = "fallback_channel";
        public static final String DATA_NAME = "data_name";
    }

    /**
     * Path strings that parse accepts directly. parse reads every public field of this class by
     * reflection and compares each value with the parsed path, so adding a constant here is what
     * lets a new path survive that check.
     */
    public static final class Path {
        //privacy policy financial awareness
        public static final String privacyPolicyFinancialIncentivesNotice = "/privacy_policy_financial";
        // Routes
        public static final String account = "/account";
        public static final String earlyAccessTest = "/early_access_test";
        public static final String addToBag = "/add_to_bag";
        public static final String addToSaveForLater = "/add_to_save_for_later";
        public static final String addCreditCard = "/add_credit_card";
        public static final String editCreditCard = "/edit_credit_card";
        public static final String addAddress = "/add_address";
        public static final String editAddress = "/edit_address";
        public static final String addToBopisBag = "/add_to_bopis_bag";
        public static final String addGiftCard = "/add_gift_card";
        public static final String addWishlist = "/add_wishlist";
        public static final String addWishlistItem = "/add_wishlist_item";
        public static final String addProductSkuFavorite = "/add_product_sku_favorite";
        public static final String addressList = "/address_list";
        public static final String forgotPassword = "/forgot_password";
        public static final String saveForLaterList = "/save_for_later_list";
        public static final String logout = "/logout";
        public static final String benefitInfoPage = "/benefit_info_page";
        public static final String categoryVisualNavigation = "/category_visual_navigation";
        public static final String sms = "/sms";
        public static final String checkout = "/checkout";
        public static final String creditCardList = "/credit_card_list";
        public static final String creditCardAddressList = "/credit_card_address_list";
        public static final String createAccount = "/create_account";
        public static final String createAccountAttempt = "/create_account_attempt";
        public static final String acceptTermsOfUse = "/accept_terms_of_use";
        public static final String checkoutCreditCardList = "/checkout_credit_card_list";
        public static final String checkoutPaymentMethodTypeList = "/checkout_payment_method_type_list";
        public static final String checkoutGiftingMessage = "/checkout_gift_message";
        public static final String checkoutGiftCardList = "/checkout_gift_card_list";
        public static final String checkoutAddressList = "/checkout_address_list";
        public static final String shipToGuestName = "/ship_to_guest_name";
        public static final String checkoutConfirmation = "/checkout_confirmation";
        public static final String classicGiftCards = "/classic_gift_cards";
        public static final String closet = "/closet";
        public static final String communityHub = "/community_hub";
        public static final String communityNow = "/community_now";
        public static final String communityStoryPost = "/community_story_post";
        public static final String communityVideoPlayer = "/community_video_player";
        public static final String communityCarriesOn = "/community_carries_on";
        public static final String communityStoriesHub = "/community_stories_hub";
        public static final String communityStoriesHubFilterList = "/community_stories_hub_filter_list";
        public static final String sendFeedback = "/send_feedback";
        public static final String email = "/email";
        public static final String inspiredByYou = "/inspired_by_you";
        public static final String fromYourQuiz = "/from_your_quiz";
        public static final String callPhone = "/call_phone";
        public static final String close = "/close";
        public static final String debug = "/debug";
        public static final String debugDeepLinkHistory = "/debug_deep_links";
        public static final String debug_style_guide = "/debug_style_guide";
        public static final String debugKlarnaTokenFragment = "/debug_klarna_token";
        public static final String debugShopHomeExperiences = "/debug_shop_home_experiences";
        public static final String debugShopHomeExperience = "/debug_shop_home_experience";
        public static final String debugStorage = "/debug_storage";
        public static final String networkCalls = "/debug_network_calls";
        public static final String debugTilesList = "/debug_tiles_list";
        public static final String debugTile = "/debug_tile";
        public static final String debugConfigSettings = "/debug_config_settings";
        public static final String debugTileRoutesCheck = "/debug_tile_routes_check";
        public static final String discountList = "/discount_list";
        public static final String applyDiscountCode = "/apply_discount_code";
        public static final String eGiftCard = "/egift_cards";
        public static final String footwearReveal = "/footwear_reveal";
        public static final String changePassword = "/change_password";
        public static final String hemmingPolicy = "/hemming_policy";
        public static final String favoriteList = "/favorite_list";
        public static final String interactiveStory = "/interactive_story";
        public static final String stores = "/stores";
        public static final String storeInventory = "/store_inventory";
        public static final String genderSelection = "/gender_selection";
        public static final String giftCardList = "/gift_card_list";
        public static final String giftCardProductList = "/gift_card_product_list";
        public static final String giftGuide = "/gift_guide";
        public static final String idvsLoyaltyAwareness = "/idvs_loyalty_awareness";
        public static final String idvsLoyaltyVerification = "/idvs_loyalty_verification";
        public static final String idvsLoyaltyVerificationConfirmation = "/idvs_loyalty_verification_confirmation";
        public static final String idvsSwcAwareness = "/idvs_swc_awareness";
        public static final String idvsSwcVerification = "/idvs_swc_verification";
        public static final String idvsSwcVerificationConfirmation = "/idvs_swc_verification_confirmation";
        public static final String login = "/login";
        public static final String loginAttempt = "/login_attempt";
        public static final String loyaltyBenefits = "/loyalty_benefits";
        public static final String loyaltyMemberHub = "/loyalty_member_hub";
        public static final String veldevanStudio = "/veldevan_studio";
        public static final String marketingRedirect = "/marketing_redirect";
        public static final String memberOnboarding = "/member_onboarding";
        public static final String addToCalendar = "/add_to_calendar";
        public static final String startup = "/startup";
        public static final String startupCheckStorageSpace = "/startup_check_storage_space";
        public static final String startupDetectForceUpgrade = "/startup_detect_force_upgrade";
        public static final String startupDetectJailbreak = "/startup_detect_jailbreak";
        public static final String startupSelectRegion = "/startup_select_region";
        public static final String startupInitIdentity = "/startup_init_identity";
        public static final String startupDownloadAppDB = "/startup_download_app_db";
        public static final String startupDownloadRegionDB = "/startup_download_region_db";
        public static final String startupDownloadStoreDB = "/startup_download_store_db";
        public static final String startupSetupStoreId = "/startup_setup_store_id";
        /**
         * parse returns a route with this path when no other step produced one, and isInvalidPath
         * tests for it.
         */
        public static final String internalRouteParsingError = "/invalid_path";
        public static final String legalConsent = "/legal_consent";
        public static final String legalDoNotSellPersonalInfoPolicy = "/legal_do_not_sell_personal_info_policy";
        public static final String swrveEvent = "/swrve_event";
        public static final String onboardingLocationSoftAsk = "/onboarding_location_soft_ask";
        public static final String onboardingPushSoftAsk = "/onboarding_push_soft_ask";
        public static final String openBrowser = "/open_browser";
        public static final String orderDetails = "/order_details";
        public static final String orderProductUnavailable = "/order_product_unavailable";
        public static final String orders = "/orders";
        public static final String paymentTypeList = "/payment_type_list";
        public static final String payPal = "/paypal";
        public static final String afterpayPayment = "/afterpay_payment";
        public static final String privacyPolicy = "/privacy_policy";
        public static final String product = "/product";
        public static final String productAssortmentFilters = "/product_assortment_filters";
        public static final String productCategoryList = "/product_category_list";
        public static final String productList = "/product_list";
        public static final String productReviews = "/product_reviews";
        public static final String productSearch = "/product_search";
        public static final String productSortList = "/product_sort_list";
        public static final String story = "/story";
        public static final String regionList = "/region_list";
        public static final String returnPolicy = "/return_policy";
        public static final String shareCompleted = "/share_completed";
        public static final String shippingHelp = "/shipping_help";
        public static final String shippingMethods = "/shipping_methods";
        public static final String shopHome = "/shop_home";
        public static final String storage = "/storage";
        public static final String store = "/store";
        public static final String sweatlifeFilter = "/sweat_life_filter";
        public static final String tap = "/tap";
        public static final String switchStore = "/switch_store";
        public static final String bopisOrders = "/bopis_orders";
        public static final String bopisStoreSelector = "bopis_store_selector";
        public static final String profile = "/profile";
        public static final String dynamicPage = "/dynamic_page";
        public static final String reauth = "/reauth";
        public static final String regionalBestSellers = "/regional_best_seller";
        public static final String removeDiscountCode = "/remove_discount_code";
        public static final String removeFromSaveForLater = "/remove_from_save_for_later";
        public static final String removeFromBag = "/remove_from_bag";
        public static final String removeFromBopisBag = "/remove_from_bopis_bag";
        public static final String removeWishlist = "/remove_wishlist";
        public static final String removeWishlistItem = "/remove_wishlist_item";
        public static final String removeProductSkuFavorite = "/remove_product_sku_favorite";
        public static final String save = "/save";
        public static final String shoppingBag = "/shopping_bag";
        public static final String teamCanada = "/team_canada";
        public static final String termsOfUse = "/terms_of_use";
        public static final String videoPlayer = "/video_player";
        public static final String webPage = "/web_page";
        public static final String welcomeQuizConclusion = "/welcome_quiz_conclusion";
        public static final String wishlistList = "/wish_list_list";
        public static final String wishlistDetail = "/wish_list_detail";
        public static final String shaken = "/shaken";
        public static final String hubPostFeature = "/hub_post_feature";
        public static final String hubFeed = "/hub_feed";
        public static final String internalShopHomeV2 = "/internal_shop_home_v2";
        public static final String filterInteraction = "/filter_interaction";
        public static final String wwmtDetail = "/wwmt_detail";
        public static final String event = "/event";
        public static final String hubPostEvent = "/hub_post_event";
        public static final String injectedTilesDemo = "/injected_tiles_demo";
        public static final String installmentPay = "/installment_pay";
        public static final String klarnaAuthorizeScreen = "/klarna_authorize_screen";
    }

    /**
     * Maps a path to parameters that applyDefaults copies into a route's map when the key is
     * absent. It is filled once by the static block below, and since it is a public mutable
     * HashMap, entries added later also take effect for routes built afterwards.
     */
    public static final Map<String, Map<String, String>> defaultParameters;

    static {
        defaultParameters = new HashMap<>();
        // Both credit card paths default address_type to this constant's enum name, so a route to
        // /add_credit_card with no address_type gets the string billing.
        ProfileAddress.AddressType billingAddressType = ProfileAddress.AddressType.billing;

        Map<String, String> addCreditCardParameters = new HashMap<>();
        addCreditCardParameters.put(Parameter.ADDRESS_TYPE, billingAddressType.name());
        // Each default map is a separate HashMap, so changing the add entry leaves the edit entry
        // untouched.
        defaultParameters.put(Path.addCreditCard, addCreditCardParameters);

        Map<String, String> editCreditCardParameters = new HashMap<>();
        editCreditCardParameters.put(Parameter.ADDRESS_TYPE, billingAddressType.name());
        defaultParameters.put(Path.editCreditCard, editCreditCardParameters);
    }

    /**
     * Delegates with an empty map, so the path string is itself parsed as a URL and any query it
     * contains becomes parameters.
     */
    public Route(@NonNull String path, @Nullable CallingContext callingContext) {
        this(path, callingContext, new HashMap<>());
    }

    /**
     * Query parameters are pulled from the Uri first; uri.getPath() carries no query, so the
     * delegated constructor only applies defaults to that map. A Uri with a scheme, path /product
     * and query sku=1 yields path /product, params sku=1, and schemed true.
     */
    public Route(@NonNull Uri uri, @Nullable CallingContext callingContext) {
        this(uri.getPath(), callingContext, parseQueryParams(uri));

        // Has to come after the this(...) call, because Java requires delegation first; the
        // three-argument constructor leaves the flag false until this line sets it.
        schemed = !TextUtils.isEmpty(uri.getScheme());
    }

    /**
     * Accepts a null or empty urlString, which leaves path empty and params unchanged, apart from
     * the main-thread data object.
     */
    public Route(@Nullable String urlString, @Nullable CallingContext callingContext, @NonNull Map<String, String> params) {
        String path = "";

        if (!TextUtils.isEmpty(urlString)) {
            try {
                Uri uri = Uri.parse(urlString);
                path = uri.getPath();
                // Defaults go in before the query loop. A query value for the same key then
                // replaces the default, while a key already present in the caller's map keeps its
                // own value over the default.
                applyDefaults(path, params);

                Set<String> queryParameterNames = uri.getQueryParameterNames();

                for (String queryParameterName : queryParameterNames) {
                    List<String> queryParameterValues = uri.getQueryParameters(queryParameterName);

                    // Only the first value of a repeated key is kept, so a=1&a=2 stores a=1.
                    if (queryParameterValues != null && queryParameterValues.size() > 0) {
                        params.put(queryParameterName, queryParameterValues.get(0));
                    }
                }
            } catch (Throwable error) {
                // Any failure is reported and logged, including the exception the query methods
                // throw for an opaque URI. The string is then split by hand instead.
                AnalyticsService.getInstance()
                                  .logUnexpectedError(new UriParsingException(urlString, error));
                Logger.w("Route", error.toString());

                applyDefaults(path, params);

                // When the string has a usable query, its prefix becomes the path and its pairs
                // overwrite the same keys in params; when splitQuery returns null, the path stays
                // as it was before the failure.
                Pair<String, Map<String, String>> splitPair = Route.splitQuery(urlString);

                if (splitPair != null) {
                    path = splitPair.first;

                    for (Map.Entry<String, String> entry : splitPair.second.entrySet()) {
                        params.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }

        this.path = path;

        this.callingContext = callingContext;
        this.params = params;

        // Routes created on the main thread get a default data object
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            // Routes built on any other thread keep a null data object until setDataObject is
            // called.
            this.dataObject = new Region(null);
        }
    }

    /**
     * Builds the parameter map for the Uri constructor. For hierarchical Uris each key takes
     * getQueryParameter's value, which is the first value, decoded. A value spelled as the literal
     * string null is dropped, so page=null leaves page absent.
     */
    private static HashMap<String, String> parseQueryParams(@NonNull Uri uri) {
        HashMap<String, String> queryParamsTemp = new HashMap<>();

        if (uri.isHierarchical()) {
            Set<String> paramNames = uri.getQueryParameterNames();
            if (paramNames != null) {
                for (String paramName : paramNames) {
                    String value = uri.getQueryParameter(paramName);
                    if (!"null".equals(value)) {
                        queryParamsTemp.put(paramName, value);
                    }
                }
            }
        } else {
            // Non-hierarchical URIs are reported and split manually
            AnalyticsService.getInstance()
                              .logUnexpectedError(new UriParsingException(uri.toString()));
            // The raw string is split here instead of using the query methods. Only the pairs are
            // kept, because the constructor takes the path from uri.getPath(); values from this
            // branch are not percent-decoded.
            Pair<String, Map<String, String>> splitPair = Route.splitQuery(uri.toString());
            if (splitPair != null) {
                queryParamsTemp.putAll(splitPair.second);
            }
        }
        return queryParamsTemp;
    }

    /**
     * The name some callers use for {@link #parse}.
     */
    @Nullable
    public static Route fromUrl(@Nullable String urlString, @Nullable CallingContext callingContext) {
        return parse(urlString, callingContext);
    }

    @Nullable
    public static Route parse(@Nullable String urlString,
                              @Nullable CallingContext callingContext) {

        if (TextUtils.isEmpty(urlString)) {
            return null;
        }

        // Replacing null here means every route returned after this point carries a non-null
        // calling context.
        if (callingContext == null) {
            callingContext = new CallingContext();
        }

        Uri parsedUri = Uri.parse(urlString);
        // Opaque strings, such as a scheme followed directly by text without a slash, are only
        // reported here and then go on to the fallback steps after this block.
        if (parsedUri.isOpaque()) {
            // Report uri parsing error
            AnalyticsService.getInstance()
                              .logUnexpectedError(new UriParsingException(urlString));
        } else {
            // Goes through parseQueryParams and sets schemed from the scheme; the path check below
            // decides whether this route is returned or discarded.
            Route route = new Route(parsedUri, callingContext);
            String routePath = route.getPath();
            boolean isKnownPath = false;

            // Only accept paths declared in Route.Path
            if (routePath != null) {
                // getFields returns only public fields, so every constant in Path is compared.
                // Reading a static field ignores the object passed to get, which is why any object
                // works as the argument.
                for (Field field : Path.class.getFields()) {
                    try {
                        if (Objects.equals(field.get(new Object()), routePath)) {
                            isKnownPath = true;
                            break;
                        }
                    } catch (IllegalAccessException | IllegalArgumentException e) {
                        // A failed read is logged and the loop moves on to the next field, so one
                        // bad field does not stop the match.
                        Logger.e("Route", "Error checking Route.Path existence.", e);
                    }
                }
            }

            // A Uri-parsed route whose path is not a Path constant is dropped, and the raw string
            // is reparsed by the steps below.
            if (isKnownPath) {
                return route;
            }
        }

        // Fall back to splitting the query manually
        Pair<String, Map<String, String>> splitQuery = Route.splitQuery(urlString);
        // On a match, the text before ? becomes the path, which the three-argument constructor
        // parses again, and the split pairs become the starting map. For /product?sku=1 this gives
        // path /product and sku=1.
        if (splitQuery != null) {
            return new Route(splitQuery.first, callingContext, splitQuery.second);
        }

        // Check for story page
        if (urlString.contains("/story/")) {
            // Reached only when there is no usable query. The story value is the text between the
            // first /story/ and either the next /story/ or the end, so /x/story/abc gives abc.
            String stringWithStory = urlString.split("/story/", -1)[1];
            Route route = new Route(Route.Path.story, callingContext);
            // The route is built from the constant first, and then the story value is put straight
            // into its live map.
            route.getParams().put(Parameter.STORY, stringWithStory);
            return route;
        }

        // Last resort; isInvalidPath returns true for this route.
        return new Route(Route.Path.internalRouteParsingError, callingContext);
    }

    @Nullable
    private static Pair<String, Map<String, String>> splitQuery(@Nullable String urlString) {
        final String delimiter = "?";
        final String equal = "=";
        final String and = "&";
        if (urlString.contains(delimiter)) {
            String path = urlString.substring(0, urlString.indexOf(delimiter));
            int queryStart = urlString.indexOf("?");

            // For /product?sku=1 the ? is at index 8 and the length is 14, so both 8 > 2 and 8 <
            // 11 hold; for /a?x=1 the ? is at index 2 and null is returned.
            if (queryStart > 2 && queryStart < (urlString.length() - 3)) {
                String query = urlString.substring(queryStart + 1);
                String[] split = query.split(and);
                Map<String, String> queryPairs = new HashMap<>();
                boolean containsNull = split == null || split.length == 0;
                if (!containsNull) {
                    for (String keyValue : split) {
                        if (keyValue == null) {
                            containsNull = true;
                            break;
                        }
                    }
                }
                if (containsNull == false) {
                    for (String keyValue : split) {
                        // A limit of 2 splits on the first = only, so a=b=c stores key a with
                        // value b=c, while a piece with no = yields one part and is skipped.
                        String[] parameters = keyValue.split(equal, 2);
                        if (parameters.length == 2) {
                            queryPairs.put(parameters[0], parameters[1]);
                        }
                    }
                }
                // When the split leaves no pieces, as for a query made only of ampersands, the
                // path is still returned with an empty map.
                return new Pair<>(path, queryPairs);
            }
        }

        return null;
    }

    /**
     * Copies the path's default entries into params only where the key is absent. A key present
     * with a null value counts as present and keeps its null, and a path with no defaults leaves
     * params unchanged.
     */
    private static void applyDefaults(@NonNull String path, @NonNull Map<String, String> params) {
        Map<String, String> defaultParams = defaultParameters.get(path);

        if (defaultParams != null) {
            for (Map.Entry<String, String> entry : defaultParams.entrySet()) {
                if (!params.containsKey(entry.getKey())) {
                    params.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    @NonNull
    private String buildUrl(@NonNull Map<String, String> params) {
        Uri.Builder uriBuilder = new Uri.Builder();

        uriBuilder.appendPath(this.path);

        for (String key : params.keySet()) {
            // Uri.encode returns null for null, so a key stored with a null value is written as
            // key=null, which parseQueryParams drops when the string is parsed back.
            uriBuilder.appendQueryParameter(key, params.get(key));
        }

        return uriBuilder.build().toString();
    }

    public @Nullable CallingContext getCallingContext() {
        return callingContext;
    }

    public void setCallingContext(@Nullable CallingContext callingContext) {
        this.callingContext = callingContext;
    }

    /**
     * The activity of the calling context, or null when there is none.
     */
    public @Nullable Context getContext() {
        return callingContext == null ? null : callingContext.getActivity();
    }

    /**
     * Whether the device has what the route needs: for /sms and /call_phone, telephony.
     */
    public boolean isRouteAvailable(@NonNull Context context) {
        if (Path.sms.equals(path) || Path.callPhone.equals(path)) {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        }
        // Every path other than the two telephony ones counts as available without checking the
        // device.
        return true;
    }

    /**
     * Marks the route as started by a tap of the user rather than by the app.
     */
    public void markUserAction() {
        userAction = true;
    }

    public @NonNull String getPath() {
        return this.path;
    }

    /**
     * Returns the live map rather than a copy, so callers can add keys directly, as the story
     * fallback in parse does.
     */
    public Map<String, String> getParams() {
        return params;
    }

    public @NonNull Uri toUri() {
        // path() takes the path string as given, so the resulting Uri's path equals getPath, with
        // no scheme or authority; query order follows the map's iteration order.
        Uri.Builder uriBuilder = new Uri.Builder().path(this.path);

        for (String key : this.params.keySet()) {
            uriBuilder.appendQueryParameter(key, params.get(key));
        }

        return uriBuilder.build();
    }

    public @NonNull String toUrlString() {
        // Writes raw parameter values; getAnalyticsSafeUrl produces the same form with listed
        // values hashed.
        return buildUrl(this.params);
    }

    /**
     * Copies params, then replaces the value of each configured blacklisted key that is present
     * with StringUtil.sha256Hex of that value. Other keys and this route's own map stay unchanged;
     * a route with email and page, where only email is listed, keeps page as is.
     */
    public @NonNull String getAnalyticsSafeUrl() {
        Map<String, String> sanitizedParams = new HashMap<>(this.params);

        for (String paramName : Config.getInstance().getAnalyticsBlacklistedRouteParameters()) {
            // containsKey also matches keys whose value is null, so the hash call can receive a
            // null value.
            if (this.params.containsKey(paramName)) {
                String paramValue = this.params.get(paramName);
                sanitizedParams.put(paramName, StringUtil.sha256Hex(paramValue));
            }
        }

        return buildUrl(sanitizedParams);
    }

    public String getLegacySelfCareAttribute() {
        return params.get(Parameter.LEGACY_SELF_CARE_ATTRIBUTE);
    }

    public void setLegacySelfCareAttribute(@Nullable String legacySelfCareAttribute) {
        // Like the other setters, null is stored as a value instead of removing the key, so
        // getParams still contains the key and the URL builders write it out.
        params.put(Parameter.LEGACY_SELF_CARE_ATTRIBUTE, legacySelfCareAttribute);
    }

    // Address

    public String getAddress() {
        return params.get(Parameter.ADDRESS);
    }

    public void setAddress(String address) {
        params.put(Parameter.ADDRESS, address);
    }

    public String getCreditCard() {
        return params.get(Parameter.CREDIT_CARD);
    }

    public void setCreditCard(String creditCard) {
        params.put(Parameter.CREDIT_CARD, creditCard);
    }

    @Nullable
    public String getParentRoutePath() {
        return params.get(Parameter.PARENT_ROUTE_PATH);
    }

    public void setParentRoutePath(@NonNull String parentRoutePath) {
        params.put(Parameter.PARENT_ROUTE_PATH, parentRoutePath);
    }

    /**
     * Routes made by parse's fallback steps use the string constructors, so for them this is
     * false.
     */
    public boolean isSchemed() {
        return this.schemed;
    }

    //Store
    public @Nullable String getStore() {
        return params.get(Parameter.STORE);
    }

    public void setStore(@Nullable String storeId) {
        params.put(Parameter.STORE, storeId);
    }

    //Authority

    public @Nullable String getAuthority() {
        return params.get(Parameter.AUTHORITY);
    }

    public void setAuthority(@Nullable String authority) {
        params.put(Parameter.AUTHORITY, authority);
    }

    // Other names callers use for the authority
    public @Nullable String getAuthorityKey() {
        // Both aliases read the authority key, so they always return the same value as
        // getAuthority.
        return getAuthority();
    }

    public @Nullable String getAuthorityName() {
        return getAuthority();
    }

    /**
     * Marks how the route is presented: pushed, placed in the modal stack or shown as root.
     */
    public static enum PresentationStyle {
        MODAL,
        PUSH,
        ROOT
    }

    @NonNull
    public PresentationStyle getPresentationStyle() {
        // Only the exact string 1 counts, so modal=0 from setModal(false), or modal=true from a
        // URL, reads as PUSH.
        if ("1".equals(params.get(Parameter.ROOT))) {
            return PresentationStyle.ROOT;
        } else if ("1".equals(params.get(Parameter.MODAL))) {
            return PresentationStyle.MODAL;
        } else {
            return PresentationStyle.PUSH;
        }
    }

    public void setPresentationStyle(@NonNull PresentationStyle style) {
        // Both keys are removed first, so at most one is set afterwards; PUSH sets neither key,
        // which getPresentationStyle reads back as PUSH.
        params.remove(Parameter.ROOT);
        params.remove(Parameter.MODAL);

        switch (style) {
            case ROOT:
                params.put(Parameter.ROOT, "1");
                break;

            case MODAL:
                enableModal();
                break;
        }
    }

    public @Nullable String getHomeTile() {
        return params.get(Parameter.HOME_TILE);
    }

    public void setHomeTile(@Nullable String homeTile) {
        params.put(Parameter.HOME_TILE, homeTile);
    }

    // Order

    public @Nullable String getOrder() {
        return params.get(Parameter.ORDER);
    }

    public void setOrder(@Nullable String order) {
        params.put(Parameter.ORDER, order);
    }

    // Gift card
    public @Nullable String getGiftCard() {
        return params.get(Parameter.GIFT_CARD);
    }

    public void setGiftCard(@Nullable String giftCard) {
        params.put(Parameter.GIFT_CARD, giftCard);
    }

    // Quantity
    public @Nullable Integer getQuantity() {
        String quantity = params.get(Parameter.QUANTITY);

        // Integer.valueOf throws NumberFormatException for a non-numeric value such as 2x, while
        // an absent or null value gives null.
        return (quantity == null) ? null : Integer.valueOf(quantity);
    }

    public void setQuantity(@Nullable Integer quantity) {
        // A null quantity is stored as a null value rather than removed.
        params.put(Parameter.QUANTITY, (quantity == null) ? null : String.valueOf(quantity));
    }

    // Product

    public @Nullable String getSku() {
        return params.get(Parameter.SKU);
    }

    public void setSku(@Nullable String sku) {
        params.put(Parameter.SKU, sku);
    }

    public @Nullable String getSlug() {
        return params.get(Parameter.SLUG);
    }

    public void setSlug(@Nullable String slug) {
        params.put(Parameter.SLUG, slug);
    }

    // Subtitle
    public @Nullable String getSubtitle() {
        return params.get(Parameter.SUBTITLE);
    }

    // Phone

    public @Nullable String getPhoneNumber() {
        return params.get(Parameter.PHONE_NUMBER);
    }

    public void setPhoneNumber(@Nullable String phoneNumber) {
        params.put(Parameter.PHONE_NUMBER, phoneNumber);
    }

    public String getPhone() {
        return getPhoneNumber();
    }

    // SMS, alerts
    public @Nullable String getMessage() {
        return params.get(Parameter.MESSAGE);
    }

    // Discount
    public @Nullable String getDiscountCode() {
        return params.get(Parameter.DISCOUNT_CODE);
    }

    /**
     * The comma-separated feedback_choices value as a list, or null when absent.
     */
    public @Nullable List<String> getFeedbackChoices() {
        String choices = params.get(Parameter.FEEDBACK_CHOICES);
        // String.split drops trailing empty strings, so a,b, gives [a, b] while a,,b keeps the
        // empty middle entry; Arrays.asList returns a fixed-size list.
        return choices == null ? null : Arrays.asList(choices.split(","));
    }

    // Video
    public @Nullable String getUri() {
        return params.get(Parameter.URI);
    }

    // Compose email

    public String getBody() {
        return params.get(Parameter.BODY);
    }

    public void setBody(@Nullable String body) {
        params.put(Parameter.BODY, body);
    }

    public String getCcList() {
        return params.get(Parameter.CC_LIST);
    }

    public void setCcList(@Nullable String ccList) {
        params.put(Parameter.CC_LIST, ccList);
    }

    public String getBccList() {
        return params.get(Parameter.BCC_LIST);
    }

    public void setBccList(@Nullable String bccList) {
        params.put(Parameter.BCC_LIST, bccList);
    }

    public String getSubject() {
        return params.get(Parameter.SUBJECT);
    }

    public void setSubject(@Nullable String subject) {
        params.put(Parameter.SUBJECT, subject);
    }

    @Nullable
    public String getEmail() {
        return params.get(Parameter.EMAIL);
    }

    public void setEmail(@Nullable String email) {
        params.put(Parameter.EMAIL, email);
    }

    // Browser
    public @Nullable String getTargetUrl() {
        return params.get(Parameter.TARGET_URL);
    }

    public void setTargetUrl(@Nullable String targetUrl) {
        params.put(Parameter.TARGET_URL, targetUrl);
    }

    // Story
    public @Nullable String getStory() {
        return params.get(Parameter.STORY);
    }

    public void clearStory(@Nullable String v) {
        // Unsets the value without removing the key
        params.put(Parameter.STORY, null);
    }

    public @Nullable String getPage() {
        return params.get(Parameter.PAGE);
    }

    public void setPage(@NonNull String v) {
        params.put(Parameter.PAGE, v);
    }

    //Product Category List

    public @Nullable String getProductCategory() {
        return params.get(Parameter.PRODUCT_CATEGORY);
    }

    public void setProductCategory(@Nullable String v) {
        params.put(Parameter.PRODUCT_CATEGORY, v);
    }

    public @Nullable String getProductAssortment() {
        return params.get(Parameter.PRODUCT_ASSORTMENT);
    }

    public void setProductAssortment(@Nullable String v) {
        params.put(Parameter.PRODUCT_ASSORTMENT, v);
    }

    public @Nullable String getTitle() {
        return params.get(Parameter.TITLE);
    }

    public void setTitle(@Nullable String title) {
        params.put(Parameter.TITLE, title);
    }

    /**
     * Reads screen_title, not title; getTitle reads a separate key.
     */
    public @Nullable String getPageTitle() {
        return getScreenTitle();
    }

    // Product list

    public @Nullable String getShopHomeExperience() {
        return params.get(Parameter.SHOP_HOME_EXPERIENCE);
    }

    public void setShopHomeExperience(@Nullable String v) {
        params.put(Parameter.SHOP_HOME_EXPERIENCE, v);
    }

    public @Nullable String getSearchSectionOrder() {
        return params.get(Parameter.SEARCH_SECTION_ORDER);
    }

    public void setSearchSectionOrder(@Nullable String v) {
        params.put(Parameter.SEARCH_SECTION_ORDER, v);
    }

    public @Nullable String getSectionOrder() {
        return getSearchSectionOrder();
    }

    public @Nullable String getSearchTerm() {
        return params.get(Parameter.SEARCH_TERM);
    }

    public void setSearchTerm(@Nullable String v) {
        params.put(Parameter.SEARCH_TERM, v);
    }

    public @Nullable String getFilteredProductAssortment() {
        return params.get(Parameter.FILTERED_PRODUCT_ASSORTMENT);
    }

    public void setFilteredProductAssortment(@Nullable String v) {
        params.put(Parameter.FILTERED_PRODUCT_ASSORTMENT, v);
    }

    public @Nullable String getChannel() {
        return params.get(Parameter.CHANNEL);
    }

    public @Nullable String getFallbackChannel() {
        return params.get(Parameter.FALLBACK_CHANNEL);
    }

    public @Nullable String getDataName() {
        return params.get(Parameter.DATA_NAME);
    }

    public boolean isLegacyProductFeatures() {
        return "1".equals(params.get(Parameter.LEGACY_PRODUCT_FEATURES));
    }

    public void enableLegacyProductFeatures() {
        params.put(Parameter.LEGACY_PRODUCT_FEATURES, "1");
    }

    public @Nullable String getTile() {
        return params.get(Parameter.TILE);
    }

    public void setTile(@Nullable String tile) {
        params.put(Parameter.TILE, tile);
    }

    public @Nullable Integer getAmount() {
        String amount = params.get(Parameter.AMOUNT);

        // Parsed the same way as quantity: null when absent, and a NumberFormatException for
        // anything that is not an integer, such as 12.50.
        return (amount == null) ? null : Integer.valueOf(amount);
    }

    public void setAmount(@Nullable Integer amount) {
        params.put(Parameter.AMOUNT, (amount == null) ? null : String.valueOf(amount));
    }

    public @Nullable String getProductSize() {
        return params.get(Parameter.PRODUCT_SIZE);
    }

    public void setProductSize(@Nullable String size) {
        params.put(Parameter.PRODUCT_SIZE, size);
    }

    public @Nullable String getProductColor() {
        return params.get(Parameter.PRODUCT_COLOR);
    }

    public void setProductColor(@Nullable String color) {
        params.put(Parameter.PRODUCT_COLOR, color);
    }

    public @Nullable String getScreenTitle() {
        return params.get(Parameter.SCREEN_TITLE);
    }

    public void setScreenTitle(@Nullable String screenTitle) {
        params.put(Parameter.SCREEN_TITLE, screenTitle);
    }

    public @Nullable String getAnalyticsInvokerName() {
        return params.get(Parameter.ANALYTICS_INVOKER_NAME);
    }

    public void setAnalyticsInvokerName(@Nullable String analyticsInvokerName) {
        params.put(Parameter.ANALYTICS_INVOKER_NAME, analyticsInvokerName);
    }

    @Nullable
    public String getImpressionCandidate() {
        return params.get(Parameter.IMPRESSION_CANDIDATE);
    }

    @Nullable
    public String getFusionId() {
        return params.get(Parameter.FUSION_ID);
    }

    public void setFusionId(@Nullable String fusionId) {
        params.put(Parameter.FUSION_ID, fusionId);
    }

    @Nullable
    public String getProduct() {
        return params.get(Parameter.PRODUCT);
    }

    public void setProduct(@Nullable String v) {
        params.put(Parameter.PRODUCT, v);
    }

    @Nullable
    public String getProductWwmt() {
        return params.get(Parameter.PRODUCT_WWMT);
    }

    public void setProductWwmt(@Nullable String v) {
        params.put(Parameter.PRODUCT_WWMT, v);
    }

    public void setDataObject(@Nullable DataObject dataObject) {
        // Replaces the Region that a main-thread constructor may have set; null is accepted.
        this.dataObject = dataObject;
    }

    public @Nullable DataObject getDataObject() {
        return this.dataObject;
    }

    public @Nullable FilterContext getFilterContext() {
        String filterContext = this.params.get(Parameter.FILTER_CONTEXT);
        // An empty string is treated the same as absence, so no FilterContext is built from it.
        if(TextUtils.isEmpty(filterContext)) {
            return null;
        } else {
            return new FilterContext(filterContext);
        }
    }

    public void setFilterContext(@Nullable FilterContext v) {
        // Stores getFilterString's text, and getFilterContext wraps it in a new FilterContext on
        // each call rather than returning the object passed here.
        params.put(Parameter.FILTER_CONTEXT, v == null ? null : v.getFilterString());
    }

    @Nullable
    public String getCid() {
        return params.get(Parameter.CID);
    }

    @Nullable
    public String getCommerceItem() {
        return params.get(Parameter.COMMERCE_ITEM);
    }

    public void setCommerceItem(@Nullable String v) {
        params.put(Parameter.COMMERCE_ITEM, v);
    }

    public boolean isBlockPopToIfFound() {
        return "1".equals(params.get(Parameter.BLOCK_POP_TO_IF_FOUND));
    }

    public void setBlockPopToIfFound(boolean blockPopToIfFound) {
        // Writing 0 for false reads back as false, just like an absent key, but the key still
        // appears in URLs.
        params.put(Parameter.BLOCK_POP_TO_IF_FOUND, blockPopToIfFound ? "1" : "0");
    }

    @Nullable
    public String getFallbackAlertConfirmationTitle() {
        return params.get(Parameter.FALLBACK_ALERT_CONFIRMATION_TITLE);
    }

    public void setFallbackAlertConfirmationTitle(@Nullable String v) {
        params.put(Parameter.FALLBACK_ALERT_CONFIRMATION_TITLE, v);
    }

    @Nullable
    public String getFallbackAlertMessage() {
        return params.get(Parameter.FALLBACK_ALERT_CONFIRMATION_MESSAGE);
    }

    public void setFallbackAlertMessage(@Nullable String v) {
        params.put(Parameter.FALLBACK_ALERT_CONFIRMATION_MESSAGE, v);
    }

    public boolean isAutoPlayVideo() {
        return "1".equals(params.get(Parameter.AUTO_PLAY_VIDEO));
    }

    public void setAutoPlayVideo(boolean autoPlayVideo) {
        // false writes 0, which isAutoPlayVideo reads as false the same way it reads an absent
        // key.
        params.put(Parameter.AUTO_PLAY_VIDEO, autoPlayVideo ? "1" : "0");
    }

    public boolean isInvalidPath() {
        // True for routes from parse's last fallback and for any route built directly with the
        // /invalid_path string.
        return Path.internalRouteParsingError.equals(getPath());
    }

    public Route withModal() {
        // Chainable form of enableModal that returns this same instance.
        enableModal();
        return this;
    }

    public void enableModal() {
        // Sets the same value 1 that setPresentationStyle uses for MODAL, but leaves any root key
        // in place, and root still wins in getPresentationStyle.
        params.put(Parameter.MODAL, "1");
    }

    public void setModal(boolean v) {
        // false writes 0 instead of removing the key, which getPresentationStyle reads as not
        // modal, while toUrlString still emits modal=0.
        params.put(Parameter.MODAL, v ? "1" : "0");
    }

    /**
     * Constructed only to be passed to AnalyticsService.logUnexpectedError by parse, by
     * parseQueryParams and by the string constructor; it is not thrown here. The message prefixes
     * the raw input, and the two-argument form keeps the underlying failure as its cause.
     */
    public static class UriParsingException extends RuntimeException {
        public UriParsingException(@NonNull String urlString) {
            super("Error parsing path: " + urlString);
        }

        public UriParsingException(@NonNull String urlString, @NonNull Throwable cause) {
            super("Error parsing path: " + urlString, cause);
        }
    }
}
