package com.veldevan.shop.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.Nullable;

import com.veldevan.kernel.Logger;

/**
 * Starts the mail app with a message to write.
 */
public class EmailUtil {

    /**
     * A message to the address with the subject; false when there is no context or mail app.
     */
    public static boolean sendEmail(@Nullable Context context, @Nullable String email, @Nullable String subject) {
        return send(context, email, subject, null);
    }

    /**
     * A message to the address whose body ends with the app version and the device, for
     * feedback; the subject is the given text.
     */
    public static boolean sendEmailWithPrefilledShopData(@Nullable Context context, @Nullable String email, @Nullable String subject) {
        String body = "\n\n--\nApp version: " + ApplicationUtil.getVersionName() + "\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\nAndroid: " + Build.VERSION.RELEASE + "\n";
        return send(context, email, subject, body);
    }

    private static boolean send(@Nullable Context context, @Nullable String email, @Nullable String subject, @Nullable String body) {
        if (context == null) {
            Logger.e("EmailUtil", "Could not send email without a context");
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (email != null ? email : "")));
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.e("EmailUtil", "Could not start email to " + email, e);
            return false;
        }
    }
}
