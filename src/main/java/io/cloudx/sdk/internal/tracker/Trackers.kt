/*
 * Stores per SDK for ad events, tracking fields and session counts. They are built on concurrent
 * collections and atomics, so several threads can write to them.
 */
package io.cloudx.sdk.internal.tracker

import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * Keeps the ad events of each auction in the order they happened, as (auction id, event) pairs.
 */
internal class EventTracker {
    /**
     * Pairs of auction id and event name, in the order they were added.
     */
    private val tracked = CopyOnWriteArrayList<Pair<String, String>>()

    val events: List<Pair<String, String>> get() = tracked

    fun trackBidRequest(auctionId: String) = track(auctionId, "bid_request")

    fun track(auctionId: String, event: String) {
        tracked += auctionId to event
    }
}

/**
 * Keeps, per auction, the bid request that was sent and the SDK's own fields (placement, response
 * time and the like) that tracking URLs are filled from.
 */
internal class TrackingFieldResolver {
    private val requests = ConcurrentHashMap<String, JSONObject>()
    private val sdkParams = ConcurrentHashMap<String, MutableMap<String, String>>()

    fun setRequestData(auctionId: String, bidRequest: JSONObject) {
        requests[auctionId] = bidRequest
    }

    fun setSdkParam(auctionId: String, key: String, value: String) {
        // The inner map is created when an auction gets its first parameter; later keys are added
        // to the same map.
        sdkParams.getOrPut(auctionId) { ConcurrentHashMap() }[key] = value
    }

    fun requestData(auctionId: String): JSONObject? = requests[auctionId]

    /**
     * An unknown auction gives an empty map, not null.
     */
    fun sdkParams(auctionId: String): Map<String, String> = sdkParams[auctionId].orEmpty()
}

/** The session so far, as the bid request reports it. */
internal data class SessionMetrics(val durationSeconds: Long, val impressions: Int, val clicks: Int)

/**
 * Counts the session's impressions and clicks from the moment the SDK started.
 */
internal class SessionMetricsTracker(private val startElapsedMs: Long = SystemClock.elapsedRealtime()) {
    /**
     * Atomic counters let impressions and clicks come in from any thread without a lock.
     */
    private val impressions = AtomicInteger()
    private val clicks = AtomicInteger()

    val metrics: SessionMetrics
        get() = SessionMetrics((SystemClock.elapsedRealtime() - startElapsedMs) / 1000, impressions.get(), clicks.get())

    fun trackImpression() {
        impressions.incrementAndGet()
    }

    fun trackClick() {
        clicks.incrementAndGet()
    }
}
