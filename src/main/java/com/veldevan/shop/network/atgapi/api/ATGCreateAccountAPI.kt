/*
 * Creates a customer account through one of two backends, chosen by a config flag: a users
 * endpoint that takes a JSON body and returns an Okta-style status, or the ATG profile/create form
 * post. Each branch builds and sends its request synchronously, maps every response code to either
 * success or a specific AppError, and concludes the passed CreateAccountAction through succeed,
 * fail or failWithError. On success, both branches store the new credentials in
 * action.credentials, record acceptance of the terms of use, update the local profile and email
 * subscription, and then reset authentication. The Okta branch also logs in through ATGLoginAPI
 * and continues only if that login has not concluded the action. The ATG branch reads the profile
 * and tokens straight from the create response.
 */
package com.veldevan.shop.network.atgapi.api

import android.text.TextUtils
import app.gateway.TextUtils2
import com.selviren.mobile.sdk.a.d.h.AppHelpers
import com.veldevan.kernel.AppError
import com.veldevan.kernel.HttpRequest
import com.veldevan.kernel.JsonUtil
import com.veldevan.kernel.Logger
import com.veldevan.kernel.StringUtil
import com.veldevan.shop.R
import com.veldevan.shop.model.CommunicationType
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.Gender
import com.veldevan.shop.model.MembershipTier
import com.veldevan.shop.model.ProfileEmailSubscription
import com.veldevan.shop.model.ProfileInfo
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.JWT
import com.veldevan.shop.network.atgapi.ATGAuthority
import com.veldevan.shop.network.atgapi.action.CreateAccountAction
import com.veldevan.shop.util.anyMatch
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Date
import org.json.JSONArray

class ATGCreateAccountAPI {

