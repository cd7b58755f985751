package com.selviren.mobile.sdk.osm.placement

import com.selviren.mobile.sdk.api.osm.KlarnaOSMEnvironment
import com.selviren.mobile.sdk.api.osm.KlarnaOSMError
import com.selviren.mobile.sdk.core.io.configuration.model.ConfigConstants
import com.selviren.mobile.sdk.core.io.configuration.model.config.endpoints.toUrlString
import com.selviren.mobile.sdk.core.io.configuration.model.config.findUrl
import com.selviren.mobile.sdk.core.io.configuration.model.config.findUrls
import com.selviren.mobile.sdk.core.io.osm.configuration.PlacementConfig
import com.selviren.mobile.sdk.core.io.osm.configuration.PlacementConfigContent
import com.selviren.mobile.sdk.core.io.osm.configuration.PlacementConfigError
import com.selviren.mobile.sdk.core.io.osm.configuration.PlacementConfigNode
import com.selviren.mobile.sdk.core.io.osm.configuration.PlacementConfigNodeName
import com.selviren.mobile.sdk.core.io.osm.configuration.PlacementConfigNodeType
import com.selviren.mobile.sdk.analytics.AnalyticsEvents
import com.selviren.mobile.sdk.core.analytics.access.logEvent
import com.selviren.mobile.sdk.core.analytics.access.newErrorEvent
import com.selviren.mobile.sdk.core.analytics.access.newEventBuilder
import com.selviren.mobile.sdk.core.analytics.access.toRegionCode
import com.selviren.mobile.sdk.messaging.payload.EventPayloads as Payloads
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.logging.KlarnaLogger as SdkLogger
import com.selviren.mobile.sdk.http.HttpClientProvider
import com.selviren.mobile.sdk.osm.OsmClientParams
import com.selviren.mobile.sdk.a.params.JsonSerializer
import com.selviren.mobile.sdk.a.params.WeakDelegate
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/**
 * Class responsible for fetching OSM configuration.
 */
// region Documentation:
// The OsmPlacementFetcher gets placement details from the OSM API.
// The client is used to fetch the configuration from the OSM API.
// endregion
internal class OsmPlacementFetcher(parentComponent: SdkComponent?) : SdkComponent {

    // region component declaration
    private val parentComponentRef = WeakDelegate(parentComponent)

    /**
     * Reads and writes of the parent go through parentComponentRef.
     */
    override var parentComponent: SdkComponent? by parentComponentRef
    // endregion

    // Placeholder for region in the OSM endpoint
    private val regionPlaceholder = "{REGION}"

    // Shared HTTP client instance
    private val httpClient by lazy {
        // The client is obtained on the first request only, so a fetcher that is used only in DEMO
        // never asks for one.
        HttpClientProvider.getClient()
    }

    /**
     * Returns null only for DEMO. DEMO skips the config lookup and has no default. PRODUCTION and
     * PLAYGROUND always get an endpoint, taken from config or from the defaults below.
     */
    private fun resolveOsmEndpoint(params: OsmClientParams): String? {
        var osmEndpoint: String? = null

        // Get the OSM endpoint from the config file only when not using DEMO mode
        if (params.environment != KlarnaOSMEnvironment.DEMO) {
            // If any link in this chain is missing, the result is null and the hardcoded default
            // below is used.
            osmEndpoint = configManager?.loadAssetData()?.configuration?.apis?.findUrls(
                ConfigConstants.UrlNames.APIs.OSMPlacement
            )?.urls?.findUrl(
                alternative = optionsController?.resourceEndpoint?.alternative,
                environment = params.environment.value,
                continent = params.region?.value
            )?.endpoint?.toUrlString()

            // If endpoint is found, log success event with the endpoint
            if (osmEndpoint != null) {
                // The override event is logged only when the config supplied the endpoint. The
                // {REGION} substitution below applies only to the defaults, not to config URLs.
                logEvent(newEventBuilder(AnalyticsEvents.Event.OSM_ENDPOINT_OVERRIDE_SUCCESS).addPayload(Payloads.create(params = params, endpoint = osmEndpoint)))
            }
        }

        // Check if the osmEndpoint is not found
        if (osmEndpoint == null) {
            // If the endpoint is not found, log an error event with detailed information
            logEvent(
                newErrorEvent(
                    name = "osmFailedToFetchEndpointConfig",
                    message = "Failed to fetch OSM endpoint from config file using environment: ${params.environment.name}, region: ${params.region?.value}"
                )
            )

            // Set a default OSM endpoint based on the environment
            osmEndpoint = when (params.environment) {
                KlarnaOSMEnvironment.PRODUCTION -> "https://osm-{REGION}.acmepayservices.example/v3/messaging"
                KlarnaOSMEnvironment.PLAYGROUND -> "https://osm-{REGION}.playground.acmepayservices.example/v3/messaging"
                // null here is the signal that fetchPlacement uses to return the demo
                // configuration instead of making a request.
                KlarnaOSMEnvironment.DEMO -> null
            }

            // If the region is specified, replace the region placeholder in the endpoint
            params.region?.let { region ->
                osmEndpoint = osmEndpoint?.replace(regionPlaceholder, region.name.toRegionCode())
            }
        }

        // Null means DEMO. Callers must not treat it as a lookup failure.
        return osmEndpoint
    }

