/*
 * Finalizes a checkout by syncing the current bag, which is built from the action's data, in a
 * fixed order. The bag is always synced first, then the shipping address when the action is final,
 * then the shipping method when it is synced. A false from any ATGCheckoutFinalizeAPI step stops
 * the sequence before succeed is reached.
 */
package com.veldevan.shop.network.atgapi.api;

import androidx.annotation.NonNull;

import com.veldevan.kernel.AppError;
import com.veldevan.shop.model.Order;
import com.veldevan.shop.network.atgapi.action.AndroidPayFinalizeAction;

public class ATGAndroidPayCheckoutFinalizeSync {

    public static void finalizeOrder(@NonNull final AndroidPayFinalizeAction action) {
        Order liveOrder = new Order(action.getDataObject());

        // Without a shopping bag uid, the action fails with missing_shopping_bag before any sync
        // runs.
        if (!liveOrder.hasShoppingBagUid()) {
            action.failWithError(new AppError(action.getSessionKey(), "missing_shopping_bag"));
            return;
        }

        Order currentBag = liveOrder.getCurrentBag();

        // Always sync shopping bag
        if (!ATGCheckoutFinalizeAPI.INSTANCE.syncShoppingBag(currentBag, action)) {
            return;
        }

        if (action.isFinal() && !ATGCheckoutFinalizeAPI.INSTANCE.syncShippingAddress(currentBag, action)) {
            return;
        }

        if (action.isSynced() && !ATGCheckoutFinalizeAPI.INSTANCE.syncShippingMethod(currentBag, action)) {
            return;
        }

        action.succeed();
    }
}
