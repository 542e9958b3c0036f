/*
 * Helpers that fill parts of an OpenRTB bid request JSON: format names, impression objects,
 * session metrics, bidder params, privacy fields and per-adapter extras. They write into objects
 * the caller passes in. getOrPutObject and getOrPutArray let several helpers add to the same
 * nested object without replacing what another wrote. Only putBidRequestAdapterExtras suspends,
 * since it waits on adapter callbacks on the thread each adapter asks for.
 */
package io.cloudx.sdk.internal.bid

import android.content.Context
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasListener
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.SDK_VERSION
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetrics
import io.cloudx.sdk.internal.tracker.metrics.MetricsData
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracking
import io.cloudx.sdk.internal.tracker.metrics.MetricsType
import io.cloudx.sdk.internal.util.toInt
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/** The OpenRTB API frameworks the SDK's renderer supports: VPAID 2.0, MRAID 1, 2 and 3, OMID 1. */
internal val SupportedOrtbAPIs = listOf(2, 3, 5, 6, 7)

/** How long one adapter may take to provide its bid request extras. */
private const val EXTRAS_TIMEOUT_MS = 1_000L

/**
 * The when has no else, so a new AdType fails to compile until it gets a format name.
 */
internal fun toFormatString(adType: AdType): String = when (adType) {
    AdType.Banner.Standard -> "banner"
    AdType.Banner.MREC -> "mrec"
    AdType.Interstitial -> "interstitial"
    AdType.Rewarded -> "rewarded"
    AdType.Native -> "native"
}

/**
 * Rounds the float's exact binary value: 1.005f is stored as 1.00499999… and gives 1.0, while
 * 0.125f is exact and gives 0.13.
 */
internal fun roundTo2DecimalPlaces(value: Float): Double =
    BigDecimal(value.toDouble()).setScale(2, RoundingMode.HALF_UP).toDouble()

internal fun JSONObject.getOrPutObject(key: String): JSONObject =
    optJSONObject(key) ?: JSONObject().also { put(key, it) }

internal fun JSONObject.getOrPutArray(key: String): JSONArray =
    optJSONArray(key) ?: JSONArray().also { put(key, it) }

/** The publisher's extras as a JSON object, or null when there are none. */
internal fun toPubBidRequestExtrasJson(extras: Map<String, Any>?): JSONObject? =
    extras?.takeIf { it.isNotEmpty() }?.let { JSONObject(it) }

internal fun putBannerObject(imp: JSONObject, apis: List<Int>, size: Pair<Int, Int>, api: Int) {
    imp.put("banner", JSONObject().apply {
        put("w", size.first)
        put("h", size.second)
        // A nonzero api goes first and its duplicate is dropped, e.g. api 5 with apis [2, 3, 5, 6,
        // 7] gives [5, 2, 3, 6, 7]; api 0 sends apis unchanged.
        put("api", JSONArray(if (api == 0) apis else (listOf(api) + apis).distinct()))
    })
}

internal fun putVideoObject(imp: JSONObject, apis: List<Int>, size: Pair<Int, Int>, api: Int) {
    imp.put("video", JSONObject().apply {
        put("w", size.first)
        put("h", size.second)
        put("mimes", JSONArray(listOf("video/mp4")))
        put("protocols", JSONArray(listOf(2, 3, 5, 6)))
        put("api", JSONArray(if (api == 0) apis else (listOf(api) + apis).distinct()))
    })
}

internal fun putNativeObject(imp: JSONObject) {
    imp.put("native", JSONObject().put("ver", "1.2"))
}

internal fun putSessionMetrics(imp: JSONObject, metrics: SessionMetrics) {
    imp.put("metric", JSONArray().apply {
        put(JSONObject().put("type", "sess_imps").put("value", metrics.impressions))
        put(JSONObject().put("type", "sess_clicks").put("value", metrics.clicks))
    })
}

/**
 * imp.ext.prebid.bidder: each network's bidder params, under the network's name in lower case.
 */
