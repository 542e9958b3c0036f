/*
 * Sends an auction's bid request as JSON, with the app key as bearer token, and turns the HTTP
 * answer into a BidResponse. requestBid first checks the debug override, then calls post once and
 * again while the failure code is retryable and retries remain; only the last failure goes to
 * telemetry. post tracks each response code as an event, records the bid count on success and maps
 * status codes to results.
 */
package io.cloudx.sdk.internal.bid

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.httpclient.CXHttpClient
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.toCloudXError
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Posts bid requests to the auction endpoint. Each attempt may take [maxTimeoutMs]; a failed
 * connection, a timeout or a 5xx answer is tried again up to [maxRetries] more times, other
 * answers are final.
 */
internal class BidApi(
    context: Context,
    private val endpointUrl: String,
    maxTimeoutMs: Int,
    private val maxRetries: Int,
    private val trackingFieldResolver: TrackingFieldResolver,
    private val tracker: EventTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val bidResponseOverrideLoader: BidResponseOverrideLoader,
    httpClient: OkHttpClient = CXHttpClient.client,
) {
    private val logger: CloudXLogger = CXLogger.forComponent("BidApi")
    /**
     * newBuilder keeps the shared client's connection pool and settings. callTimeout bounds each
     * post as a whole, so a slow attempt ends as an IOException instead of hanging.
     */
    private val client = httpClient.newBuilder().callTimeout(maxTimeoutMs.toLong(), TimeUnit.MILLISECONDS).build()

    suspend fun requestBid(appKey: String, bidRequest: JSONObject): CXResult<BidResponse> = withIOContext {
        val auctionId = bidRequest.getString("id")
        // An override skips the network, the retries, the response events and the failure
        // telemetry; it is parsed as if the auction had sent it.
        bidResponseOverrideLoader.load()?.let {
            logger.i("Using the stored bid response override")
            return@withIOContext jsonToBidResponse(auctionId, it)
        }
        var attempt = 0
        var result = post(appKey, auctionId, bidRequest)
        // attempt counts retries, not posts: with maxRetries 1, a request that keeps getting 5xx
        // is posted twice, and with 0 it is posted only once.
        while (result is CXResult.Failure && result.error.code in RETRIED && attempt < maxRetries) {
            attempt++
            logger.w("Bid request failed (${result.error.formattedMessage}), retry $attempt of $maxRetries")
            result = post(appKey, auctionId, bidRequest)
        }
        if (result is CXResult.Failure) eventTelemetryTracker.trackBidFailure(auctionId, result.error.toTelemetryError())
        result
    }

    private fun post(appKey: String, auctionId: String, bidRequest: JSONObject): CXResult<BidResponse> {
        val request = Request.Builder()
            .url(endpointUrl)
            .header("Authorization", "Bearer $appKey")
            .post(bidRequest.toString().toRequestBody(JSON))
            .tag(CXRequestType::class.java, CXRequestType.BID)
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // Every attempt's status is tracked, so a retried request logs one event per try,
                // e.g. bid_response_503 then bid_response_200.
                tracker.track(auctionId, "bid_response_${response.code}")
                when {
                    // 204 is checked before isSuccessful so that a no-bid answer becomes an empty
                    // success without parsing.
                    response.code == 204 -> CXResult.Success(BidResponse(auctionId, emptyList()))
                    response.isSuccessful -> jsonToBidResponse(auctionId, body).also {
                        // sdk.bidCount counts bids across all seats, e.g. 2 seats with 3 and 1
                        // bids give 4.
                        if (it is CXResult.Success) trackingFieldResolver.setSdkParam(auctionId, "sdk.bidCount", it.value.seatBids.sumOf { s -> s.bids.size }.toString())
                    }
                    response.code >= 500 -> CXResult.Failure(CloudXErrorCode.SERVER_ERROR.toCloudXError("Auction answered ${response.code}: $body"))
                    else -> CXResult.Failure(CloudXErrorCode.REQUEST_REFUSED.toCloudXError("Auction answered ${response.code}: $body"))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            // Only IOExceptions become failures here; whether toCloudXError gives one of the
            // RETRIED codes decides if the loop tries again.
            CXResult.Failure(e.toCloudXError())
        }
    }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
        val RETRIED = setOf(CloudXErrorCode.NETWORK_ERROR, CloudXErrorCode.NETWORK_TIMEOUT, CloudXErrorCode.SERVER_ERROR)
    }
}
