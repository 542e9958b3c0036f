/*
 * Serves both the interstitial and the rewarded public interfaces with one class. On each
 * successful load it makes itself the events target of the new delegate, so the adapter's show
 * callbacks pass through the delegate into these overrides and on to the app's listener. An
 * impression also reports revenue.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CloudXAdDto
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.toDto
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * An interstitial or rewarded ad unit. [load] runs the [adLoader] and keeps the delegate that
 * loaded; [show] displays it once, and it is released when hidden or when its show fails. With no
 * loader (an ad unit the SDK config lacks, or no SDK), every load fails with [loaderError].
 */
internal open class FullscreenAd(
    final override val adUnitId: String,
    private val adFormat: CloudXAdFormat,
    private val adLoader: AdLoader<FullscreenAdapterDelegate>?,
    private val loaderError: CloudXError?,
    private val sessionMetricsTracker: SessionMetricsTracker?,
    private val eventTracker: EventTracker?,
) : CloudXInterstitialAd, CloudXRewardedAd, CloudXRewardedAdapterListener {
    private val logger: CloudXLogger = CXLogger.forAdUnit("FullscreenAd", adUnitId)
    private val scope = ThreadUtils.createMainScope("FullscreenAd")

    /**
     * Holds either listener kind. Storing a CloudXRewardedListener here compiles only because it
     * is a CloudXInterstitialListener, and onUserRewarded casts back to it.
     */
    private var listener: CloudXInterstitialListener? = null
    private var revenueListener: CloudXAdRevenueListener? = null
    private var current: FullscreenAdapterDelegate? = null
    private var loadJob: Job? = null

    override fun setListener(listener: CloudXInterstitialListener?) {
        this.listener = listener
    }

    override fun setListener(listener: CloudXRewardedListener?) {
        this.listener = listener
    }

    override fun setRevenueListener(listener: CloudXAdRevenueListener?) {
        revenueListener = listener
    }

    override val isAdReady: Boolean
        get() = current?.isReady == true

    override fun load() {
        // A load started while another is running is dropped with a warning and gets no listener
        // callback.
        if (loadJob?.isActive == true) {
            logger.w("Already loading")
            return
        }
        loadJob = scope.launch {
            // When loaderError is also null, the failure is NOT_INITIALIZED.
            val result = adLoader?.load(System.currentTimeMillis())
                ?: CXResult.Failure(loaderError ?: CloudXErrorCode.NOT_INITIALIZED.toCloudXError())
            when (result) {
                is CXResult.Success -> {
                    // The earlier loaded ad is destroyed even if it was never shown; events is set
                    // so this object hears the new ad's callbacks.
                    release()
                    current = result.value.also { it.events = this@FullscreenAd }
                    logger.i("Loaded from ${result.value.networkName}")
                    listener?.onAdLoaded(result.value.toDto())
                }
                is CXResult.Failure -> {
                    logger.w("Load failed: ${result.error.formattedMessage}")
                    // A failure leaves current untouched, so an ad loaded earlier stays ready to
                    // show.
                    listener?.onAdLoadFailed(adUnitId, result.error)
                }
            }
        }
    }

    override fun show(activity: Activity) {
        val delegate = current
        if (delegate == null || !delegate.isReady) {
            // With nothing loaded, the callback gets a placeholder ad with only the format and ad
            // unit, no network and zero revenue.
            val ad = delegate?.toDto() ?: CloudXAdDto(adFormat, adUnitId, null, "", null, 0.0, null)
            listener?.onAdDisplayFailed(ad, CloudXErrorCode.AD_NOT_READY.toCloudXError())
            return
        }
        // current is kept through the show; it is released later, by the hidden or error callback.
        delegate.show(activity)
    }

    override fun destroy() {
        // Listeners are cleared before the release, so nothing reaches the app afterwards.
        listener = null
        revenueListener = null
        release()
        scope.cancel()
    }

    private fun release() {
        current?.destroy()
        current = null
    }

    /**
     * Returns null once the ad is released, which makes the callbacks below drop events for an ad
     * that is no longer held.
     */
    private fun ad(): CloudXAd? = current?.toDto()

    override fun onAdLoaded() {}

    /**
     * The delegate forwards only errors that arrive after its load, so here an error means a
     * failed show. The ad is captured before release clears current.
     */
    override fun onAdError(cloudXError: CloudXError) {
        val ad = ad() ?: return
        release()
        listener?.onAdDisplayFailed(ad, cloudXError)
    }

    override fun onAdDisplayed() {
        ad()?.let { listener?.onAdDisplayed(it) }
    }

    /**
     * Counts the impression, records it under the ad's auction, and reports revenue through the
     * revenue listener.
     */
    override fun onAdImpression() {
        val delegate = current ?: return
        sessionMetricsTracker?.trackImpression()
        eventTracker?.track(delegate.auctionId, "impression")
        revenueListener?.onAdRevenuePaid(delegate.toDto())
    }

    override fun onAdClicked() {
        val delegate = current ?: return
        sessionMetricsTracker?.trackClick()
        eventTracker?.track(delegate.auctionId, "click")
        listener?.onAdClicked(delegate.toDto())
    }

    /**
     * Reaches the app only when the listener set is a rewarded one.
     */
    override fun onUserRewarded(reward: CloudXReward) {
        ad()?.let { (listener as? CloudXRewardedListener)?.onUserRewarded(it, reward) }
    }

    override fun onAdHidden() {
        val ad = ad() ?: return
        release()
        listener?.onAdHidden(ad)
    }
}
