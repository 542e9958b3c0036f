/*
 * Measures each OkHttp call whose request carries a CXRequestType tag and reports its duration,
 * status code and body sizes to two collectors. callStart captures a monotonic start mark and the
 * tag; the body and header callbacks fill in fields as the exchange proceeds; callEnd, or
 * callFailed for interrupted calls, reads those fields and emits one record to each collector. The
 * fields are plain vars describing a single call, so they rely on each call getting its own
 * listener.
 */
package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.internal.telemetry.TelemetryError
import io.cloudx.sdk.internal.telemetry.TelemetryHttp
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.tracker.metrics.MetricsCollector
import io.cloudx.sdk.internal.tracker.metrics.MetricsData
import io.cloudx.sdk.internal.tracker.metrics.MetricsType
import io.cloudx.sdk.toCloudXError
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Response
import java.io.IOException
import java.io.InterruptedIOException
import kotlin.time.TimeSource

/**
 * OkHttp EventListener that collects network call metrics for both the
 * MetricsCollector and the TelemetryMetricsCollector.
 *
 * A new instance is created per call by [factory].
 */
internal class MetricsEventListener(
    private val collector: MetricsCollector,
    private val telemetryCollector: TelemetryMetricsCollector,
) : EventListener() {
    /**
     * Stays null until callStart runs; both reporting paths return early without it.
     */
    private var callStartMark: TimeSource.Monotonic.ValueTimeMark? = null
    /**
     * Zero means no body was sent or none was seen, and a zero size is left out of both records.
     */
    private var requestBodyBytes: Long = 0
    private var responseBodyBytes: Long = 0
    /**
     * Remains null when no response headers arrive, so no status code is reported then.
     */
    private var httpCode: Int? = null

    /**
     * Request type read from the request tag; calls without it are not tracked.
     */
    private var requestType: CXRequestType? = null

    override fun callStart(call: Call) {
        callStartMark = TimeSource.Monotonic.markNow()
        // The tag lookup gives null for requests built without a CXRequestType tag, which makes
        // both reporting paths skip the call.
        requestType = call.request().tag(CXRequestType::class.java)
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        requestBodyBytes = byteCount
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        httpCode = response.code
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        responseBodyBytes = byteCount
    }

    override fun callEnd(call: Call) {
        val type = requestType ?: return
        val mark = callStartMark ?: return
        // Whole milliseconds are truncated, so 1.9 ms elapsed is reported as 1.
        val duration = mark.elapsedNow().inWholeMilliseconds
        val data = MetricsData().durationMs(duration)
        httpCode?.let { data.httpCode(it) }
        // A bodiless GET leaves the count at 0, so requestSize is not set here and becomes null
        // for telemetry below.
        if (requestBodyBytes > 0) {
            data.requestSize(requestBodyBytes)
        }
        if (responseBodyBytes > 0) {
            data.responseSize(responseBodyBytes)
        }
        // Both collectors receive the same duration, code and sizes, each wrapped in its own type.
        collector.trackNetworkCall(type.toMetricsType(), data)
        telemetryCollector.track(
            type.toTelemetryMetric(
                durationMs = duration,
                httpCode = httpCode,
                requestSize = if (requestBodyBytes > 0) requestBodyBytes else null,
                responseSize = if (responseBodyBytes > 0) responseBodyBytes else null,
                error = null,
            ),
        )
    }

    override fun callFailed(call: Call, ioe: IOException) {
        // Only interrupted (e.g. timed-out) calls are tracked.
        if (ioe !is InterruptedIOException) return
        val type = requestType ?: return
        val mark = callStartMark ?: return
        // The duration runs up to the failure, not to a completed response.
        val duration = mark.elapsedNow().inWholeMilliseconds
        val data = MetricsData().durationMs(duration)
        if (requestBodyBytes > 0) {
            data.requestSize(requestBodyBytes)
        }
        // Only the request size is set on this path; cause attaches the exception to the data.
        collector.trackNetworkCall(type.toMetricsType(), data.cause(ioe))
        // The exception is converted to a CloudX error and then to a telemetry error, while the
        // code and response size are sent as null.
        telemetryCollector.track(
            type.toTelemetryMetric(
                durationMs = duration,
                httpCode = null,
                requestSize = if (requestBodyBytes > 0) requestBodyBytes else null,
                responseSize = null,
                error = ioe.toCloudXError().toTelemetryError(),
            ),
        )
    }

    companion object {
        /**
         * The defaults resolve the shared collector instances once, when factory is called, and
         * the lambda ignores the Call it is given.
         */
        fun factory(
            collector: MetricsCollector = MetricsCollector.getInstance(),
            telemetryCollector: TelemetryMetricsCollector = TelemetryMetricsCollector.getInstance(),
        ): Factory = Factory { _ -> MetricsEventListener(collector, telemetryCollector) }
    }
}

/**
 * The when has no else branch, so every CXRequestType constant must be mapped here and in
 * toTelemetryMetric.
 */
private fun CXRequestType.toMetricsType(): MetricsType.Network = when (this) {
    CXRequestType.CONFIG -> MetricsType.Network.SdkInit
    CXRequestType.GEO -> MetricsType.Network.GeoApi
    CXRequestType.BID -> MetricsType.Network.BidRequest
}

private fun CXRequestType.toTelemetryMetric(
    durationMs: Long,
    httpCode: Int?,
    requestSize: Long?,
    responseSize: Long?,
    error: TelemetryError?,
): TelemetryMetric {
    // The arguments are positional, so their order must match the TelemetryHttp constructor.
    val http = TelemetryHttp(durationMs, httpCode, requestSize, responseSize, error)
    return when (this) {
        CXRequestType.CONFIG -> TelemetryMetric.SdkInitRequest(http)
        CXRequestType.GEO -> TelemetryMetric.GeoRequest(http)
        CXRequestType.BID -> TelemetryMetric.BidRequest(http)
    }
}
