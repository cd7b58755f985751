/*
 * A mutable bag of public query criteria that callers fill in and hand to a data object's
 * queryResultSet. Each data object reads only the fields it supports and ignores the rest. In the
 * shown queries an unset field adds no condition: DeepLinkDomain filters on
 * containsRedirectSubdomain only when it is non-null, and DiscountCode filters on categoryFilter
 * only when it is non-empty. Most criteria are boxed or nullable, so null means no constraint.
 * isTaxable and taxable are primitive and always hold a value. getSearch and setSearch are another
 * name for fileName.
 */
package com.veldevan.shop.model;

import androidx.annotation.Nullable;

import com.veldevan.shop.util.CLLocation;

import java.util.Date;
import java.util.List;
import java.util.Optional;

public class DataObjectFilter {

    public ProductType productType;
    public OrderState orderState;
    /**
     * state and orderState are separate fields of the same type, so setting one leaves the other
     * null.
     */
    public OrderState state;
    public OrderType orderType;
    public StoreInventoryMode inventoryMode;
    public InventoryAccuracy inventoryAccuracy;
    public ProductAssortment.Origin assortmentOrigin;
    public Boolean isNew;
    public Boolean isOnline;
    public Boolean isCustomizable;
    public Boolean isGiftCard;
    public Boolean isWebOnly;
    public Boolean isEnabled;
    public Boolean isPromoted;
    public Boolean isYouthOnly;
    public Boolean isKidsOnly;
    public Boolean isZoned;
    public Boolean isBackordered;
    public Boolean isVisible;
    public Recommendation.Origin recommendationOrigin;
    /**
     * This is a primitive field, so it starts as false and cannot tell "not set" apart from false,
     * unlike the boxed Boolean fields around it.
     */
    public boolean isTaxable;
    public Boolean isLimited;
    public Boolean isNewArrival;
    public Boolean isExclusive;
    public Boolean isSale;
    public Boolean isDiscounted;
    public Boolean isOutlet;
    public Boolean isMember;
    public Boolean isPremium;
    public Boolean isFeatured;
    public @Nullable
    String assortmentUid;

    public @Nullable String brand;
    /**
     * These fields have no nullability annotation but, like the others, are null until they are
     * assigned.
     */
    public String state_id;
    public String country_id;
    public String hoursText;


    public @Nullable String filterText;

    public @Nullable String transactionId;
    public @Nullable String modelUid;
    public @Nullable String journeyId;
    public @Nullable String jobType;
    public @Nullable String jobId;
    public @Nullable String instanceId;
    public @Nullable Integer journeyStep;
    public @Nullable String vendorName;
    public @Nullable String shortName;
    public @Nullable String districtName;
    public @Nullable String zipCode;
    public @Nullable String handle;
    public @Nullable ProductBestSellerCategory bestSellerCategory;
    public @Nullable ProductBestSellerRankingSource bestSellerSource;
    public @Nullable String extendedCode;
    public @Nullable String mediaUrl;
    public @Nullable String hashValue;
    public @Nullable String externalId;
    public @Nullable DataObjectSource source;
    public @Nullable String nameContains;
    public @Nullable String name;
    public @Nullable String colorCode;
    public @Nullable String yearCode;
    public @Nullable String yearText;
    public @Nullable String vendorId;
    public @Nullable BraSizeType braSize;
    public @Nullable String sku;
    public @Nullable String email;
    public @Nullable String imageType;
    public @Nullable String imageKey;
    public @Nullable String imageUrl;
    public @Nullable String locale;

    public @Nullable Date orderDate;
    public @Nullable String status;
    public @Nullable String extra;
    public @Nullable String description;



    public @Nullable String gender;
    public @Nullable String genderCode;

    public @Nullable String title;
    public @Nullable String itemNumber;

    public @Nullable String keyword;
    public @Nullable List<String> uids;
    public @Nullable String labelCode;
    public @Nullable List<String> sizeCodes;
    public @Nullable List<TileType> tileTypes;

    public @Nullable String categoryUid;
    public @Nullable List<IWishlistItem> wishlistItems;


    public @Nullable String token;
    public @Nullable String orderId;
    /**
     * Boxed, so null means no price criterion, while 0.0 is a real value.
     */
    public @Nullable Double price;
    public @Nullable String variantCode;
    public @Nullable String message;
    public @Nullable String kind;

    public @Nullable String accountId;

    public @Nullable String humanReadable;

    public @Nullable String unitOfMeasure;

    public @Nullable String networkName;

    public @Nullable String regionCode;

    public @Nullable String locationId;

    public @Nullable String addressLine;

    public @Nullable String city;
    public Boolean hasImage;

    public @Nullable String nodeId;

    /**
     * pageSize is text while pageNumber is a boxed integer, so a paged request sets the two in
     * different forms.
     */
    public @Nullable String pageSize;
    public @Nullable String tag;
    public @Nullable Integer pageNumber;

    public @Nullable String quoteId;

    public @Nullable String userId;
    public @Nullable String userName;

    public @Nullable String qualifier;
    public @Nullable String zone;
    public @Nullable String zoneName;


    public @Nullable String gridLayout;
    public @Nullable CLLocation location;
    public @Nullable String webUrl;

