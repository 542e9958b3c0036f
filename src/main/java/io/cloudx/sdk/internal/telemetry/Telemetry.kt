/*
 * Data types for telemetry records and the stores that keep them. Metrics go through
 * MetricsTelemetryTracker into one process-wide collector, while each EventTelemetryTracker keeps
 * its own bid requests and failures. Every store is a CopyOnWriteArrayList, so readers can iterate
 * while trackers append.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXError
import java.util.concurrent.CopyOnWriteArrayList

/** Which auction a telemetry record belongs to. */
internal data class TelemetryAuctionContext(
    val auctionId: String,
    val adUnitId: String,
    val adType: String,
    val adUnitName: String? = null
)

/**
 * An error flattened to its numeric code, code name and message.
 */
internal data class TelemetryError(val code: Int, val name: String, val message: String)

/**
 * code.value gives the number and code.name the enum constant's name.
 */
internal fun CloudXError.toTelemetryError() = TelemetryError(code.value, code.name, message)

/** One HTTP call: how long it took, its status and sizes, or the error that ended it. */
internal data class TelemetryHttp(
    val durationMs: Long,
    val httpCode: Int?,
    val requestSize: Long?,
    val responseSize: Long?,
    val error: TelemetryError?
)

/**
 * Each case is one measured step; the three HTTP cases share TelemetryHttp.
 */
internal sealed class TelemetryMetric {
    data class LoadToBid(val durationMs: Long) : TelemetryMetric()
    data class BidToAuction(val durationMs: Long) : TelemetryMetric()
    data class SdkInitRequest(val http: TelemetryHttp) : TelemetryMetric()
    data class GeoRequest(val http: TelemetryHttp) : TelemetryMetric()
    data class BidRequest(val http: TelemetryHttp) : TelemetryMetric()
    /**
     * context and error are nullable, so a load measured outside an auction, or without a failure,
     * can still be recorded.
     */
    data class MethodLoad(
        val durationMs: Long,
        val context: TelemetryAuctionContext?,
        val telemetryPayload: String?,
        val error: TelemetryError?
    ) : TelemetryMetric()
}

/**
 * The process-wide store of telemetry metrics; it keeps each one in arrival order.
 */
internal class TelemetryMetricsCollector private constructor() {
    /**
     * Every add copies the array, so reads never lock while writes cost more.
     */
    private val tracked = CopyOnWriteArrayList<TelemetryMetric>()

    /**
     * Returns the list itself; an iteration sees the contents as they were when it began.
     */
    val metrics: List<TelemetryMetric> get() = tracked

    fun track(metric: TelemetryMetric) {
        tracked += metric
    }

    companion object {
        /**
         * Created eagerly when the companion is first touched and shared by every tracker that
         * uses the default.
         */
        private val instance = TelemetryMetricsCollector()

        fun getInstance() = instance
    }
}

/** Hands the SDK's metrics to the [TelemetryMetricsCollector]. */
internal class MetricsTelemetryTracker(private val collector: TelemetryMetricsCollector = TelemetryMetricsCollector.getInstance()) {
    /**
     * Adds nothing of its own; it forwards so that callers can be given a different collector.
     */
    fun track(metric: TelemetryMetric) = collector.track(metric)
}

/**
 * Keeps the auction events that telemetry reports: each bid request, and each auction that
 * failed with its error.
 */
internal class EventTelemetryTracker {
    private val requests = CopyOnWriteArrayList<TelemetryAuctionContext>()
    private val failures = CopyOnWriteArrayList<Pair<String, TelemetryError>>()

    /**
     * Both are the live lists, not copies.
     */
    val bidRequests: List<TelemetryAuctionContext> get() = requests
    val bidFailures: List<Pair<String, TelemetryError>> get() = failures

    fun trackBidRequest(context: TelemetryAuctionContext) {
        requests += context
    }

    fun trackBidFailure(auctionId: String, error: TelemetryError) {
        failures += auctionId to error
    }
}
