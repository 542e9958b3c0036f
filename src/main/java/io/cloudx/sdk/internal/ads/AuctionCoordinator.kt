/*
 * Runs one bid auction for an ad unit: it builds a bid request under a fresh auction id, sends it
 * through the bid API, records timing metrics and tracking data, and turns a successful response
 * into bids ordered by rank. The request params, trackers and delegate factory are fixed at
 * construction, so repeated runAuction calls differ only by auction id. Tracking fields and
 * bid-request events are recorded before the result is checked, so a failed request is tracked
 * too. Adapter delegates are not built during the auction; each ranked bid only carries a factory
 * for its own.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidRequestProvider
import io.cloudx.sdk.internal.bid.BidResponse
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.randomUUID
import kotlin.time.measureTimedValue

/**
 * Shared auction coordination logic.
 *
 * This class encapsulates:
 * - Bid request creation and execution
 * - RankedBid list conversion
 * - Telemetry tracking
 * - Tracking field resolution setup
 */
internal class AuctionCoordinator<T : CXAdapterDelegate>(
    private val bidRequestProvider: BidRequestProvider,
    private val bidRequestParams: BidRequestProvider.Params,
    private val bidApi: BidApi,
    private val eventTracker: EventTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val trackingFieldResolver: TrackingFieldResolver,
    private val adUnitName: String? = null,
    private val createAdapterDelegate: suspend (AdapterParams) -> T
) {
    private val logger: CloudXLogger = CXLogger.forComponent("AuctionCoordinator")

    /**
     * Execute complete auction flow from bid request to response.
     *
     * @param loadStartTimeMs Timestamp when load() was called (optional, set to 0 to skip load-to-bid tracking)
     * @return CXResult with AuctionResponse containing ranked bids, or error
     */
    suspend fun runAuction(loadStartTimeMs: Long = 0): CXResult<AuctionResponse<T>> {
        // A new id is made on each call, and every tracking field, event and adapter param of this
        // auction is keyed by it.
        val auctionId = randomUUID()

        // Track load-to-bid timing
        if (loadStartTimeMs > 0) {
            // For example, load() at 1000 ms and now at 1250 ms tracks 250 ms; a zero or negative
            // start time skips this metric.
            metricsTelemetryTracker.track(TelemetryMetric.LoadToBid(System.currentTimeMillis() - loadStartTimeMs))
        }

        // Track bid-to-auction timing
        val bidStartTime = System.currentTimeMillis()

        val bidRequest = bidRequestProvider.createBidRequest(bidRequestParams, auctionId)

        // This interval covers only building the request, not the network call that follows.
        metricsTelemetryTracker.track(TelemetryMetric.BidToAuction(System.currentTimeMillis() - bidStartTime))

        // Track RTT timing
        val (bidResponse, rtt) = measureTimedValue {
            // measureTimedValue pairs the block's result with its elapsed Duration, which is
            // unpacked into bidResponse and rtt.
            bidApi.requestBid(bidRequestParams.appKey, bidRequest)
        }
        // The duration is truncated to whole milliseconds, so 1.8 ms becomes 1.
        val rttMillis = rtt.inWholeMilliseconds

        // Set up tracking fields (regardless of outcome)
        trackingFieldResolver.setRequestData(auctionId, bidRequest)
        // The round-trip time is stored as a string under the auction id, even when the request
        // failed.
        trackingFieldResolver.setSdkParam(
            auctionId,
            "sdk.responseTimeMillis",
            rttMillis.toString()
        )

        // Track bid request
        eventTracker.trackBidRequest(auctionId)
        eventTelemetryTracker.trackBidRequest(
            TelemetryAuctionContext(
                auctionId = auctionId,
                adUnitId = bidRequestParams.adUnitId,
                adType = bidRequestParams.adType.name,
                adUnitName = adUnitName
            )
        )

        // A failure is returned as it is, with no ranked bids built.
        return when (bidResponse) {
            is CXResult.Success -> {
                val auctionResponse = bidResponse.value.toAuctionResponse(
                    bidRequestParams = bidRequestParams,
                    createAdapter = createAdapterDelegate,
                    auctionId = auctionId
                )

                CXResult.Success(auctionResponse)
            }

            is CXResult.Failure -> bidResponse
        }
    }

    /**
     * Convert BidResponse to AuctionResponse with ranked bids.
     */
    private fun BidResponse.toAuctionResponse(
        bidRequestParams: BidRequestProvider.Params,
        createAdapter: suspend (AdapterParams) -> T,
        auctionId: String
    ): AuctionResponse<T> {
        // Bids from all seats are merged into one list sorted by ascending rank, so ranks 2 and 1
        // come out as 1 then 2; sortedBy is stable, so equal ranks keep seat order. Each
        // createDelegate lambda captures its bid and runs createAdapter every time it is invoked.
        val rankedBids =
            seatBids
                .asSequence()
                .flatMap { seatBid -> seatBid.bids }
                .map { bid ->
                    RankedBid(
                        bid = bid,
                        createDelegate = {
                            createAdapter(
                                AdapterParams(
                                    adUnitId = bidRequestParams.adUnitId,
                                    bid = bid,
                                    revenue = bid.revenue,
                                    auctionId = auctionId,
                                    auctionTelemetryPayload = auctionTelemetryPayload,
                                )
                            )
                        }
                    )
                }
                .sortedBy { it.bid.rank }
                .toList()

        // The raw response is kept next to the ranked bids.
        return AuctionResponse(rankedBids, auctionId, this)
    }
}
