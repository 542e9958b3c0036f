/*
 * Keeps SDK measurements in memory. Each metric pairs a MetricsType tag with a MetricsData that
 * holds only the numbers that were measured. Callers build a MetricsData with its chained setters
 * and pass it through MetricsTracking. MetricsTracker forwards every call to the one
 * MetricsCollector. The collector appends to a copy-on-write list, so readers can iterate metrics
 * while other threads keep tracking.
 */
package io.cloudx.sdk.internal.tracker.metrics

import java.util.concurrent.CopyOnWriteArrayList

/** What a metric measures: a network call, or a piece of SDK work. */
internal sealed class MetricsType(val name: String) {
    sealed class Network(name: String) : MetricsType(name) {
        data object SdkInit : Network("network_call_sdk_init_req")
        data object GeoApi : Network("network_call_geo_req")
        data object BidRequest : Network("network_call_bid_req")
    }

    sealed class Method(name: String) : MetricsType(name) {
        data object BidRequestExtras : Method("method_bid_request_extras")
        data object AdLoad : Method("method_ad_load")
    }
}

/** One measurement; only the fields that were measured are set. */
internal class MetricsData {
    var durationMs: Long? = null
        private set
    var httpCode: Int? = null
        private set
    var requestSize: Long? = null
        private set
    var responseSize: Long? = null
        private set
    var cause: Throwable? = null
        private set

    /**
     * Each setter returns this MetricsData, so calls chain, as in
     * MetricsData().durationMs(120).httpCode(200); any field never set stays null.
     */
    fun durationMs(value: Long) = apply { durationMs = value }
    fun httpCode(value: Int) = apply { httpCode = value }
    fun requestSize(value: Long) = apply { requestSize = value }
    fun responseSize(value: Long) = apply { responseSize = value }
    fun cause(value: Throwable) = apply { cause = value }
}

internal interface MetricsTracking {
    fun track(type: MetricsType, data: MetricsData)
}

/**
 * The process-wide store of metrics; it keeps each one in arrival order.
 */
internal class MetricsCollector private constructor() : MetricsTracking {
    /**
     * Copy-on-write: each add copies the array, and an iterator sees a fixed snapshot, so reading
     * while another thread tracks does not throw.
     */
    private val tracked = CopyOnWriteArrayList<Pair<MetricsType, MetricsData>>()

    /**
     * Returns the live list itself, not a copy; it is read-only only through the List type.
     */
    val metrics: List<Pair<MetricsType, MetricsData>> get() = tracked

    override fun track(type: MetricsType, data: MetricsData) {
        tracked += type to data
    }

    fun trackNetworkCall(type: MetricsType.Network, data: MetricsData) = track(type, data)

    companion object {
        private val instance = MetricsCollector()

        fun getInstance() = instance
    }
}

/** The SDK's metrics tracker; it hands every metric to the [MetricsCollector]. */
internal class MetricsTracker(private val collector: MetricsCollector = MetricsCollector.getInstance()) : MetricsTracking by collector
