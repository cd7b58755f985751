/*
 * Read-only address contract whose every accessor may return null: id, street, city, region,
 * postal code and country.
 */
package com.veldevan.shop.model;

import androidx.annotation.Nullable;

public interface IDavAddress {
    @Nullable
    String getAddressId();
    @Nullable
    String getStreet();
    @Nullable
    String getCity2();
    @Nullable
    String getRegion();
    @Nullable
    String getPostalCode2();
    @Nullable
    String getCountry();
}
