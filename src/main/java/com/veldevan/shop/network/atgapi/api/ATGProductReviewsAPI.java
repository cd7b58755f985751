/*
 * Fetches the next page of reviews for a Product and merges it into the product's review feed. The
 * request offset is the number of reviews already held in the product's current feed, and the page
 * size is 5. The response is decoded and parsed, then walked review by review into ProductReview
 * objects. Each review carries its reviewer attributes, client responses, photos and secondary
 * slider ratings. Reviews without an Id are dropped. Nested entries that lack any required field
 * are skipped one by one, so a partial entry never stops the rest of the parse. The resulting page
 * is handed to Product.updateReviewsFeed, and then the action succeeds.
 */
package com.veldevan.shop.network.atgapi.api;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.AppError;
import com.veldevan.kernel.HttpRequest;
import com.veldevan.kernel.JsonUtil;
import com.veldevan.kernel.Logger;
import com.veldevan.shop.model.Product;
import com.veldevan.shop.model.ProductReview;
import com.veldevan.shop.model.ProductReviewPhoto;
import com.veldevan.shop.model.ProductReviewResponse;
import com.veldevan.shop.model.ProductReviewerInfo;
import com.veldevan.shop.model.ProductReviewsFeed;
import com.veldevan.shop.model.SliderRating;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.network.atgapi.ATGAuthority;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ATGProductReviewsAPI {

    /**
     * Created lazily on the first parse and then reused by every later call in the process.
     */
    private static SimpleDateFormat dateFormat;

    /* helper to parse ISO proper date format. */
    @Nullable
    private static Date parseDate(@Nullable String stringDate) {
        // A null input returns null before the formatter is touched.
        if (stringDate == null) {
            return null;
        }
        Date date = null;
        try {
            if (dateFormat == null ) {
                // The pattern expects seven fraction digits followed by a zone offset, and the
                // formatter is built with the device's default locale.
                dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSZZZ",
                        Locale.getDefault());
            }
            date = dateFormat.parse(stringDate);
        } catch (ParseException e) {
            Logger.e(ATGProductReviewsAPI.class.getSimpleName(), "Failed to parse date.", e);
        }
        return (stringDate == null || date == null) ? null : date;
    }

    public static void fetchProductReviews(@NonNull AuthAction action) {

        // Only an ATGAuthority can build the URL and headers used below.
        if(!(action.getAuthority() instanceof ATGAuthority)) {
            action.failWithError(new AppError(action.getSessionKey(), "wrong_authority"));
            return;
        }

        ATGAuthority authority = ((ATGAuthority) action.getAuthority());
        String localeQuery = authority.buildLocaleQuery(action, null, false, true);
        // A null locale query ends the method without calling failWithError here.
        if (localeQuery == null) {
            return;
        }
        // The action's data object must be a Product; anything else fails with the same error code
        // as a missing review uid.
        if (!(action.getDataObject() instanceof Product)) {
            action.failWithError(new AppError(action.getSessionKey(),
                    "missing_product_review_uid", new StringBuilder("for action: ")
                    .append(action.toString())
                    .toString()));
            return;
        }
        Product product = (Product) action.getDataObject();
        String uid = product.getReviewUid();
        if(uid == null) {
            action.failWithError(new AppError(action.getSessionKey(),
                    "missing_product_review_uid", new StringBuilder("for action: ")
                    .append(action.toString())
                    .toString()));
            return;
        }
        ProductReviewsFeed mostRecentFeed = product.getReviewsFeed();
        // The offset is the count of reviews already loaded. For example, a feed holding 10
        // reviews gives pageRange=10%3A5, which asks for reviews 10 to 14; with no feed the offset
        // is 0.
        int pageRange = (mostRecentFeed != null) ? mostRecentFeed.getReviews().size() : 0;
        int pageSize = 5;
        // NOTE: 0x25 and 0x3A are are hex values for % and :, respectively
        String apiPath = new StringBuilder("catalog/product/reviews/")
                .append(uid).append("/?pageRange=").append(pageRange).append("%3A").append(pageSize).append("&")
                .append(localeQuery)
                .toString();

        URL apiUrl = authority.buildApiUrl(apiPath);
        // If the URL cannot be built, the action fails with the raw path included in the error.
        if(apiUrl == null) {
            action.failWithError(new AppError(action.getSessionKey(), "invalid_url", apiPath, true));
            return;
        }

        HttpRequest request = new HttpRequest(apiUrl);
        authority.applyHeaders(request, action, true);

        request.send();

        int respCode = request.getResponseCode();
        // Any status other than 200 is passed to handleUnexpectedResponse and nothing is parsed.
        if(respCode != HttpURLConnection.HTTP_OK) {
            authority.handleUnexpectedResponse(action, request);
            return;
        }

        String jsonRawResponse = null;
        byte[] responseBytes =  request.getResponseBytes();
        if (responseBytes != null) {
            try {
                // The body is decoded as UTF-8, and every CRLF pair is collapsed to a single LF
                // before JSON parsing.
                jsonRawResponse = new String(responseBytes, StandardCharsets.UTF_8).replaceAll("\\r\\n", "\n");
            } catch (UnsupportedOperationException e) {
                Logger.e(ATGProductReviewsAPI.class.getSimpleName(), "Failed to encode json", e);
            }
        }

        // Both a null body and an empty body end up here as empty_api_response.
        if(TextUtils.isEmpty(jsonRawResponse)) {
            action.failWithError(new AppError(action.getSessionKey(), "empty_api_response", request));
            return;
        }

        JSONObject json;
        try {
            json = JsonUtil.parseJSONObject(jsonRawResponse);
        } catch (Exception e) {
            // The parser's message is carried in the error so the failing body can be diagnosed.
            action.failWithError(new AppError(action.getSessionKey(), null,
                    "cant_parse_json_response", e.getLocalizedMessage(), request));
            return;
        }
        // A HasErrors flag set to true fails the action even on a 200 response; a missing flag
        // counts as false.
        if(json == null || JsonUtil.getBooleanOrFalse(json, "HasErrors")) {
            action.failWithError(new AppError(action.getSessionKey(), "api_returned_has_errors", request));
            return;
        }

        ProductReviewsFeed feedForTraversal = new ProductReviewsFeed();
        // A missing TotalResults is stored as 0.
        feedForTraversal.setTotalCount(JsonUtil.getIntOrZero(json, "TotalResults"));
        List<ProductReview> productReviews = new ArrayList<>();
        // we are in results array and traversing all reviews for current product.
        JSONArray reviewsArray = JsonUtil.getJSONArray(json, "Results");
        // If Results is missing, a feed with no reviews is still saved and the action still
        // succeeds.
        if (reviewsArray != null) {
            for (int i = 0; i < reviewsArray.length(); i++) {
                JSONObject reviewObject = JsonUtil.getJSONObjectAt(reviewsArray, i);
                String id = JsonUtil.getString(reviewObject, "Id");
                // A review without an Id is dropped entirely, along with all its nested data.
                if (id == null) {
                    continue;
                }

                String title = JsonUtil.getString(reviewObject, "Title");
                String reviewText = JsonUtil.getString(reviewObject, "ReviewText");
                // Title, text, rating, nickname and location are passed on as they are, so each of
                // them may be null.
                Double submissionRating = JsonUtil.getDouble(reviewObject, "Rating");
                String userNickname = JsonUtil.getString(reviewObject, "UserNickname");
                String userLocation = JsonUtil.getString(reviewObject, "UserLocation");
                List<ProductReviewerInfo> reviewerInfos = new ArrayList<>();
                JSONArray contextDataOrder = JsonUtil.getJSONArray(reviewObject, "ContextDataValuesOrder");
                JSONObject reviewerAttributes = JsonUtil.getJSONObject(reviewObject,
                        "ContextDataValues");
                // reviewer attributes, in the order given by ContextDataValuesOrder
                if (contextDataOrder != null && reviewerAttributes != null) {
                    // Each key, in the listed order, selects one attribute object. This keeps the
                    // reviewer attributes in the server's display order.
                    for(int j = 0; j < contextDataOrder.length(); j++) {
                        JSONObject currReviewerInfo = JsonUtil.getJSONObject(reviewerAttributes,
                                JsonUtil.getStringAt(contextDataOrder, j));
                        String dimension = JsonUtil.getString(currReviewerInfo, "DimensionLabel");
                        String value = JsonUtil.getString(currReviewerInfo, "ValueLabel");
                        // An attribute is kept only when its object and both labels exist; both
                        // labels are trimmed before they are stored.
                        if (currReviewerInfo == null || dimension == null || value == null) {
                            continue;
                        }
                        dimension = dimension.trim();
                        value = value.trim();
                        reviewerInfos.add(new ProductReviewerInfo(dimension, value));
                    }
                }
                String date = JsonUtil.getString(reviewObject, "SubmissionTime");
                Date submissionTime = parseDate(date);
                JSONArray clientResponseArray = JsonUtil.getJSONArray(reviewObject,
                        "ClientResponses");
                List<ProductReviewResponse> clientResponses = new ArrayList<>();
                if (clientResponseArray != null) {
                    for (int k = 0; k < clientResponseArray.length(); k++) {
                        JSONObject clientResponseObject = JsonUtil.getJSONObjectAt(
                                clientResponseArray, k);
                        Date responseDate = parseDate(JsonUtil.getString(clientResponseObject, "Date"));
                        String responseText = JsonUtil.getString(clientResponseObject, "Response");
                        String responderName = JsonUtil.getString(clientResponseObject, "Name");
                        String responderDepartment = JsonUtil.getString(clientResponseObject, "Department");
                        // A client response is kept only when its date parses and its text, name
                        // and department are all present.
                        if (responseDate == null || responseText == null || responderDepartment == null
                                || responderName == null) {
                            continue;
                        }
                        clientResponses.add(new ProductReviewResponse(responderName, responderDepartment, responseDate, responseText));
                    }
                }

                JSONArray photosArray = JsonUtil.getJSONArray(reviewObject, "Photos");
                List<ProductReviewPhoto> photos = new ArrayList<>();
                if (photosArray != null) {
                    // Each photo needs both a normal size and a thumbnail size with a Url;
                    // otherwise that photo alone is skipped.
                    for (int n = 0; n < photosArray.length(); n++) {
                        JSONObject photosObject = JsonUtil.getJSONObjectAt(photosArray, n);
                        JSONObject sizes = JsonUtil.getJSONObject(photosObject, "Sizes");
                        JSONObject normal = JsonUtil.getJSONObject(sizes, "normal");
                        String normalUrlPath = JsonUtil.getString(normal, "Url");
                        JSONObject thumbnail = JsonUtil.getJSONObject(sizes, "thumbnail");
                        String thumbnailUrlPath = JsonUtil.getString(thumbnail, "Url");
                        if (sizes == null || normal == null || normalUrlPath == null
                                || thumbnail == null || thumbnailUrlPath == null) {
                            continue;
                        }
                        // The thumbnail URL is passed first and the normal URL second.
                        photos.add(new ProductReviewPhoto(thumbnailUrlPath, normalUrlPath));
                    }
                }
                // Both feedback counts come from getInteger and may be null when absent.
                Integer totalFeedbackCount = JsonUtil.getInteger(reviewObject, "TotalFeedbackCount");
                Integer totalPositiveFeedbackCount = JsonUtil.getInteger(reviewObject, "TotalPostiveFeedbackCount");

                List<SliderRating> sliderRatings = new ArrayList<>();
                JSONArray sliderRatingsOrder = JsonUtil.getJSONArray(reviewObject, "SecondaryRatingsOrder");
                JSONObject sliderRatingObject = JsonUtil.getJSONObject(reviewObject, "SecondaryRatings");
                // Secondary ratings are read in the order given by SecondaryRatingsOrder, and a
                // rating is used only when all five of its fields exist.
                if (sliderRatingsOrder != null && sliderRatingObject != null) {
                    for(int l = 0; l < sliderRatingsOrder.length(); l++) {
                        JSONObject currRatingObject = JsonUtil.getJSONObject(sliderRatingObject,
                                JsonUtil.getStringAt(sliderRatingsOrder, l));
                        Double ratingValue = JsonUtil.getDouble(currRatingObject, "Value");
                        Double valueRange = JsonUtil.getDouble(currRatingObject, "ValueRange");
                        String minLabel = JsonUtil.getString(currRatingObject, "MinLabel");
                        String maxLabel = JsonUtil.getString(currRatingObject, "MaxLabel");
                        String label = JsonUtil.getString(currRatingObject, "Label");
                        if (currRatingObject == null || ratingValue == null || valueRange == null
                                || minLabel == null || maxLabel == null || label == null) {
                            continue;
                        }
                        // The value is scaled to a percentage of its range, not to a 0–1 fraction;
                        // for example, Value 4 with ValueRange 5 gives 80.0.
                        Double valueFraction = (ratingValue * 100.0 / valueRange);
                        sliderRatings.add(new SliderRating(label, minLabel, maxLabel, valueFraction));
                    }
                }
                productReviews.add(new ProductReview(id, title, reviewText, submissionRating,
                        userNickname, userLocation, reviewerInfos, submissionTime, clientResponses,
                        photos, totalFeedbackCount, totalPositiveFeedbackCount, sliderRatings));
            }
        }

        // save the overall product results
        feedForTraversal.setReviews(productReviews);
        // Only this newly fetched page is passed in; how it combines with the earlier feed is
        // decided by updateReviewsFeed.
        product.updateReviewsFeed(feedForTraversal, action.getCallingContext());

        // Success is reported only after the feed update has been applied.
        action.succeed();

    }
}
