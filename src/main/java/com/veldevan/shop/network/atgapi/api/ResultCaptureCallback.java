/*
 * Records the outcome of an AuthAction into atomic holders the caller supplies, so the caller
 * keeps its own references and reads success and error after the action concludes.
 */
package com.veldevan.shop.network.atgapi.api;

import com.veldevan.kernel.AppError;
import com.veldevan.shop.network.AuthAction;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class ResultCaptureCallback implements AuthAction.Callback {
    public final AtomicBoolean success;
    public final AtomicReference<AppError> error;

    /**
     * Each call overwrites both holders, so only the latest outcome remains.
     */
    @Override
    public final void onConcluded(AuthAction authAction, boolean success, AppError error) {
        final AtomicBoolean s = this.success;
        final AtomicReference<AppError> e = this.error;
        s.set(success);
        e.set(error);
    }

    public ResultCaptureCallback(AtomicBoolean success, AtomicReference<AppError> error)
    {
        this.success = success;
        this.error = error;
    }
}