    companion object {

        /**
         * Callback for the login started after a successful Okta creation. On failure it concludes
         * the create action with the login's error, so the isConcluded check in createAccount
         * stops the flow. On success it does nothing, which leaves createAccount to update the
         * profile and call succeed itself.
         */
        private fun handleLoginResult(action: CreateAccountAction, authAction: AuthAction, ok: Boolean, error: AppError?) {
            if (!ok) {
                action.conclude(ok, error, null)
                return
            }
            // note: when this succeeds, we're done.
        }

        /**
         * Fails with wrong_authority unless the action's authority is an ATGAuthority. jwtStorage
         * is the credentials object that both branches clear and refill on success.
         */
        fun createAccount(action: CreateAccountAction) {
            val product = CommunicationType.Product
            val authority = action.authority  as? ATGAuthority ?: return action.failWithError(AppError(action.sessionKey, "error.app.atg", "wrong_authority"))
            val jwtStorage = (action.credentials)
            if (Config.instance.isOktaCreateAccountEnabled) {
                // The region uid becomes the profile locale in the request body. A missing context
                // ends the action with the generic fail().
                val locale = action.dataObject.context?.regionUid ?: return action.fail()
                val path = "users"
                val oktaApiPath = Config.instance.getMobileOktaServiceApiPath()
                // An empty API path fails with mobile_okta_service_api_path_missing. A path that
                // URL rejects is logged and fails with invalid_url plus the path. In both cases
                // url ends up null.
                val url = if (TextUtils.isEmpty(oktaApiPath)) {
                    action.failWithError(AppError(action.sessionKey, "error.app.okta", "mobile_okta_service_api_path_missing"))
                    null
                } else {
                    val parsedUrl = try {
                        URL(oktaApiPath + "/" + path)
                    } catch (e: MalformedURLException) {
                        Logger.e(authority, "", e)
                        null
                    }
                    if (parsedUrl == null) {
                        action.failWithError(AppError(action.sessionKey, "error.app.okta", "invalid_url", path, true))
                    }
                    parsedUrl
                }
                // The cases above have usually concluded the action already. This check keeps the
                // fallback invalid_url error from concluding it a second time.
                if (url == null) {
                    if (!action.isConcluded) {
                        action.failWithError(AppError(action.sessionKey, "error.app.okta", "invalid_url"))
                    }
                    return
                }
                // A missing group id stops the flow before any request is built.
                val oktaGroupId = Config.instance.getOktaGroupId() ?: return action.failWithError(
                        AppError(action.sessionKey, "error.app.okta", "missing_group_id")
                )
                // The resulting JSON has this shape:
                // {"profile":{"email":e,"locale":l},"credentials":{"password":{"value":p}},"groupIds":[g]}.
                val jsonObject = mapOf(
                        "profile" to mapOf(
                                "email" to action.email,
                                "locale" to locale
                        ),
                        "credentials" to mapOf(
                                "password" to mapOf("value" to action.password)
                        ),
                        "groupIds" to listOf(oktaGroupId)
                )
                // Serializes the nested maps with a Map<String, Any> adapter. Any exception, or a
                // null result, becomes null and leads to the cant_encode_object error.
                val postBytes = try {
                    val mapType = Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
                    Moshi.Builder().build().adapter<Map<String, Any>>(mapType).toJson(jsonObject)?.toByteArray() // defaults to UTF8
                } catch(e: Throwable) {
                    null
                }
                if (postBytes == null) {
                    // the credentials part holds the password and is left out of the error details
                    action.failWithError(AppError(action.sessionKey, "error.app.okta", "cant_encode_object", (jsonObject - "credentials").toString()))
                    return
                }
                val request = HttpRequest(url)
                request.setBody(postBytes)
                request.setMethod("POST")
                // Applying the headers can conclude the action, and the isConcluded check below
                // then skips sending.
                authority.applyOktaHeaders(request, action)
                if (!action.isConcluded) {
                    // outgoing POST prepared. Execute request (synchronously)...
                    request.send()
                    // Four outcomes: 200 means created, 400 carries an error code and summaries,
                    // 422 carries field validation errors, and every other code goes to
                    // handleUnexpectedResponse.
                    when (request.responseCode) {
                        HttpURLConnection.HTTP_OK -> {
                            // Any failure while reading the response body as JSON, or a null body,
                            // ends with cant_parse_response.
                            val root = (try { request.responseJson } catch (e: Throwable) { null }) ?: return action.failWithError(AppError(action.sessionKey, "error.app.okta", "cant_parse_response", request))
                            val status = JsonUtil.getString(root, "status")
                            // Only a status of exactly "ACTIVE" counts as created. A missing
                            // status or any other value fails with okta_create_account_failed.
                            if (status != "ACTIVE") {
                                return action.failWithError(AppError(action.sessionKey, "error.app.okta", "okta_create_account_failed", request))
                            }
                            // success! log in...
                            jwtStorage.clearSession()
                            jwtStorage.userName = action.email
                            jwtStorage.password = action.password
                            jwtStorage.saveToKeyStore()
                            ATGLoginAPI.login(
                                    AuthAction(AuthAction.AuthActionType.Login, action.dataObject, action.callingContext, action.authority, action) {
                                        authAction, ok, error ->
                                        handleLoginResult(action, authAction, ok, error)
                                    },
                                    action.email, action.password
                            )
                            // Returns here if the login callback has already concluded the action
                            // with an error, so the profile and subscription are left untouched.
                            if (action.isConcluded) return
                            val profileInfo = ProfileInfo(action.dataObject)
                            val profileInfoSingleton = profileInfo.singleton()
                            // Terms acceptance is stamped with the current time. The name update
                            // passes false for both flags.
                            profileInfoSingleton.updateAcceptedTermsOfUseDate(Date(), action.callingContext)
                            profileInfoSingleton.updateName(action.firstName, action.lastName,
                                    false,
                                    action.callingContext, false)
                            // Stores the subscription choice made at sign-up for the Product
                            // communication type.
                            ProfileEmailSubscription(action.dataObject).getOrCreateSubscription(product).setSubscribed(action.isSubscribed, action.callingContext)
                            // The last argument is true only when an earlier user name exists and
                            // differs from the new email. For example, previous "a@x" and new
                            // "b@x" give true, while no previous user gives false.
                            authority.resetAuthentication(action,true, jwtStorage.previousUserName != null && action.email != jwtStorage.previousUserName)
                            action.succeed()
                        }
                        HttpURLConnection.HTTP_BAD_REQUEST -> {
                            val root = (try { request.responseJson } catch (e: Throwable) { null }) ?: return action.failWithError(AppError(action.sessionKey, "error.app.okta", "cant_parse_response", request))
                            // A 400 response without an errorCode fails with missing_error_code,
                            // because the code is needed to classify the error.
                            val errorCode = JsonUtil.getString(root, "errorCode") ?: return action.failWithError(AppError(action.sessionKey, "error.app.okta", "missing_error_code", request))
                            // Collects the top-level errorSummary, if present, followed by the
                            // errorSummary of each errorCauses entry. Entries that are not
                            // objects, or that lack a summary, are skipped. For example, one
                            // top-level summary and two causes give three strings.
                            val errorSummaries = mutableListOf(JsonUtil.getString(root, "errorSummary")).filterNotNull().toMutableList()
                            val errorCauses: MutableList<String> = mutableListOf()
                            JsonUtil.getJSONArray(root, "errorCauses")?.let { causes ->
                                for(j in 0 until causes.length()) {
                                    val errorCause = JsonUtil.getJSONObjectAt(causes, j) ?: continue
                                    val errorCauseSummary = JsonUtil.getString(errorCause, "errorSummary") ?: continue
                                    errorCauses.add(errorCauseSummary)
                                }
                            }
                            errorSummaries.addAll(errorCauses)

                            // Only for this error code are the summaries compared, ignoring case,
                            // against the configured password and email-in-use texts. The password
                            // check runs first, so it wins when both match. The localized message
                            // takes the place of sessionKey as the first AppError argument.
                            if (errorCode == "E0000001") {
                                if (errorSummaries.any {
                                           it != null && it.compareTo(Config.instance.oktaCreateAccountPasswordError, ignoreCase = true) == 0
                                       }) {
                                    val passwordErrorMessage = TextUtils2.getCheckedString(R.string.create_account_password_requirements,
                                                                                           "getInstance().getString(R.string.create_account_password_requirements)")
                                    return action.failWithError(AppError(passwordErrorMessage, "error.app.okta", "invalid_password", request))
                                }
                                if (errorSummaries.any {
                                           it != null && it.compareTo(Config.instance.oktaCreateAccountEmailInUseError, ignoreCase = true) == 0
                                       }) {
                                    val emailInUseMessage = TextUtils2.getCheckedString(R.string.create_account_email_in_use,
                                                                                        "getInstance().getString(R.string.create_account_email_in_use)")
                                    return action.failWithError(AppError(emailInUseMessage, "error.app.okta", "email_in_use", request))
                                }
                            }

                            // Any other 400, including E0000001 with no matching summary, reports
                            // the raw errorCode.
                            return action.failWithError(AppError(action.sessionKey, "error.app.okta", "unknown_okta_error", errorCode, request))
                        }
                        // For 422, the code walks errors[].items[] and stops at the first item
                        // whose type is "value_error.email". Missing arrays are treated as empty.
                        422 -> {
                            val root = (try { request.responseJson } catch (e: Throwable) { null }) ?: return action.failWithError(AppError(action.sessionKey, "error.app.okta", "cant_parse_response", request))
                            val errors = JsonUtil.getJSONArray(root, "errors") ?: JSONArray()
                            for (i in 0 until errors.length()) {
                                val err = JsonUtil.getJSONObjectAt(errors, i)
                                val items = JsonUtil.getJSONArray(err, "items") ?: JSONArray()
                                for (ii in 0 until items.length()) {
                                    val item = JsonUtil.getJSONObjectAt(items, ii)
                                    if (JsonUtil.getString(item, "type") == "value_error.email") {
                                        val emailErrorMessage = TextUtils2.getCheckedString(R.string.create_account_email_wrong_format,
                                                                                            "getInstance().getString(R.string.create_account_email_wrong_format)")
                                        return action.failWithError(AppError(emailErrorMessage, "error.app.okta", "invalid_email", request))
                                    }
                                }
                            }
                            // Reached when no email-format item was found, including when the
                            // errors list is empty.
                            return action.failWithError(AppError(action.sessionKey, "error.app.okta", "unknown_mobile_okta_service_error", request))
                        }
                        else -> return authority.handleUnexpectedResponse(action, request );
                    }
                }
            } else {
                // The locale query built by the authority is appended to profile/create. A null
                // query returns here.
                val params = authority.buildLocaleQuery(action,null,false,true) ?: return
                val path = "profile/create?" + params
                val url = authority.buildApiUrl(path)
                if (url == null) {
                    action.failWithError(AppError(action.sessionKey, "error.app.atg", "invalid_url", path, true))
                    return
                }
                // One timestamp is reused as the last-login time and as the update time for the
                // profile and the subscription, so all three match.
                val now = Date()
                val request = HttpRequest(url)
                // Form fields for the ATG create call. The password is sent as both password and
                // confirmPassword, terms acceptance is always "true", and origin is fixed.
                request.setPostParam(action.email, "login")
                request.setPostParam(action.firstName, "firstName")
                request.setPostParam(action.lastName, "lastName")
                request.setPostParam(action.password, "password")
                request.setPostParam(action.password, "confirmPassword")
                request.setPostParam("true", "acceptTermAndConditions")
                request.setPostParam(action.isSubscribed.toString(), "receiveEmailUpdates")
                request.setPostParam("shopapp", "origin")
                // Header setup can conclude the action, in which case the request is never sent.
                authority.applyHeaders(request, action, true)
                if (action.isConcluded) return
                request.send()
                when (request.responseCode) {
                    HttpURLConnection.HTTP_OK -> {
                        // A null from ATGAPI.parseJsonObject ends the call here.
                        val root = ATGAPI.parseJsonObject(request, action) ?: return
                        // Any result other than "success" is a failure. The message comes from the
                        // "error" string, or, when "error" is a non-empty array, from its entries
                        // joined with ", ". For example, ["Email taken","Retry"] becomes "Email
                        // taken, Retry". HTML is stripped, and sessionKey is used when nothing is
                        // left.
                        if (JsonUtil.getString(root, "result") != "success") {
                            val error = JsonUtil.getString(root, "error")
                            var errorMessage = if (error.isNullOrEmpty()) null else error
                            val errorArray = JsonUtil.getJSONArray(root, "error")
                            if (errorArray != null && errorArray.length() > 0) {
                                errorMessage = buildString {
                                    for(ii in 0 until errorArray.length()) {
                                        val value = JsonUtil.getStringAt(errorArray, ii)
                                        if (isNotEmpty()) { append(", ") }
                                        append(value)
                                    }

                                }
                            }
                            return action.failWithError(AppError(StringUtil.stripHtml(errorMessage)
                                                                       ?: action.sessionKey, "error.app.atg", "api_returned_failure", request))
                        }
                        // A success without a profile object fails with
                        // missing_profile_in_response, because the profile fields below depend on
                        // it.
                        val profile = JsonUtil.getJSONObject(root, "profile") ?: return action.failWithError(AppError(action.sessionKey, "error.app.atg", "missing_profile_in_response", request))
                        val atgJwt = JsonUtil.getString(root, "jwt")
                        // Stores the new session: the profile JSON, the email and password, the
                        // ATG jwt, and the email as the access token. The refresh token is reset
                        // to null.
                        jwtStorage.clearSession()
                        jwtStorage.userProfile = profile
                        jwtStorage.userName = action.email
                        jwtStorage.password = action.password
                        jwtStorage.atgJwt = atgJwt
                        jwtStorage.accessToken = action.email
                        // When lllOidcToken is present, it is kept as oktaJwt and its expiration
                        // becomes the access-token expiry. If the token cannot be parsed as a JWT,
                        // the expiry is null. Without the token, both fields are cleared.
                        var lllOidcToken = JsonUtil.getString(root, "lllOidcToken")
                        if (lllOidcToken != null) {
                            jwtStorage.oktaJwt = lllOidcToken
                            var lllOidcTokenData = try {
                                JWT(lllOidcToken)
                            } catch (e: Throwable) {
                                // ignore
                                null
                            }
                            jwtStorage.accessTokenExpiry = lllOidcTokenData?.getExpiration()
                        } else {
                            jwtStorage.oktaJwt = null
                            jwtStorage.accessTokenExpiry = null
                        }
                        jwtStorage.refreshToken = null
                        jwtStorage.saveToKeyStore()
                        jwtStorage.lastLoginTime = now

                        val profileInfo = ProfileInfo(action.dataObject)
                        val profileInfoSingleton = profileInfo.singleton()
                        profileInfoSingleton.updateAcceptedTermsOfUseDate(Date(), action.callingContext)

                        // Passed to updateProfile as null on every call from here.
                        var friendCuratedAlbumId: String? = null
                        val activity = JsonUtil.getJSONArray(profile, "activity")
                        // Converts the activity array into a list of strings, skipping null
                        // entries. A missing array gives null, so the stored activities are used
                        // instead.
                        val activities = if (activity != null) ArrayList<String>().apply { for(i in 0 until activity.length()) { JsonUtil.getStringAt(activity, i)?.let { add(it) } } } else null
                        val profileInfoInternal = profileInfoSingleton
                        // Each field below prefers the value in the response profile and falls
                        // back to the value already stored in the profile singleton. The discount
                        // flag, employee type and loyalty ids are always taken from the stored
                        // profile.
                        val uid = JsonUtil.getString(profile, "id")
                                ?: profileInfoInternal.serverUid
                        val registrationDate =
                                AppHelpers.getDate(profile, "registrationDate")
                                        ?: profileInfoInternal.registrationDate
                        val activities2AndMemberSince = activities ?: profileInfoInternal.activities
                        val emailAddress = JsonUtil.getString(profile, "email")
                                ?: profileInfoInternal.email
                        val enableVeldevanDiscount =
                                JsonUtil.getBoolean(profile, "enableVeldevanDiscount")
                                        ?: profileInfoInternal.isEnableVeldevanDiscount
                        val firstName = JsonUtil.getString(profile, "firstName")
                                ?: profileInfoInternal.firstName
                        val gender = Gender.parse(JsonUtil.getString(profile, "gender"))
                                ?: profileInfoInternal.gender
                        val guestUser = JsonUtil.getBoolean(profile, "guestUser")
                                ?: profileInfoInternal.isGuest
                        val lastName = JsonUtil.getString(profile, "lastName")
                                ?: profileInfoInternal.lastName
                        val sweatCollectiveDiscountEnabled =
                                profileInfoInternal.isSweatCollectiveDiscountEnabled
                        val employeeType = profileInfoInternal.employeeType
                        val loyaltyGuest = JsonUtil.getBoolean(profile, "isLoyaltyGuest")
                                ?: profileInfoInternal.isVerified
                        val loyaltyId = profileInfoInternal.loyaltyId
                        val loyaltyPin = profileInfoInternal.loyaltyPin
                        val loyaltyCardNumber = profileInfoInternal.loyaltyCardNumber
                        val idvsLoyaltyType = profileInfoInternal.idvsLoyaltyType
                        val loyaltyMemberId = profileInfoInternal.loyaltyMemberId
                        // A new account with no stored tier is recorded as Essential.
                        val membershipTier =
                                profileInfoInternal.membershipTier ?: MembershipTier.Essential
                        // The arguments are positional and must keep this order. The shared
                        // timestamp and true are passed along with the merged values.
                        profileInfoInternal.updateProfile(
                                uid, registrationDate, null, friendCuratedAlbumId,
                                activities2AndMemberSince, emailAddress,
                                enableVeldevanDiscount, firstName, gender, guestUser, lastName,
                                sweatCollectiveDiscountEnabled,
                                employeeType,
                                now, true,
                                loyaltyGuest, loyaltyId, loyaltyPin, loyaltyCardNumber, idvsLoyaltyType, loyaltyMemberId, false,
                                membershipTier, action.callingContext)

                        // then update subscription
                        val emailSubscription = JsonUtil.getJSONObject(root, "profile")?.let { JsonUtil.getBoolean(it, "receiveEmailUpdates") }

                        // Uses receiveEmailUpdates from the response profile when present;
                        // otherwise keeps the subscription's current subscribed flag.
                        val subscription = ProfileEmailSubscription(action.dataObject).getOrCreateSubscription(product)
                        subscription.updateSubscription(emailSubscription
                                                                 ?: subscription.subscribed,
                                now, true, action.callingContext)
                        // Uses the same rule for a changed user as the other branch, comparing the
                        // previous user name with the new email.
                        authority.resetAuthentication(action,true, jwtStorage.previousUserName != null && action.email != jwtStorage.previousUserName)
                        action.succeed()
                        return
                    }
                    else -> { return authority.handleUnexpectedResponse(action,request) }
                }
            }
        }
    }

    /**
     * Holds nothing here but an empty companion object.
     */
    class Endpoint {

        companion object
    }

    /**
     * Holds nothing here but an empty companion object.
     */
    class Value {

        companion object
    }

    /**
     * Groups the nested Direct and Okta classes, each of which holds only an empty companion
     * object here.
     */
    class Field {

        class Direct {

            companion object
        }

        class Okta {

            companion object
        }
    }
}
