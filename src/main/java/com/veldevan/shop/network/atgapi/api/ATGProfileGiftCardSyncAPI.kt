package com.veldevan.shop.network.atgapi.api

import android.text.TextUtils
import com.veldevan.kernel.AppError
import com.veldevan.kernel.CollectionUtil
import com.veldevan.kernel.Currency
import com.veldevan.kernel.HttpRequest
import com.veldevan.kernel.JsonUtil
import com.veldevan.kernel.Logger
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.DataObjectStatus
import com.veldevan.shop.model.ErrorState
import com.veldevan.shop.model.ProfileGiftCard
import com.veldevan.shop.model.get
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.atgapi.ATGAuthority
import com.veldevan.shop.util.HmacSigner
import java.net.HttpURLConnection
import java.util.ArrayList
import java.util.Date
import java.util.UUID

/**
 * The gift card syncing API.
 */
object ATGProfileGiftCardSyncAPI {
  /**
   * Syncs all gift cards.
   */
  @JvmStatic
  fun syncGiftCards(action: AuthAction) {
    // Only an ATGAuthority can build the signed gift card requests.
    val auth = action.authority
    if (auth !is ATGAuthority) {
      action.failWithError(AppError(action.sessionKey, "wrong_authority"))
      return
    }

    // Create the gift cards object
    val allGiftCards = ProfileGiftCard.create(action.dataObject)
    val now = Date()

    // Query all taxable gift cards
    val filter = DataObjectFilter()
    filter.isTaxable = true
    // Any card still in this map after both phases is deleted, unless its timestamp is later than
    // now.
    val remainingFilterGiftCards = allGiftCards.queryMap<ProfileGiftCard>(filter)

    // Build the query
    val query = auth.buildLocaleQuery(action, null, false, true) ?: return

    // Loop through the gift cards matching the filter and add or remove them
    val notTaxableFilter = DataObjectFilter()
    notTaxableFilter.isTaxable = true
    // Only entries that are taxable and not flagged as gift cards are sent to the add or remove
    // endpoints.
    notTaxableFilter.isGiftCard = false

    val giftCardContainer = allGiftCards.queryList<ProfileGiftCard>(notTaxableFilter, null)

    for (giftCard in giftCardContainer) {
      val removed = giftCard.isRemoved
      // A card with a "ui" error that is not removed is never sent. Dropping it from the map also
      // keeps it from being deleted.
      if (giftCard.hasErrorInNamespace("ui", null) && !removed) {
        remainingFilterGiftCards.remove(giftCard.uid)
        continue
      }

      val valueUid = giftCard.serverUid
      // A removed card that never got a server id has nothing to remove remotely. It stays in the
      // map and is deleted at the end.
      if (removed && valueUid == null) {
        continue
      }

      // A card that already has a server id and is not removed needs no call. The view below
      // refreshes it.
      if (!removed && valueUid != null) {
        continue
      }

      var endpoint:String? = null
      if (removed) {
        endpoint = "profile/giftcard/remove"
      } else if (valueUid == null) {
        endpoint = "profile/giftcard/add"
      }

      // Any other card without an endpoint ends the whole sync with invalid_url.
      if (endpoint == null) {
        action.failWithError(AppError(action.sessionKey, "invalid_url", "NULL endpoint",
            true))
        return
      }

      // Build the url and request
      val targetEndpoint = "$endpoint?$query"
      val url = auth.buildApiUrl(targetEndpoint)
      if (url == null) {
        action.failWithError(AppError(action.sessionKey, "invalid_url", targetEndpoint, true))
        return
      }
      val httpRequest = HttpRequest(url)
      httpRequest.setMethod("POST")
      auth.applyHeaders(httpRequest, action, true)
      // The request is signed with the gift card key before the POST params are set. On failure,
      // this code returns without calling succeed or failWithError.
      val signed = HmacSigner.signRequest(action,
          httpRequest, Config.getInstance().atgGiftCardSecureApiKey, true)
      if (!signed) {
        return
      }

      if (valueUid != null) {
        httpRequest.setPostParam(valueUid, "giftcardid")
      }
      if (!removed) {
        httpRequest.setPostParam(giftCard.code, "cardNumber")
        // The card's balance field is sent as the pin parameter.
        httpRequest.setPostParam(giftCard.balance, "pin")
      }
      httpRequest.send()

      if (httpRequest.responseCode != HttpURLConnection.HTTP_OK) {
        auth.handleUnexpectedResponse(action, httpRequest)
        return
      }

      val jsonObject = ATGAPI.parseJsonObject(httpRequest, action) ?: return

      // For removals, a returned message is only logged, and the card is left untouched.
      if (removed) {
        val error = ATGAPI.extractMessage(jsonObject, null)
        if (error != null) {
          Logger.e("ATGProfileGiftCardSyncAPI", error)
        }
      } else {
        // Update the status
        val newGiftCardUid = JsonUtil.getString(jsonObject, "giftCardId")
        val newGiftCardBalance = JsonUtil.getString(jsonObject, "gcBalance")
        val newGiftCardLFD = JsonUtil.getString(jsonObject, "gcLastFourDigits")
        val errorCode = JsonUtil.getString(jsonObject, "errorCode")
        // Success needs both an id and a non-empty balance. With neither an id nor an errorCode,
        // the card stays in the map and may be deleted later.
        if (newGiftCardUid != null && !TextUtils.isEmpty(newGiftCardBalance)) {
          giftCard.updateFields(newGiftCardUid, newGiftCardLFD, "network",
              ArrayList<ErrorState>(),
              Currency.parse(newGiftCardBalance), null, null, now, true, action.callingContext)
        } else if (errorCode != null) {
          // Create an error with the server's message
          val errorState = ArrayList<ErrorState>()
          errorState.add(ErrorState("network", errorCode, ATGAPI.extractMessage(jsonObject, null) ?: action.sessionKey, null, null))
          val callingContext = action.callingContext
          if (ErrorState.mergeStates(giftCard, "network", errorState, null)) {
            DataObjectStatus.notifyStatus(giftCard, callingContext)
          }

          // A card that failed to add keeps its network error and is kept out of deletion.
          remainingFilterGiftCards.remove(giftCard.uid)
          continue
        }
      }
    }

    // Create a query to all the gift cards that we have on the api
    val requestEndpoint = "profile/giftcard/view?$query&sort=recent"
    val viewRequestUrl = auth.buildApiUrl(requestEndpoint)
    if (viewRequestUrl == null) {
      action.failWithError(AppError(action.sessionKey, "invalid_url", requestEndpoint, true))
      return
    }

    val viewRequest = HttpRequest(viewRequestUrl)
    auth.applyHeaders(viewRequest, action, true)
    val viewRequestSigned = HmacSigner.signRequest(action,
        viewRequest, Config.getInstance().atgGiftCardSecureApiKey, true)
    if (!viewRequestSigned) {
      return
    }

    viewRequest.send()

    if (viewRequest.responseCode != HttpURLConnection.HTTP_OK) {
      auth.handleUnexpectedResponse(action, viewRequest)
      return
    }

    // Entries before a bad one may already be applied, and the add and remove calls have already
    // been sent.
    val jsonArray = ATGAPI.parseJsonArray(viewRequest, action) ?: return

    // Loop through the results
    for (i in 0..(jsonArray.length() - 1)) {
      val viewGiftCard = JsonUtil.getJSONObjectAt(jsonArray, i)
      val newUid = JsonUtil.getString(viewGiftCard, "giftCardId")
      // One entry without a giftCardId fails the whole sync.
      if (newUid == null) {
        action.failWithError(AppError(action.sessionKey, "missing_gift_card_in_response",
            viewRequest))
        return
      }
      // Find the gift card in the update that we have taken care of
      val notTaxableSpecificFilter = DataObjectFilter()
      // Cards are matched by a name starting with the server id. With no match, a new card is
      // created under a random UUID.
      notTaxableSpecificFilter.nameStartsWith = newUid
      var modifyGiftCard = CollectionUtil.first(
          ProfileGiftCard.create(action.dataObject).findAll(notTaxableSpecificFilter))
          ?: ProfileGiftCard.create(action.dataObject).get(UUID.randomUUID().toString())

      // lastUpdate falls back to now, so it is never null. A card stamped later than now, for
      // example one changed during this sync, keeps its local values.
      val lastUpdate = modifyGiftCard.timestamp ?: now
      val isUpdated = JsonUtil.getString(viewGiftCard, "giftCardId")
      if ((lastUpdate == null || lastUpdate.time <= now.time) && isUpdated != null) {
        // Update the gift card
        val viewLFD = JsonUtil.getString(viewGiftCard, "gcLastFourDigits")
        modifyGiftCard.updateFields(isUpdated, viewLFD, "network", ArrayList<ErrorState>(),
            Currency.parse(JsonUtil.getString(viewGiftCard, "amountAvailable")),
            null, null, lastUpdate, true, action.callingContext)
      }

      // We've taken care of this gift card for sure
      remainingFilterGiftCards.remove(modifyGiftCard.uid)
    }

    // Loop through all other gift cards that weren't updated
    for (giftCardUid in remainingFilterGiftCards.keys) {
      // This skips cards whose timestamp is later than now, the same rule the view loop uses.
      val localGiftCard = remainingFilterGiftCards[giftCardUid] ?: continue

      val lastUpdate = localGiftCard.timestamp
      if (lastUpdate != null && lastUpdate.time > now.time) {
        continue
      }

      // This gift card was not returned by the api, so it has been removed on the backend
      localGiftCard.delete()

      // Notify the gift card has been removed
      if (!localGiftCard.isRemoved) {
        // This notifies only cards that do not report isRemoved after delete().
        DataObjectStatus.notifyStatus(localGiftCard, action.callingContext)
      }
    }


    action.succeed()
  }
}
