/*
 * Provides typed accessors over DBPrefs string values for the primary address and card uids, the
 * current and stashed shopping bag uids, and per-action last-success dates. A fair single-permit
 * semaphore serializes reading, creating and clearing the bag uid. Because of it, concurrent
 * callers never create two different bag uids.
 */
package com.veldevan.shop.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.DateUtil;
import com.veldevan.kernel.Logger;
import com.veldevan.shop.network.AuthAction;

import java.util.Date;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class LocalDBPrefs extends DBPrefs {
    private static final class Key {
    }
    
    /**
     * One permit makes the bag-uid read-then-write atomic across threads, and fairness grants
     * waiting threads the lock in arrival order.
     */
    private Semaphore bagLock = new Semaphore(1,true);
    
    @Nullable
    String getPrimaryAddressUid() { return getValue("primary_address_uid"); }
    
    @Nullable
    String getPrimaryCreditCardUid() { return getValue("primary_credit_card_uid"); }
    
    @NonNull
    String getShoppingBagUid() {
        String result = null;

        try {
            bagLock.acquire();
            result = getValue("shopping_bag_uid");
            // The first caller creates and saves a random UUID, and later callers read that saved
            // value.
            if (result == null) {
                result = UUID.randomUUID().toString();
                saveOrClear(result, "shopping_bag_uid");
            }
            bagLock.release();
        }catch (InterruptedException e){
            Logger.e(LocalDBPrefs.class.getSimpleName(), e.getMessage());
        }

        // If the wait is interrupted before a value is read, an empty string is returned instead
        // of null.
        return (result == null) ? "" : result;
    }
    void clearShoppingBagUid(@Nullable String uid) {
        try {
            bagLock.acquire();
            // The uid is cleared only if it still matches the one given, so a stale caller cannot
            // wipe a newer bag. Through Objects.equals, a null uid also matches when none is
            // stored.
            if (Objects.equals(getValue("shopping_bag_uid"), uid)) {
                saveOrClear(null, "shopping_bag_uid");
            }
            bagLock.release();
        }catch (InterruptedException e){
            e.printStackTrace();
        }
    }
    
    @Nullable
    public Date getLastSuccessDate(@NonNull AuthAction action) {
        // Each AuthAction payload gets its own key; an absent value yields null.
        String date = getValue("action_last_success_date_" + action.getPayload());
        return ((date != null) ? DateUtil.parseDate(date) : null);
    }
    
    public void setLastSuccessDate(@Nullable Date value, @NonNull AuthAction action) {
        saveDate(value, "action_last_success_date_" + action.getPayload());
    }
    
    public void setStashedShoppingBagUid(@Nullable String value) {
        saveOrClear(value, "stashed_shopping_bag_uid");
    }
}
