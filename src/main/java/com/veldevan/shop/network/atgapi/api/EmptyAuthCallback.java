/*
 * A shared no-op AuthAction.Callback for actions whose outcome is not read; the private
 * constructor leaves instance as the only object.
 */
package com.veldevan.shop.network.atgapi.api;

import com.veldevan.kernel.AppError;
import com.veldevan.shop.network.AuthAction;

public final class EmptyAuthCallback implements AuthAction.Callback
{
    public static final EmptyAuthCallback instance = new EmptyAuthCallback();

    private EmptyAuthCallback()
    {
        // Do nothing.
    }

    @Override
    public final void onConcluded(AuthAction authAction, boolean success, AppError error)
    {
        // Do nothing.
    }
}
