/*
 * Requests a password reset for the email held by the action and reports through its callbacks.
 * After checking for an ATG authority and trying to go online when offline, it either hands the
 * request to OktaService when the config enables that, or POSTs the email to the forgot-password
 * endpoint. A result other than success becomes an AppError whose text comes from the response's
 * error fields.
 */
package com.veldevan.shop.network.atgapi.api;

import androidx.annotation.NonNull;

import com.veldevan.kernel.AppError;
import com.veldevan.kernel.HttpRequest;
import com.veldevan.kernel.JsonUtil;
import com.veldevan.kernel.StringUtil;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.network.atgapi.ATGAuthority;
import com.veldevan.shop.network.atgapi.action.ForgotPasswordAction;
import com.veldevan.shop.service.OktaService;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class ATGForgotPasswordAPI {


    /**
     * Any outcome is reported through the action; nothing is returned.
     */
    public static void requestPasswordReset(@NonNull ForgotPasswordAction action) {
        if (!(action.getAuthority() instanceof ATGAuthority)) {
            action.failWithError(new AppError(action.getSessionKey(), "wrong_authority"));
            return;
        }

        ATGAuthority ATGAuth = (ATGAuthority) action.getAuthority();
        if (ATGAuth.isOffline(action)) {
            // If going online fails, the method returns here without a further callback.
            if (!ATGAuth.goOnline(action)) {
                return;
            }
        }

        Config config = Config.getInstance();
        // With the Okta option enabled, the action is passed along and the ATG request is not
        // made.
        if (config.isOktaPasswordResetEnabled()) {
            OktaService.getInstance().resetPassword(action.getEmail(), action);
        } else {
            String authQuery = ATGAuth.buildLocaleQuery(action, null, false, true);

            // A null query ends the method without a callback.
            if (authQuery != null) {

                String url_path = "profile/forgotpassword?" + authQuery;
                URL url = ATGAuth.buildApiUrl(url_path);

                if (url == null) {
                    action.failWithError(new AppError(action.getSessionKey(), "invalid_url", url_path, true));
                } else {
                    HttpRequest ht = new HttpRequest(url);
                    ATGAuth.applyHeaders(ht, action, true);
                    ht.setPostParam(action.getEmail(), "email");
                    ht.send();

                    if (ht.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        ATGAuth.handleUnexpectedResponse(action, ht);
                    } else {
                        JSONObject ret = null;
                        // A null parse result ends the method without a callback.
                        if (null != (ret = ATGAPI.parseJsonObject(ht, action))) {

                            String status = JsonUtil.getString(ret, "result");
                            if (!"success".equals(status)) {

                                String error = JsonUtil.getString(ret, "error");
                                // Later fields override earlier ones: errorMessages wins over
                                // message, which wins over error. With error "X", message "Y" and
                                // errorMessages ["A","B"], the text becomes "A, B".
                                if (error == null || error.length() <= 0) {
                                    error = null;
                                }

                                String message = JsonUtil.getString(ret, "message");
                                if (message != null && message.length() > 0) {
                                    error = message;
                                }

                                JSONArray errorArray = JsonUtil.getJSONArray(ret, "errorMessages");
                                if (errorArray != null && errorArray.length() > 0) {
                                    StringBuilder bld = new StringBuilder();
                                    for (int i = 0; i < errorArray.length(); i++) {
                                        // Entries are joined with ", " and none follows the last
                                        // entry.
                                        bld.append(JsonUtil.getStringAt(errorArray, i));

                                        if (i < errorArray.length() - 1) {
                                            bld.append(", ");
                                        }
                                    }

                                    error = bld.toString();
                                }

                                if (error != null) {
                                    error = StringUtil.stripHtml(error);
                                }
                                else {
                                    // With no usable text from the server, the session key is used
                                    // as the error text.
                                    error = action.getSessionKey();
                                }

                                action.failWithError(new AppError(error, "api_returned_failure", ht));

                            } else {
                                // ATG requests success callback.
                                action.succeed();
                            }
                        }
                    }
                }
            }
        }
    }
}
