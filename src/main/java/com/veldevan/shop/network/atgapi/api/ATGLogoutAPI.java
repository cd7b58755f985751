/*
 * Ends the user's session. With Okta login enabled, the whole logout is delegated to
 * OktaService.signOut with the same action. Otherwise a form-encoded POST goes to ATG's
 * profile/logout, and the action succeeds once a response arrives, because errors in the body are
 * only logged.
 */
package com.veldevan.shop.network.atgapi.api;

import androidx.annotation.NonNull;

import app.gateway.TextUtils2;

import com.veldevan.kernel.AppError;
import com.veldevan.kernel.HttpRequest;
import com.veldevan.kernel.Logger;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.network.atgapi.ATGAuthority;
import com.veldevan.shop.service.DebugService;
import com.veldevan.shop.service.OktaService;

import java.net.URL;

import org.json.JSONObject;

public class ATGLogoutAPI
{
    /**
     *   Logout user from ATG
     */
    public static void logout(@NonNull AuthAction action)
    {
        if (Config.getInstance().isOktaLoginEnabled())
        {
            OktaService.getInstance().signOut(action);
        }
        else
        {
            // The authority is checked only on the ATG path, since the Okta path never uses it.
            if (!(action.getAuthority() instanceof ATGAuthority)) {
                action.failWithError(new AppError(action.getSessionKey(),"wrong_authority"));
                return;
            }

            ATGAuthority atgAuthority = (ATGAuthority)action.getAuthority();
            String query = null;
            URL url = null;
            String apiPath = null;
            boolean includeCC = true;

            query = atgAuthority.buildLocaleQuery(action, null, false, includeCC);

            if (query == null) {
                // A null locale query ends the logout, and missing_locale is reported only if the
                // action has not already succeeded.
                if (!action.isSuccessful()) {
                    action.failWithError(new AppError(action.getSessionKey(),"error.app.atg", "missing_locale"));
                }

                return;
            }

            apiPath = TextUtils2.concatTwoStrings("profile/logout?", query);
            url = atgAuthority.buildApiUrl(apiPath);

            if (url == null) {
                action.failWithError(new AppError(action.getSessionKey(),"invalid_url", apiPath, true));
                return;
            }

            HttpRequest request = new HttpRequest(url);
            atgAuthority.applyHeaders(request, action, true);

            request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            request.setMethod("POST");

            // Streaming is turned on for the request only while DebugService is enabled.
            if (DebugService.INSTANCE.isEnabled()) {
                request.enableStreaming();
            }

            request.send();

            JSONObject body = ATGAPI.parseJsonObject(request, action);

            // An unparseable body is logged with just the session key and does not stop the
            // logout.
            if (body == null) {
                Logger.e("ATGLogoutAPI", action.getSessionKey());
            } else {
                // Read the error message here to assist debugging,
                // but don't fail an action on it.
                String errorMessage = ATGAPI.extractMessage(body, action.getSessionKey());
                if (errorMessage != null) {
                    Logger.e("ATGLogoutAPI", errorMessage);
                }
            }

            // onStartup runs and the action succeeds even when the body was missing or held an
            // error message.
            atgAuthority.onStartup();

            action.succeed();
        }
    }
}
