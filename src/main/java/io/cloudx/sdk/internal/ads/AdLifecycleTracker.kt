/*
 * Ties one loaded ad to its auction and forwards each impression and click to two trackers: the
 * session counters first, then an event named impression or click. Both methods record every time
 * they are called, so nothing here stops a repeated impression from being counted twice.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import io.cloudx.sdk.internal.tracker.winloss.WinLossTracker

/**
 * Reports one ad's life to the trackers: its impression and clicks count for the session and are
 * kept per auction.
 */
internal class AdLifecycleTracker(
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val metricsTracker: MetricsTracker,
    private val eventTracker: EventTracker,
    private val winLossTracker: WinLossTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    val auctionId: String,
    val lineItemId: String,
    val bid: Bid,
    val adType: AdType,
    val telemetryPayload: String?,
) {
    fun trackImpression() {
        sessionMetricsTracker.trackImpression()
        // The event is keyed by auctionId, so every event from one ad carries its auction's id.
        eventTracker.track(auctionId, "impression")
    }

    fun trackClick() {
        sessionMetricsTracker.trackClick()
        eventTracker.track(auctionId, "click")
    }
}
