/*
 * Sends the two Braintree requests that go through the ATG authority: posting a PayPal nonce with
 * its billing contact to the current order, and fetching a client token that initializes the
 * Braintree client. Every outcome is reported on the passed AuthAction through fail or succeed,
 * not through a return value. Each step checks isConcluded after calls that might already have
 * ended the action, such as header setup and order response handling. The nonce path lets
 * ATGGetCurrentOrderAPI update the current bag from the reply before it reads its own flag from
 * the same body.
 */
package com.veldevan.shop.network.atgapi.api

import com.braintreepayments.api.PayPalAccountNonce
import com.braintreepayments.api.PostalAddress
import com.veldevan.kernel.AppError
import com.veldevan.kernel.CollectionUtil
import com.veldevan.kernel.HttpRequest
import com.veldevan.kernel.JsonUtil
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DataObject
import com.veldevan.shop.model.ErrorState
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.Region
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.Authority
import com.veldevan.shop.network.atgapi.ATGAuthority
import com.veldevan.shop.service.BrainTreeService
import com.veldevan.shop.util.FormattingUtils
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.ArrayList
import java.util.Date

@Suppress("CANNOT_OVERRIDE_INVISIBLE_MEMBER")
class ATGBraintreeAPI {

    companion object {
        /**
         * Dispatches on action.type. Only BraintreeAddNonce and BraintreeClientId are handled, and
         * any other type fails with wrong_type. Every failure uses the error.app.braintree key
         * with a reason code that names the failing step.
         */
        internal fun submitBraintreeRequest(action: AuthAction) {
            // Shared by both branches. The nonce branch reuses it as the client id of its failure
            // AppError, while the client-id branch stores the fetched token here for initClient.
            var clientId: String? = null

            when (action.type) {
                // Posts the stored PayPal nonce with its billing name, address, phone and email to
                // the order endpoint. It then requires that the order update applied and that the
                // reply reports the nonce as added.
                AuthAction.AuthActionType.BraintreeAddNonce -> {
                    val authority: Authority? = action.authority
                    // The smart cast to ATGAuthority is what lets the calls below reach
                    // buildLocaleQuery, buildApiUrl and addHeaders; any other authority, or null,
                    // fails with wrong_authority.
                    if (authority !is ATGAuthority) {
                        action.fail(AppError(action.tag, "error.app.braintree", "wrong_authority"))
                    } else {
                        val payPalAccountNonce: PayPalAccountNonce? = BrainTreeService.instance.payPalAccountNonce
                        // The nonce must already be held by BrainTreeService; otherwise the action
                        // fails with missing_nonce.
                        if (payPalAccountNonce == null) {
                            action.fail(AppError(action.tag, "error.app.braintree", "missing_nonce"))
                        } else {
                            // The authority's locale query is appended after a literal question
                            // mark to the fixed order path.
                            val path =
                                ("order/addlongpaypalbraintreeinfo?" + authority.buildLocaleQuery(
                                    action,
                                    null,
                                    false,
                                    true
                                ))
                            val url = authority.buildApiUrl(path)
                            // A null URL fails with invalid_url, passing the attempted path and
                            // true to AppError.
                            if (url == null) {
                                action.fail(
                                    AppError(
                                        action.tag,
                                        "error.app.braintree",
                                        "invalid_url",
                                        path,
                                        true
                                    )
                                )
                            } else {
                                // The bag is read from the action's data object before sending.
                                // The timestamp taken here is the one given to
                                // handleOrderResponse, so it marks when the request began, not
                                // when the reply arrived.
                                val order = Order(action.dataObject).currentBag
                                val requestTS = Date()
                                val req = HttpRequest(url)
                                val address: PostalAddress = payPalAccountNonce.billingAddress
                                // splitName splits the recipient name: slot 0 becomes firstName
                                // and slot 1 becomes lastName, and each null slot falls back to
                                // the nonce's own first or last name.
                                val name = FormattingUtils.splitName(address.recipientName)
                                var value: String? = name[0]
                                if (value == null) {
                                    value = payPalAccountNonce.firstName
                                }
                                req.setPostParam(value, "firstName")
                                var value2: String? = name[1]
                                if (value2 == null) {
                                    value2 = payPalAccountNonce.lastName
                                }
                                req.setPostParam(value2, "lastName")
                                // Address fields come straight from the nonce's billing address,
                                // with the two-letter country code sent as country.
                                req.setPostParam(address.streetAddress, "address1")
                                req.setPostParam(address.extendedAddress, "address2")
                                req.setPostParam(address.locality, "city")
                                req.setPostParam(address.region, "state")
                                req.setPostParam(address.postalCode, "postalCode")
                                req.setPostParam(address.countryCodeAlpha2, "country")
                                // Slot 0 of the split phone number is posted as phoneNumber and
                                // slot 1 as areaCode.
                                val splitNumber = ATGAPI.splitPhoneNumber(payPalAccountNonce.phone)
                                req.setPostParam(splitNumber[0], "phoneNumber")
                                req.setPostParam(splitNumber[1], "areaCode")
                                req.setPostParam(payPalAccountNonce.email, "email")
                                req.setPostParam(payPalAccountNonce.string, "paymentNonce")
                                authority.addHeaders(req, action)
                                // Because isConcluded is checked after header setup, the request
                                // is skipped if the action already ended there.
                                if (!action.isConcluded) {
                                    req.send()
                                    // Only HTTP 200 moves on to order handling; any other status
                                    // goes to failWithResponse with true as its last argument.
                                    if (req.responseCode == HttpURLConnection.HTTP_OK) {
                                        val errors = ArrayList<ErrorState>()
                                        // handleOrderResponse fills errors with the error states
                                        // it collects and returns the order JSON, or null when it
                                        // produces none.
                                        val addNonceJson = ATGGetCurrentOrderAPI.handleOrderResponse(
                                            req,
                                            action,
                                            true,
                                            "process PayPal Braintreenonce",
                                            errors,
                                            order,
                                            null,
                                            requestTS
                                        )
                                        if (addNonceJson == null) {
                                            // On a null result the failure is raised only if the
                                            // action is not already concluded, so the action is
                                            // not failed a second time.
                                            if (!action.isConcluded) {
                                                // The first collected error's message, when there is
                                                // one, becomes the AppError's client id; otherwise
                                                // the action tag is used. For example, an errors
                                                // list holding one state with message M yields
                                                // AppError(M, ...).
                                                val firstError: ErrorState? =
                                                    CollectionUtil.first(errors)
                                                if (firstError != null) {
                                                    clientId = firstError.message
                                                }
                                                if (clientId == null) {
                                                    clientId = action.tag
                                                }
                                                action.fail(
                                                    AppError(
                                                        clientId,
                                                        "error.app.braintree",
                                                        "unknown",
                                                        req
                                                    )
                                                )
                                            }
                                        } else {
                                            // applyOrderJson applies the reply to the current bag.
                                            // A false first flag in its result fails the action as
                                            // unknown, unless the action is already concluded.
                                            val res =
                                                ATGGetCurrentOrderAPI.applyOrderJson(
                                                    order,
                                                    addNonceJson,
                                                    action
                                                )
                                            if (!res[0]) {
                                                if (!action.isConcluded) {
                                                    action.fail(
                                                        AppError(
                                                            action.tag,
                                                            "error.app.braintree",
                                                            "unknown",
                                                            req
                                                        )
                                                    )
                                                }
                                            } else {
                                                // The same response body is parsed again, here as a
                                                // plain object, to read the nonceAdded flag.
                                                val json: JSONObject? = ATGAPI.parseJsonObject(req, action)
                                                if (json == null) {
                                                    action.fail(
                                                        AppError(
                                                            action.tag,
                                                            "error.app.braintree",
                                                            "cant_parse_json_response",
                                                            req
                                                        )
                                                    )
                                                } else {
                                                    // Success needs nonceAdded to be exactly true; false
                                                    // or null both compare unequal to true and fail with
                                                    // nonce_not_added.
                                                    if (JsonUtil.getBoolean(
                                                            json,
                                                            "nonceAdded"
                                                        ) != true
                                                    ) {
                                                        action.fail(
                                                            AppError(
                                                                action.tag,
                                                                "error.app.braintree",
                                                                "nonce_not_added",
                                                                req
                                                            )
                                                        )
                                                    } else {
                                                        action.succeed()
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        authority.failWithResponse(action, req, null, true)
                                    }
                                }
                            }
                        }
                    }
                }
                // Fetches a Braintree client token from the configured Braintree API path for the
                // selected region's locale, then initializes the Braintree client with it.
                AuthAction.AuthActionType.BraintreeClientId -> {
                    val authority =
                        action.authority
                    if (authority !is ATGAuthority) {
                        action.fail(AppError(action.tag, "error.app.braintree", "wrong_authority"))
                    } else {
                        // The selected region supplies the locale; without one the action fails
                        // with missing_region.
                        val region: DataObject? = Region(action.dataObject).getSelectedRegion()
                        if (region == null) {
                            action.fail(AppError(action.tag, "error.app.braintree", "missing_region"))
                        } else {
                            // Unlike the nonce branch, this base comes from config and not from
                            // the authority's buildApiUrl.
                            val base = Config.instance.atgBraintreeApiPath
                            if (base == null) {
                                action.fail(
                                    AppError(
                                        action.tag,
                                        "error.app.braintree",
                                        "invalid_url",
                                        Config.instance.atgBraintreeApiPath,
                                        true
                                    )
                                )
                            } else {
                                var url: URL? = null
                                try {
                                    // A base B and a region uid U give B/token?locale=U; the uid
                                    // is inserted as it is, without URL encoding.
                                    url = URL("$base/token?locale=" + region.uid)
                                } catch (ignored: MalformedURLException) {
                                }

                                // A MalformedURLException is swallowed above and ends up here as
                                // invalid_url with no path attached.
                                if (url == null) {
                                    action.fail(
                                        AppError(
                                            action.tag,
                                            "error.app.braintree",
                                            "invalid_url"
                                        )
                                    )
                                } else {
                                    val req = HttpRequest(url)
                                    // This branch applies the Braintree-specific headers where the
                                    // nonce branch used addHeaders. The isConcluded check skips
                                    // sending if that header step ended the action.
                                    authority.applyBraintreeHeaders(req, action)
                                    if (!action.isConcluded) {
                                        req.send()
                                        if (req.responseCode == HttpURLConnection.HTTP_OK) {
                                            val json: JSONObject? = ATGAPI.parseJsonObject(req, action)
                                            if (json == null) {
                                                action.fail(
                                                    AppError(
                                                        action.tag,
                                                        "error.app.braintree",
                                                        "cant_parse_json_response",
                                                        req
                                                    )
                                                )
                                            } else {
                                                // clientId takes whatever getString returns for
                                                // token; no failure is raised here if that is null.
                                                clientId = JsonUtil.getString(json, "token")
                                            }
                                        } else {
                                            // Non-200 replies go to failWithResponse with false as
                                            // the last argument, unlike the true passed in the
                                            // nonce branch.
                                            authority.failWithResponse(action, req, null, false)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Runs on every path through this branch, including after a failure, in which
                    // case clientId is still null.
                    BrainTreeService.instance.initClient(clientId)

                    // Success needs a Braintree client after initClient and an action that is not
                    // already concluded, so an action that has failed is never turned into a
                    // success.
                    if (BrainTreeService.instance.braintreeClient != null && !action.isConcluded)
                        action.succeed()
                }
                else -> {
                    action.fail(AppError(action.tag, "error.app.braintree", "wrong_type"))
                }
            }
        }

    }
}