    /**
     * Fetches the placement from the OSM API.
     * @param params The parameters to be used in the OSM request.
     * @param onSuccess The callback to be invoked when the placement is successfully fetched.
     * @param onError The callback to be invoked when an error occurs.
     */
    suspend fun fetchPlacement(params: OsmClientParams, onSuccess: (PlacementConfig?) -> Unit, onError: (KlarnaOSMError) -> Unit) {
        // Any exception here, including a bad endpoint, a URL that will not build, or an I/O
        // failure from execute(), is reported to onError as KlarnaOSMErrorNetworkError with the
        // exception message, or "Unknown error" when it has none.
        try {
            // Determine the OSM endpoint based on the environment and region
            val osmEndpoint: String? = resolveOsmEndpoint(params)

            // If the endpoint is null, it indicates the DEMO environment.
            // Return a mock configuration in this case.
            if (osmEndpoint == null) {
                // DEMO never touches the network, and the HTTP client is never created for it.
                onSuccess(getDemoPlacementConfig())
                return
            }

            // Initialize the URL builder with the determined endpoint
            val urlBuilder = osmEndpoint.toHttpUrlOrNull()?.newBuilder() ?: throw Exception("Failed to parse OSM url")

            // Add required query parameters to the URL
            urlBuilder.addQueryParameter("client_id", params.clientId)
            // addQueryParameter percent-encodes each value, so keys and locales are sent exactly
            // as given.
            urlBuilder.addQueryParameter("placement_key", params.placementKey)
            urlBuilder.addQueryParameter("channel", "mobile")
            urlBuilder.addQueryParameter("locale", params.locale)

            // Add optional purchase amount parameter if it is not null
            params.purchaseAmount?.let {
                // When the amount is null, the parameter is left out entirely rather than sent
                // empty.
                urlBuilder.addQueryParameter("purchase_amount", it.toString())
            }

            // Build the final URL
            val url = urlBuilder.build() ?: throw Exception("Failed to parse OSM url")

            // Build the HTTP request with a GET method and the constructed URL
            val request = Request.Builder()
                .get()
                .url(url)
                .build()

            // Execute the HTTP request
            val response = httpClient.newCall(request).execute()

            // Get the response body as a string
            val responseBody = response.body?.string()

            // Only an exact 200 counts as success. Any other code, including other 2xx codes,
            // takes the error path, so a 204 with an empty body ends as KlarnaOSMErrorNoContent.
            if (response.isSuccessful && response.code == 200) {
                // Deserialize response body to PlacementConfig
                val placementConfig = try {
                    // Gson returns null for an empty body, so onSuccess can receive null.
                    JsonSerializer.getGson().fromJson(responseBody, PlacementConfig::class.java)
                } catch (throwable: Throwable) {
                    SdkLogger.logError(JsonSerializer, "Failed to deserialize object from string with Gson: ${throwable.message}")
                    // A body that cannot be parsed is logged but not treated as an error, and
                    // onSuccess is still called with null.
                    null
                }
                // Handle successful response
                onSuccess(placementConfig)
                // Log success event
                logEvent(newEventBuilder(AnalyticsEvents.Event.OSM_FETCH_PLACEMENT_SUCCESS).addPayload(Payloads.create(params = params, endpoint = response.request.url.toString())))
                // Send impression data if available
                sendImpression(placementConfig?.impressionUrl)
                // The impression is sent after onSuccess and the success event, so the placement
                // reaches the caller first. A failed impression never changes the result.
                return
            } else {
                // Handle case where response body is null or empty
                if (responseBody.isNullOrEmpty()) {
                    // A non-200 response with no body has nothing to parse, so the HTTP status
                    // message is reported instead.
                    onError(KlarnaOSMError("KlarnaOSMErrorNoContent", response.message, false))
                    return
                }

                // Deserialize error response body to PlacementConfigError
                val placementError = try {
                    JsonSerializer.getGson().fromJson(responseBody, PlacementConfigError::class.java)
                } catch (throwable: Throwable) {
                    SdkLogger.logError(JsonSerializer, "Failed to deserialize object from string with Gson: ${throwable.message}")
                    null
                }

                // Handle case where placement error is not null
                placementError?.let {
                    // Get the placement error message, or provide a default message if null
                    val errorMessage = placementError.errorMessage ?: "Unknown error"

                    // An error body that parses but has no message is reported as "Unknown error".
                    // A body that fails to parse falls through to the generic error after the
                    // catch.
                    onError(KlarnaOSMError("KlarnaOSMErrorPlacementError", errorMessage, false))
                    return
                }
            }
        } catch (throwable: Throwable) {
            val errorMessage = throwable.message ?: "Unknown error"
            // All failures are reported as non-fatal (false).
            onError(KlarnaOSMError("KlarnaOSMErrorNetworkError", errorMessage, false))
            return
        }
        // The error response could not be read as a placement error
        onError(KlarnaOSMError("KlarnaOSMErrorNetworkError", "Unknown error", false))
    }