internal fun putBidderImpressionParams(impExt: JSONObject, providers: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>) {
    for ((network, provider) in providers) {
        // A provider with no params adds nothing, and prebid.bidder is created only once one does,
        // so no empty objects are sent.
        val params = provider.provideBidderParams() ?: continue
        val bidder = impExt.getOrPutObject("prebid").getOrPutObject("bidder")
        // The key drops spaces and lowers case, e.g. a network named Some Net is stored under
        // somenet.
        bidder.put(network.networkName.replace(" ", "").lowercase(), JSONObject(params))
    }
}

/**
 * regs.ext: GDPR and the US privacy string, when known; the TCF consent string goes to
 * user.ext.consent when GDPR applies.
 */
internal fun putRegsObject(root: JSONObject, privacyService: PrivacyService) {
    val regs = JSONObject()
    val ext = JSONObject()
    privacyService.gdprApplies()?.let { ext.put("gdpr", it.toInt()) }
    privacyService.usPrivacyString()?.let { ext.put("us_privacy", it) }
    // regs.ext and regs are added only when some privacy value is known, so an unknown state sends
    // no regs at all.
    if (ext.length() > 0) regs.put("ext", ext)
    if (regs.length() > 0) root.put("regs", regs)
    val consent = privacyService.tcString()
    // Consent is sent only when gdprApplies is true. Null or false leaves user.ext untouched, even
    // when a TC string exists.
    if (privacyService.gdprApplies() == true && consent != null) {
        root.getOrPutObject("user").getOrPutObject("ext").put("consent", consent)
    }
}

/**
 * ext.cloudx.adapter_extras: what each network's adapter provides for a bid request of
 * [adFormat] (its bid token), under the network's name. An adapter that fails or takes longer
 * than a second is left out.
 */
internal suspend fun putBidRequestAdapterExtras(
    root: JSONObject,
    context: Context,
    adapterBidRequestExtrasProviders: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
    adFormat: CloudXAdFormat,
    metricsTracker: MetricsTracking?,
    metricsTelemetryTracker: MetricsTelemetryTracker?
) {
    // With no providers, neither extras nor the duration metric are recorded.
    if (adapterBidRequestExtrasProviders.isEmpty()) return
    val started = System.currentTimeMillis()
    val all = JSONObject()
    // Providers are asked one after another, so three adapters that each time out make the request
    // wait about three seconds.
    for ((network, provider) in adapterBidRequestExtrasProviders) {
        val logger = CXLogger.forComponent("${network.networkName}BidRequestExtras")
        val dispatcher = if (provider.getExtrasThreadRequirement() == CloudXAdapterThreadRequirement.MAIN) Dispatchers.Main else Dispatchers.IO
        // On timeout the inner coroutine is cancelled and extras is null, so the network is left
        // out rather than failing the request.
        val extras = withTimeoutOrNull(EXTRAS_TIMEOUT_MS) {
            withContext(dispatcher) {
                suspendCancellableCoroutine { continuation ->
                    provider.provideExtras(CloudXAdapterBidExtrasParams(context, adFormat, SDK_VERSION, logger, object : CloudXAdapterBidExtrasListener {
                        override fun onExtrasProvided(extras: Map<String, Any>) {
                            // isActive keeps a late callback after a timeout, or a second
                            // callback, from resuming the continuation again, which would throw.
                            if (continuation.isActive) continuation.resume(extras)
                        }

                        override fun onExtrasProvisionFailed(cloudXError: CloudXError) {
                            logger.w("No bid request extras: ${cloudXError.formattedMessage}")
                            if (continuation.isActive) continuation.resume(null)
                        }
                    }))
                }
            }
        }
        // Unlike bidder params, extras are keyed by the network name as it is, with spaces and
        // case kept.
        if (extras != null) all.put(network.networkName, JSONObject(extras))
    }
    if (all.length() > 0) root.put("adapter_extras", all)
    metricsTracker?.track(MetricsType.Method.BidRequestExtras, MetricsData().durationMs(System.currentTimeMillis() - started))
}