    public @Nullable String endpoint;
    /**
     * fileName also holds the search text behind getSearch and setSearch, so assigning either one
     * changes the other.
     */
    public @Nullable String fileName;
    public @Nullable String query;
    /**
     * Read by DeepLinkDomain.queryResultSet as an equality test on contains_redirect_subdomain;
     * null returns every domain.
     */
    public @Nullable Boolean containsRedirectSubdomain;

    public @Nullable Boolean hasAddresses;
    public @Nullable Boolean hasTransactions;
    public @Nullable Boolean isRegional;

    public @Nullable Date startDate;
    public @Nullable List<String> keywords;

    public @Nullable String vendorId2;
    public @Nullable Date modifiedDate;
    public @Nullable Store.StoreStatus storeStatus;
    public @Nullable String text;

    public @Nullable CommunicationType    communicationType;
    public @Nullable String    value;
    /**
     * A nullable Optional has three states: null, empty and present. Code that reads it must check
     * for null before calling isPresent.
     */
    public @Nullable Optional<String> replyTo;
    public @Nullable Optional<String> tag2;

    public @Nullable String valueFilter;
    /**
     * Read by DiscountCode.queryResultSet and passed unchanged to a LIKE comparison, so the caller
     * must include any % or _ wildcards. TextUtils.isEmpty treats both null and "" as no filter.
     */
    public @Nullable String categoryFilter;

    public @Nullable String productUid;
    public @Nullable String storeUid;
    public @Nullable String styleUid;
    public @Nullable String sizeCode;
    public @Nullable String currencyCode;
    public @Nullable String countryCode;
    public @Nullable String languageCode;
    public @Nullable String collectionUid;
    public @Nullable String promotionUid;
    public @Nullable String sectionUid;
    public @Nullable String activityUid;

    // Fields the data objects and their callers filter on.
    public @Nullable String ColorCode;
    public @Nullable String addressFieldUid;
    public @Nullable String addressFieldValueUid;
    public @Nullable String billingCountryUid;
    public @Nullable String category;
    public @Nullable String channel;
    public @Nullable String dataName;
    public @Nullable String department;
    public @Nullable String descriptionContains;
    public @Nullable String descriptionContainsFirst;
    public @Nullable String descriptionSuffix;
    public @Nullable String emailContains;
    public @Nullable String emailDomain;
    public @Nullable String experienceUid;
    public @Nullable String firstName;
    public @Nullable String firstNameContains;
    public @Nullable String group;
    public @Nullable String groupId;
    public @Nullable String groupUid;
    public @Nullable String handleContains;
    public @Nullable String hostName;
    public @Nullable String id;
    public @Nullable String jobStatus;
    public @Nullable String link;
    public @Nullable String memberId;
    public @Nullable String nameStartsWith;
    public @Nullable String offerCode;
    public @Nullable String orderNumber;
    public @Nullable String orderUid;
    public @Nullable String pageUid;
    public @Nullable String parentCategoryUid;
    public @Nullable String parentId;
    public @Nullable String parentUid;
    public @Nullable String productCategoryUid;
    public @Nullable String productId;
    public @Nullable String productStyleColorUid;
    public @Nullable String profileCreditCardUid;
    public @Nullable String regionUid;
    public @Nullable String registrationId;
    public @Nullable String routePath;
    public @Nullable String serverUid;
    public @Nullable String shippingCountryUid;
    public @Nullable String skuUid;
    public @Nullable String slug;
    public @Nullable String uid;
    public @Nullable String uidFromServer;
    public @Nullable String url;
    public @Nullable String validationId;
    public @Nullable String version;
    public @Nullable String warehouseCode;
    public @Nullable String yieldCode;
    public @Nullable String zipCodeSuffix;
    public @Nullable Boolean activeOnly;
    public @Nullable Boolean availableOnly;
    public @Nullable Boolean giftCard;
    public @Nullable Boolean hasCurrency;
    public @Nullable Boolean homeOnly;
    public @Nullable Boolean inStockOnly;
    public @Nullable Boolean includeRemoved;
    public @Nullable Boolean isActive;
    public @Nullable Boolean isApplyingUserFilters;
    public @Nullable Boolean isHomeTopCategory;
    public @Nullable Boolean isPersonalShopping;
    public @Nullable Boolean isSynced;
    public @Nullable Boolean multiSelect;
    public @Nullable Boolean quarantined;
    public @Nullable Boolean synced;
    public @Nullable Boolean topLevelOnly;
    public @Nullable Boolean unsyncedOnly;
    public @Nullable Boolean youthOnly;
    public @Nullable List<String> collectionIds;
    public @Nullable List<String> filterByIds;
    public @Nullable List<String> productIds;
    /** Removed rows are left out unless this is set. */
    public boolean taxable;
    public @Nullable Integer minQuantity;
    /**
     * minQuantity and minimumQuantity are independent fields, and assigning one does not fill in
     * the other.
     */
    public @Nullable Integer minimumQuantity;
    public @Nullable Date beforeTimestamp;

    /** The search text is fileName, the field the search screens set and the queries read. */
    public @Nullable String getSearch() {
        // Returns null until either setSearch or fileName has been assigned.
        return fileName;
    }

    public void setSearch(@Nullable String search) {
        // Overwrites fileName, including with null.
        fileName = search;
    }
}
