/*
 * Carries two flags, isFinal and isSynced, for an AuthAction of type AndroidPayCheckoutSync. The
 * data object, calling context and callback go to the AuthAction constructor, which gets null for
 * its two other arguments, and the flags are read back through the two getters.
 */
package com.veldevan.shop.network.atgapi.action;

import androidx.annotation.Nullable;

import com.veldevan.shop.model.DataObject;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.util.CallingContext;

public class AndroidPayFinalizeAction extends AuthAction {
    private boolean isFinal;
    private boolean isSynced;

    public AndroidPayFinalizeAction(boolean isFinal,
                                    boolean isSynced,
                                    @Nullable DataObject dataObject,
                                    @Nullable CallingContext callingContext,
                                    @Nullable Callback callback) {
        super(AuthActionType.AndroidPayCheckoutSync, dataObject, callingContext, null, null, callback);
        this.isFinal = isFinal;
        this.isSynced = isSynced;
    }

    public boolean isFinal() {
        return isFinal;
    }

    public boolean isSynced() {
        return isSynced;
    }
}
