/*
 * Carries the optional inputs of an AuthAction of type WalletOrderUpdate: an address, a shipping
 * method, currency and country codes, an item count, an order type and a store. Only the type and
 * the callback reach the AuthAction constructor, which gets null for the data object and its other
 * arguments. Every field is set once in the constructor and read through a getter.
 */
package com.veldevan.shop.network.atgapi.action;

import androidx.annotation.Nullable;

import com.google.android.gms.identity.intents.model.UserAddress;
import com.veldevan.shop.model.OrderShippingMethod;
import com.veldevan.shop.model.OrderType;
import com.veldevan.shop.model.Store;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.util.CallingContext;

/**
 * This provides order update information for Google Wallet.
 */
public class WalletOrderUpdateAction extends AuthAction {

    private String currencyCode;
    /**
     * The constructor overwrites these null initialisers, so each field holds exactly what the
     * caller passed, null included.
     */
    private UserAddress address = null;
    private OrderShippingMethod shippingMethod = null;
    private String countryCode;
    /**
     * Boxed, so null is a separate value from zero; callers of getItemCount must check for null
     * before unboxing.
     */
    private Integer itemCount;
    private OrderType orderType;
    private Store store;

    public WalletOrderUpdateAction(@Nullable UserAddress address,
                                   @Nullable OrderShippingMethod shippingMethod,
                                   @Nullable String currencyCode,
                                   @Nullable String countryCode,
                                   @Nullable Integer itemCount,
                                   @Nullable OrderType orderType,
                                   @Nullable Store store,
                                   @Nullable CallingContext callingContext,
                                   @Nullable Callback callback) {
        super(AuthActionType.WalletOrderUpdate, null, null, null, null, callback);
        this.address = address;
        this.shippingMethod = shippingMethod;
        this.currencyCode = currencyCode;
        this.countryCode = countryCode;
        this.itemCount = itemCount;
        this.orderType = orderType;
        this.store = store;
    }

    @Nullable
    public OrderType getOrderType() {
        return orderType;
    }

    @Nullable
    public Store getStore() { return store; }

    @Nullable
    public String getCurrencyCode() { return currencyCode; }

    @Nullable
    public Integer getItemCount() { return itemCount; }

    @Nullable
    public UserAddress getAddress() { return address; }

    @Nullable
    public OrderShippingMethod getShippingMethod() { return shippingMethod; }

    @Nullable
    public String getCountryCode() { return countryCode; }
}