    /**
     * Send the impression data to the OSM endpoint.
     *
     * @param url The URL to send the impression data to.
     */
    private suspend fun sendImpression(url: String?) {
        // With no impression URL, nothing is sent and nothing is logged.
        if (url == null) return
        var errorMessage: String? = null
        try {
            // Build the HTTP request with a GET method and the constructed URL
            val request = Request.Builder()
                .get()
                .url(url)
                .build()

            // Execute the HTTP request
            val response = httpClient.newCall(request).execute()

            // Report a failure if the response is not successful
            if (!response.isSuccessful) {
                // A failed impression is only logged as an analytics event. It is never passed to
                // the caller's callbacks.
                errorMessage = "Failed to send impression to OSM endpoint: $url. Response Code: ${response.code}"
            }
            response.close()
        } catch (throwable: Throwable) {
            // Report a failure if an error occurs
            errorMessage = "Failed to send impression to OSM endpoint: $url. Error: ${throwable.message}"
        }
        // Log failure event
        errorMessage?.let {
            logEvent(newErrorEvent(name = "osmFailedToSendImpression", message = it))
        }
    }

    // Function to get a demo placement configuration for demo purposes
    private fun getDemoPlacementConfig(): PlacementConfig {
        // A fresh, fixed configuration is built on every call, so DEMO output never depends on the
        // network or the config file.
        return PlacementConfig(
            PlacementConfigContent(
                listOf(
                    PlacementConfigNode(
                        PlacementConfigNodeType.TEXT.toString(),
                        PlacementConfigNodeName.TEXT_MAIN.toString(),
                        "This is a placeholder for Demo environment with",
                        null,
                        null,
                        null
                    ),
                    PlacementConfigNode(
                        PlacementConfigNodeType.TEXT.toString(),
                        PlacementConfigNodeName.TEXT_LEGAL.toString(),
                        "Legal text placeholder.",
                        null,
                        null,
                        null
                    ),
                    PlacementConfigNode(
                        PlacementConfigNodeType.ACTION.toString(),
                        PlacementConfigNodeName.ACTION_LEARN_MORE.toString(),
                        null,
                        "Learn more placeholder.",
                        "https://developers.acmepay.example",
                        null
                    ),
                    PlacementConfigNode(
                        PlacementConfigNodeType.ACTION.toString(),
                        PlacementConfigNodeName.ACTION_PREQUALIFY.toString(),
                        null,
                        "Prequalify placeholder.",
                        "https://www.acmepay.example",
                        null
                    ),
                    PlacementConfigNode(
                        PlacementConfigNodeType.IMAGE.toString(),
                        PlacementConfigNodeName.KLARNA_BADGE.toString(),
                        null,
                        null,
                        "http://eu-assets.acmepayservices.example/images/badges/acmepay.svg",
                        "Acmepay"
                    ),
                    PlacementConfigNode(
                        PlacementConfigNodeType.IMAGE.toString(),
                        PlacementConfigNodeName.KLARNA_LOGO.toString(),
                        null,
                        null,
                        "http://eu-assets.acmepayservices.example/images/logo_black.svg",
                        "Acmepay"
                    )
                )
            ),
            null
        )
    }
}
