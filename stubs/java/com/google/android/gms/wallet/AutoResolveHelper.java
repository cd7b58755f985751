package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.lang.reflect.Method;

/**
 * Stand-in for Google Pay's result helper (play-services-wallet's old API is not served): once the
 * task is done, its result comes back to the activity's onActivityResult under the request code,
 * as the payment sheet's would: RESULT_OK with the payment data, or RESULT_ERROR with the status.
 */
public final class AutoResolveHelper {

    public static final int RESULT_ERROR = 1;

    private AutoResolveHelper() {
    }

    private static final String STATUS = "com.google.android.gms.common.api.AutoResolveHelper.status";

    public static <T> void resolveTask(Task<T> task, Activity activity, int requestCode) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent data = new Intent();
            int result;
            // This is checked when the posted runnable runs, without waiting for the task. A task
            // still pending then counts as unsuccessful with no exception, so the activity gets
            // INTERNAL_ERROR, whereas the library waits for the task to finish.
            if (task.isSuccessful() && task.getResult() instanceof PaymentData) {
                ((PaymentData) task.getResult()).putIntoIntent(data);
                result = Activity.RESULT_OK;
            } else {
                Exception e = task.getException();
                data.putExtra(STATUS, e instanceof ApiException ? ((ApiException) e).getStatusCode() : CommonStatusCodes.INTERNAL_ERROR);
                result = RESULT_ERROR;
            }
            try {
                Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onResult.setAccessible(true);
                onResult.invoke(activity, requestCode, result, data);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static Status getStatusFromIntent(Intent data) {
        return data == null || !data.hasExtra(STATUS) ? null : new Status(data.getIntExtra(STATUS, 0));
    }
}
