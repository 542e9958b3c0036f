/*
 * Builds each bid's delegate only when that bid's turn comes, so bids after the winner never get
 * an adapter. The winning delegate goes back to the caller, who owns it from then on, and every
 * failed delegate is destroyed at once. Every path out of load records its duration as an AdLoad
 * metric. A successful auction also replaces the snapshot.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.metrics.MetricsData
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import io.cloudx.sdk.internal.tracker.metrics.MetricsType
import io.cloudx.sdk.internal.tracker.winloss.WinLossTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.toCloudXError
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Loads one ad: runs an auction, then loads the ranked bids' adapters in order, each within
 * [adapterLoadTimeoutMillis], until one loads. The winner and the losers are reported once per
 * auction (the auction dedup), until [clearAuctionDedup] forgets that auction.
 */
internal class AdLoader<T : CXAdapterDelegate>(
    private val adUnitId: String,
    private val adUnitName: String?,
    private val adAuctioneer: AuctionCoordinator<T>,
    private val adapterLoadTimeoutMillis: Long,
    private val winLossTracker: WinLossTracker,
    private val eventTracker: EventTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTracker: MetricsTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val adType: AdType,
) {
    private val logger: CloudXLogger = CXLogger.forAdUnit("AdLoader", adUnitId)

    /** The last auction this loader ran, for telemetry. */
    data class AuctionSnapshot(val context: TelemetryAuctionContext?, val telemetryPayload: String?)

    /**
     * Volatile, so a thread reading the snapshot sees the last one that load wrote; it changes
     * only after an auction succeeds.
     */
    @Volatile
    var lastAuctionSnapshot = AuctionSnapshot(null, null)
        private set

    /**
     * Holds the ids of auctions already reported; add returns false for an id already present, and
     * that result is what blocks a second report.
     */
    private val reportedAuctions = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * loadStartTimeMs goes to the coordinator, while started times only this call for the AdLoad
     * metric.
     */
    suspend fun load(loadStartTimeMs: Long = 0): CXResult<T> {
        val started = System.currentTimeMillis()
        val auction = when (val result = adAuctioneer.runAuction(loadStartTimeMs)) {
            is CXResult.Failure -> return result.also { track(started) }
            is CXResult.Success -> result.value
        }
        lastAuctionSnapshot = AuctionSnapshot(
            TelemetryAuctionContext(auction.auctionId, adUnitId, adType.name, adUnitName),
            auction.bidResponse.auctionTelemetryPayload
        )
        // Holds the most recent bid failure, so the final no-fill message and cause come from it.
        var lastError: CloudXError? = null
        for ((index, ranked) in auction.rankedBids.withIndex()) {
            val result = loadDelegate(ranked)
            if (result is CXResult.Success) {
                report(auction, index)
                track(started)
                return result
            }
            // The exhaustive when on CXResult shows there are only Success and Failure, so this
            // cast cannot fail. The log counts from 1, as in Bid 2 of 3.
            lastError = (result as CXResult.Failure).error
            logger.w("Bid ${index + 1} of ${auction.rankedBids.size} (${ranked.bid.adNetwork.networkName}) failed: ${lastError.formattedMessage}")
        }
        track(started)
        // With no ranked bids, lastError stays null and the message says there were no bids;
        // otherwise the message carries the last failure. Both cases return NO_FILL.
        val message = if (lastError == null) "No bids for ad unit $adUnitId" else "No bid loaded for ad unit $adUnitId: ${lastError.formattedMessage}"
        return CXResult.Failure(CloudXErrorCode.NO_FILL.toCloudXError(message, lastError?.cause))
    }

    private suspend fun loadDelegate(ranked: RankedBid<T>): CXResult<T> {
        // The catch order matters: cancellation is rethrown so a cancelled load stops, instead of
        // turning into an ADAPTER_NOT_FOUND failure for this bid.
        val delegate = try {
            ranked.createDelegate()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return CXResult.Failure(CloudXErrorCode.ADAPTER_NOT_FOUND.toCloudXError(e.message, e))
        }
        // delegate.load never yields null, so null here means the timeout ran out; for example,
        // 3000 gives No answer in 3000 ms.
        val loaded = withTimeoutOrNull(adapterLoadTimeoutMillis) { delegate.load() }
            ?: CXResult.Failure(CloudXErrorCode.ADAPTER_TIMEOUT.toCloudXError("No answer in $adapterLoadTimeoutMillis ms"))
        // Success hands back the delegate itself. Any failure, a timeout included, destroys the
        // delegate so its adapter is released.
        return when (loaded) {
            is CXResult.Success -> CXResult.Success(delegate)
            is CXResult.Failure -> loaded.also { delegate.destroy() }
        }
    }

    /**
     * For example, with three bids and the winner at index 1: index 0 gets a loss for load_failed,
     * index 1 a win plus a win event, and index 2 a loss for lower_rank.
     */
    private fun report(auction: AuctionResponse<T>, winner: Int) {
        if (!reportedAuctions.add(auction.auctionId)) return
        auction.rankedBids.forEachIndexed { index, ranked ->
            when {
                index == winner -> winLossTracker.trackWin(auction.auctionId, ranked.bid).also { eventTracker.track(auction.auctionId, "win") }
                index < winner -> winLossTracker.trackLoss(auction.auctionId, ranked.bid, "load_failed")
                else -> winLossTracker.trackLoss(auction.auctionId, ranked.bid, "lower_rank")
            }
        }
    }

    private fun track(started: Long) =
        metricsTracker.track(MetricsType.Method.AdLoad, MetricsData().durationMs(System.currentTimeMillis() - started))

    /** Forgets one auction's reporting, or every auction's when [auctionId] is null. */
    fun clearAuctionDedup(auctionId: String? = null) {
        // Once an id is removed, a later win in that auction is reported again.
        if (auctionId == null) reportedAuctions.clear() else reportedAuctions.remove(auctionId)
    }
}
