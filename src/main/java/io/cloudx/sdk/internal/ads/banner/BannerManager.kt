/*
 * Runs the refresh from one coroutine that follows bannerVisible with collectLatest. Becoming
 * hidden cancels the running loop, even in the middle of a delay or a load, and becoming visible
 * starts a new loop. nextLoadAt outlives each loop.
 */
package io.cloudx.sdk.internal.ads.banner

import android.os.SystemClock
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Keeps a banner in its container while the banner is visible: loads one, then a new one every
 * [refreshIntervalSec] (none when it is 0), each replacing the last. While hidden nothing loads;
 * when it shows again, the next load comes when the interval since the last one is over.
 */
internal class BannerManager(
    private val adUnitId: String,
    internal val adLoader: AdLoader<BannerAdapterDelegateImpl>,
    private val bannerVisible: StateFlow<Boolean>,
    private val refreshIntervalSec: Int,
    private val metricsTracker: MetricsTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
) : CloudXDestroyable {
    private val logger: CloudXLogger = CXLogger.forAdUnit("BannerManager", adUnitId)
    private val scope = ThreadUtils.createMainScope("BannerManager")

    /** The banner in the container now. */
    var current: BannerAdapterDelegateImpl? = null
        private set

    /** When the next load is due, in elapsed realtime; 0 before the first. */
    private var nextLoadAt = 0L

    init {
        scope.launch {
            bannerVisible.collectLatest { visible ->
                if (!visible) return@collectLatest
                while (true) {
                    // For example, a load ending at 10000 ms with a 30 s interval sets nextLoadAt
                    // to 40000; if the banner is shown again at 25000, the loop waits 15000.
                    // Before the first load the wait is negative, so the load starts at once.
                    val wait = nextLoadAt - SystemClock.elapsedRealtime()
                    if (wait > 0) delay(wait)
                    loadOnce()
                    // With no interval, nextLoadAt stays 0, so each time the banner becomes
                    // visible again it loads once, immediately.
                    if (refreshIntervalSec <= 0) break
                    // Set after the load ends, whether it succeeded or failed, so the interval
                    // runs from the end of the last load.
                    nextLoadAt = SystemClock.elapsedRealtime() + refreshIntervalSec * 1000L
                }
            }
        }
    }

    private suspend fun loadOnce() {
        when (val result = adLoader.load(System.currentTimeMillis())) {
            is CXResult.Success -> {
                val previous = current
                current = result.value
                // The new view goes in before the previous banner is destroyed, so the slot is
                // never empty between them. A failed load keeps the old banner.
                result.value.show()
                previous?.destroy()
                logger.i("Banner from ${result.value.networkName} shown")
            }
            is CXResult.Failure -> logger.w("Banner load failed: ${result.error.formattedMessage}")
        }
    }

    override fun destroy() {
        // The scope is cancelled first, so the loop stops before the current banner is released.
        scope.cancel()
        current?.destroy()
        current = null
    }
}
