package io.cloudx.sdk.internal.ads.nativead

import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView

import androidx.lifecycle.Lifecycle

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.common.service.processLifecycleEvents
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.toDto
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Coordinates the CloudX Native Ad lifecycle:
 *   load → render → (destroy)
 *
 * ## Auto-expiry
 * A [CloudXNativeAdListener.onNativeAdExpired] callback fires after [EXPIRATION_TIMEOUT_MS]
 * of foreground time; the countdown pauses while the app is in the background.
 */
internal class NativeManager(
    val adUnitId: String,
    internal val adLoader: AdLoader<NativeAdapterDelegate>,
    /** Injectable for JVM unit tests. */
    private val timeProvider: TimeProviderService = TimeProviderService(),
    /**
     * Application foreground/background lifecycle events. Defaults to [processLifecycleEvents].
     */
    private val appLifecycleEvents: Flow<Lifecycle.Event> = processLifecycleEvents(),
) : CloudXDestroyable {
    private val logger: CloudXLogger = CXLogger.forAdUnit("NativeManager", adUnitId)
    private val scope = ThreadUtils.createMainScope("NativeManager")

    var nativeAdListener: CloudXNativeAdListener? = null
    var revenueListener: CloudXAdRevenueListener? = null

    private var currentDelegate: NativeAdapterDelegate? = null
    private var loadJob: Job? = null
    private var eventObserverJob: Job? = null
    private var isDestroyed = false

    /** AtomicLong: synchronizes the 0→timestamp write (`load()` caller thread) and the timestamp→0
     * read-and-clear (`scope.launch` on Main thread) — prevents losing a `load()` call that fires
     * concurrently with a pending `recordMethodLoad()` coroutine. */
    private val loadStartTimeMs = AtomicLong(0L)

    // MARK: - Auto-expiry

    private var expirationJob: Job? = null
    /** Elapsed-realtime value when the ad expires — used to recalculate after background pause. */
    internal var expirationDeadlineElapsed: Long = 0L
    private var foregroundObserverJob: Job? = null

    // MARK: - Public API

    /**
     * Start loading a native ad. When [adView] is given, the ad is rendered into it on success.
     */
    fun load(adView: CloudXNativeAdView?) {
        // Atomic: only set if not already set (first load() after last success/failure wins)
        loadStartTimeMs.compareAndSet(0L, System.currentTimeMillis())
        // A second call while loading is reported as a failure. The start time from the first call
        // is kept, because the compareAndSet above only stamps when the value is 0.
        if (loadJob?.isActive == true) {
            val error = CloudXErrorCode.AD_NOT_READY.toCloudXError("Native ad is already loading for ad unit $adUnitId")
            logger.w(error.formattedMessage)
            nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
            return
        }
        logger.i("Loading native ad")
        // Read the previous auction id before loading; null on the first load.
        val previousAuctionId = adLoader.lastAuctionSnapshot.context?.auctionId
        loadJob = scope.launch {
            try {
                when (val result = adLoader.load(loadStartTimeMs.get())) {
                    is CXResult.Success -> {
                        val delegate = result.value
                        // New auction succeeded — clear the old one.
                        if (previousAuctionId != null) adLoader.clearAuctionDedup(previousAuctionId)
                        // Must run before currentDelegate is reassigned, because destroyCurrent
                        // destroys whatever delegate is current and then nulls it. The three
                        // observers below start only after the new delegate is current, since
                        // their identity checks compare against it.
                        destroyCurrent()
                        currentDelegate = delegate
                        observeEvents(delegate)
                        startExpirationTimer(delegate)
                        observeForegroundState(delegate)
                        // If adView is provided, render immediately; otherwise onNativeAdLoaded carries null.
                        // If render fails, do NOT call onNativeAdLoaded.
                        val rendered = adView == null || renderIntoView(delegate, adView)
                        if (rendered) {
                            // The metric is recorded only after a successful render. A failed
                            // render clears the start time without recording anything.
                            recordMethodLoad()
                            val ad = delegate.toDto()
                            nativeAdListener?.onNativeAdLoaded(adView, ad)
                        } else {
                            // Render failed — onNativeAdLoadFailed already fired inside renderIntoView.
                            loadStartTimeMs.set(0L)
                        }
                    }
                    is CXResult.Failure -> {
                        logger.e("Native ad load failed: ${result.error.formattedMessage}", result.error.cause)
                        recordMethodLoad(result.error)
                        nativeAdListener?.onNativeAdLoadFailed(adUnitId, result.error)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.e("Unexpected error during native ad load", e)
                val error = e.toCloudXError()
                recordMethodLoad(error)
                nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
            }
        }
    }

    /**
     * Render the already-loaded native ad into [adView].
     * Validates the [ad] object identity before rendering.
     */
    fun render(adView: CloudXNativeAdView, ad: CloudXAd) {
        val delegate = currentDelegate
        if (delegate == null) {
            val error = CloudXErrorCode.AD_NOT_READY.toCloudXError("render() called but no ad is loaded")
            logger.e(error.formattedMessage)
            nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
            return
        }
        // Validate that the passed ad matches the currently loaded delegate —
        // prevents stale ad references from being rendered after a new load.
        val currentDto = delegate.toDto()
        // Staleness is judged only by ad unit id, network name and revenue. A different ad with
        // equal values for all three passes this check.
        val isStale = ad.adUnitId != currentDto.adUnitId ||
            ad.networkName != currentDto.networkName ||
            ad.revenue != currentDto.revenue
        if (isStale) {
            val error = CloudXErrorCode.AD_NOT_READY.toCloudXError("render() called with a stale or mismatched ad object")
            logger.e(error.formattedMessage)
            nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
            return
        }
        // Expired ads are not rendered.
        val origAd = delegate.loadedNativeAd
        // A null loadedNativeAd passes this check and is reported by renderIntoView as missing
        // assets.
        if (origAd?.isExpired() == true) {
            val error = CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError("Native ad is expired and cannot be rendered")
            logger.e(error.formattedMessage)
            nativeAdListener?.onNativeAdExpired(currentDto)
            return
        }
        renderIntoView(delegate, adView)
    }

    /**
     * Destroy the currently loaded ad if it belongs to the same ad unit as [ad].
     * Clears the auction dedup state and releases the current delegate.
     */
    fun destroyAd(ad: CloudXAd) {
        // Only destroy if the passed ad matches the active delegate.
        val delegate = currentDelegate ?: return
        // Matching is by ad unit id only.
        if (delegate.adUnitId != ad.adUnitId) return
        adLoader.clearAuctionDedup()
        destroyCurrent()
    }

    override fun destroy() {
        // Read by finalize to decide whether to warn.
        isDestroyed = true
        // Clear dedup cache on manager destruction — the ad unit is being torn down, so any
        // future auction would be a fresh start.
        adLoader.clearAuctionDedup()
        destroyCurrent()
        // Listeners are nulled before the scope is cancelled, so callbacks that are still running
        // cannot reach the host.
        nativeAdListener = null
        revenueListener = null
        scope.cancel()
    }

    /**
     * Finalizer — logs a warning if [destroy] was never called before GC.
     * Host apps must call [destroy] to release ad resources.
     */
    @Suppress("deprecation")
    protected fun finalize() {
        if (!isDestroyed) {
            CXLogger.w(
                "NativeManager",
                "NativeManager for $adUnitId was garbage-collected without destroy() being called. " +
                    "Always call destroy() to release ad resources."
            )
        }
    }

    // MARK: - Private helpers

    private fun renderIntoView(delegate: NativeAdapterDelegate, adView: CloudXNativeAdView): Boolean {
        val nativeAd = delegate.loadedNativeAd
        if (nativeAd == null) {
            val error = CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS.toCloudXError("Cannot render: native ad assets not available")
            logger.e(error.formattedMessage)
            nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
            return false
        }

        populateViewWithAssets(adView, nativeAd)

        // Register clickable views with the adapter for impression/click tracking.
        val clickableViews = buildClickableViews(adView)
        // A false result is only logged. The method still returns true, so the load is reported as
        // successful.
        val ok = nativeAd.prepareForInteraction(clickableViews, adView)
        if (!ok) {
            logger.e("prepareForInteraction returned false — click/impression tracking may not work for ad unit $adUnitId")
        }

        // Returns false only when assets are missing; that case has already called
        // onNativeAdLoadFailed.
        return true
    }

    private fun populateViewWithAssets(adView: CloudXNativeAdView, nativeAd: CloudXNativeAd) {
        // Text assets — set if view present.
        adView.titleView?.let { it.text = nativeAd.title ?: "" }
        adView.bodyView?.let { it.text = nativeAd.body ?: "" }
        adView.advertiserView?.let { it.text = nativeAd.advertiser ?: "" }

        // CTA — text + visibility
        (adView.callToActionView as? TextView)?.text = nativeAd.callToAction ?: ""
        // Visibility applies to any CTA view, but text is set only when it is a TextView.
        adView.callToActionView?.visibility = if (nativeAd.callToAction != null) View.VISIBLE else View.GONE

        // Icon — host creates its own ImageView; SDK sets drawable.
        val iconImage = nativeAd.icon
        val iconDrawable = iconImage?.drawable
        if (iconImage != null && iconDrawable != null) {
            adView.iconView?.setImageDrawable(iconDrawable)
            adView.iconView?.visibility = View.VISIBLE
        } else {
            adView.iconView?.visibility = View.GONE
        }

        // Media view — move the network SDK's media view into the host's container.
        val mediaViewGroup = adView.mediaContentViewGroup
        val mediaView = nativeAd.mediaView
        if (mediaView != null && mediaViewGroup != null) {
            mediaViewGroup.removeAllViews()
            (mediaView.parent as? ViewGroup)?.removeView(mediaView)
            mediaViewGroup.addView(mediaView)
            mediaViewGroup.visibility = View.VISIBLE
        } else {
            mediaViewGroup?.removeAllViews()
            mediaViewGroup?.visibility = View.GONE
        }

        // Options (AdChoices) view — move the network SDK's options view into the host's container.
        val adChoicesViewGroup = adView.optionsContentViewGroup
        val adChoicesView = nativeAd.optionsView
        if (adChoicesView != null && adChoicesViewGroup != null) {
            adChoicesViewGroup.removeAllViews()
            (adChoicesView.parent as? ViewGroup)?.removeView(adChoicesView)
            adChoicesViewGroup.addView(adChoicesView)
            adChoicesViewGroup.visibility = View.VISIBLE
        } else {
            adChoicesViewGroup?.removeAllViews()
            adChoicesViewGroup?.visibility = View.GONE
        }

        // Star rating — create a RatingBar inside the host-provided ViewGroup.
        val rating = nativeAd.starRating
        val ratingGroup = adView.starRatingContentViewGroup
        if (rating != null && ratingGroup != null) {
            try {
                ratingGroup.removeAllViews()
                // Any failure while building the bar hides the whole rating group instead of
                // failing the render.
                val ratingBar = RatingBar(ratingGroup.context, null, android.R.attr.ratingBarStyleSmall).apply {
                    numStars = 5
                    // The rating is shown on a fixed 5-star scale and is display-only.
                    this.rating = rating.toFloat()
                    setIsIndicator(true)
                }
                ratingGroup.addView(ratingBar)
                ratingGroup.visibility = View.VISIBLE
            } catch (e: Exception) {
                logger.w("Failed to create star rating view: ${e.message}")
                ratingGroup.visibility = View.GONE
            }
        } else {
            ratingGroup?.visibility = View.GONE
        }
    }

    /**
     * Build the list of views the SDK will register for click / impression tracking via
     * [CloudXNativeAd.prepareForInteraction]. Includes CTA, title, body, icon, media, and advertiser views.
     */
    private fun buildClickableViews(adView: CloudXNativeAdView): List<View> {
        // Absent views are dropped. The options and star-rating containers are never registered.
        return listOfNotNull(
            adView.callToActionView,
            adView.titleView,
            adView.bodyView,
            adView.iconView,
            adView.mediaContentViewGroup,
            adView.advertiserView,
        )
    }

    private fun recordMethodLoad(error: CloudXError? = null) {
        // getAndSet(0L) atomically reads and clears, so at most one metric is recorded per load().
        val startMs = loadStartTimeMs.getAndSet(0L)
        if (startMs > 0L) {
            val snap = adLoader.lastAuctionSnapshot
            TelemetryMetricsCollector.getInstance().track(
                TelemetryMetric.MethodLoad(
                    System.currentTimeMillis() - startMs,
                    snap.context,
                    snap.telemetryPayload,
                    error?.toTelemetryError(),
                ),
            )
        }
    }

    private fun observeEvents(delegate: NativeAdapterDelegate) {
        eventObserverJob?.cancel()
        eventObserverJob = scope.launch {
            // Normal events (Impression, Click, Closed, Expired)
            launch {
                delegate.event.collect { event ->
                    when (event) {
                        is NativeAdapterDelegateEvent.NativeAdLoaded -> { /* internal */ }
                        is NativeAdapterDelegateEvent.Impression -> {
                            logger.i("Native ad impression")
                            revenueListener?.onAdRevenuePaid(delegate.toDto())
                        }
                        is NativeAdapterDelegateEvent.Click -> {
                            logger.i("Native ad clicked")
                            nativeAdListener?.onNativeAdClicked(delegate.toDto())
                        }
                        is NativeAdapterDelegateEvent.Closed -> {
                            logger.i("Native ad closed via AdChoices opt-out")
                            nativeAdListener?.onNativeAdClosed(delegate.toDto())
                        }
                        is NativeAdapterDelegateEvent.Expired -> {
                            logger.i("Native ad expired")
                            nativeAdListener?.onNativeAdExpired(delegate.toDto())
                        }
                        is NativeAdapterDelegateEvent.Error -> {
                            logger.w("Native ad error: ${event.error.formattedMessage}")
                        }
                    }
                }
            }
            // Post-load adapter failure: surface it and destroy the ad so the host doesn't display
            // a broken ad. Scoped to currentDelegate identity.
            launch {
                // Suspends until the delegate reports its first non-null error; the null check
                // only narrows the type. The identity check drops a late error from a delegate
                // that a newer load has already replaced.
                val error = delegate.lastErrorEvent.first { it != null }
                if (error != null && currentDelegate === delegate) {
                    logger.e("Post-load adapter error: ${error.formattedMessage} — destroying native ad")
                    nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
                    adLoader.clearAuctionDedup()
                    // This cancels eventObserverJob, which is the parent of this coroutine. So the
                    // listener call and the dedup clear must come before it.
                    destroyCurrent()
                }
            }
        }
    }

    /**
     * Fires [CloudXNativeAdListener.onNativeAdExpired] after [EXPIRATION_TIMEOUT_MS], sets
     * [expirationDeadlineElapsed] to the elapsed-realtime timestamp of the expiry moment so
     * [resumeExpirationTimer] can compute the remaining time after a background pause.
     */
    private fun startExpirationTimer(delegate: NativeAdapterDelegate) {
        expirationJob?.cancel()
        // The deadline is set before the job launches, so resume logic can read it even if the job
        // is cancelled immediately.
        expirationDeadlineElapsed = timeProvider.elapsedRealtime() + EXPIRATION_TIMEOUT_MS
        expirationJob = scope.launch {
            delay(EXPIRATION_TIMEOUT_MS)
            // Guards against firing for a delegate that was replaced while the delay was pending.
            if (currentDelegate === delegate) {
                logger.i("Native ad expired after ${EXPIRATION_TIMEOUT_MS / 1_000}s")
                nativeAdListener?.onNativeAdExpired(delegate.toDto())
            }
        }
    }

    /**
     * Pauses the expiration countdown. The [expirationDeadlineElapsed] is already set by
     * [startExpirationTimer] and does NOT need to be updated here — [resumeExpirationTimer]
     * uses it to compute the remaining interval.
     */
    internal fun pauseExpirationTimer() {
        // Only a countdown that is still running is cancelled and nulled. A finished job stays in
        // place, which keeps the ON_START branch from rescheduling it.
        if (expirationJob?.isActive != true) return
        expirationJob?.cancel()
        expirationJob = null
        logger.d("Expiration timer paused (app backgrounded)")
    }

    /**
     * Resumes the expiration countdown using the remaining interval derived from
     * [expirationDeadlineElapsed] and [timeProvider.elapsedRealtime]. Fires [onNativeAdExpired]
     * immediately if the ad already expired while the app was in the background.
     */
    internal fun resumeExpirationTimer(delegate: NativeAdapterDelegate) {
        // The deadline is fixed in elapsed-realtime, so time spent in the background also counts.
        // For example, with a deadline of 3,600,000 and a current value of 1,200,000, 2,400,000 ms
        // remain and the log shows 2400s. A result of zero or less fires the expiry at once, with
        // no job.
        val remainingMs = expirationDeadlineElapsed - timeProvider.elapsedRealtime()
        if (remainingMs <= 0L) {
            logger.i("Native ad expired while backgrounded")
            expirationDeadlineElapsed = 0L
            nativeAdListener?.onNativeAdExpired(delegate.toDto())
            return
        }
        expirationJob = scope.launch {
            delay(remainingMs)
            if (currentDelegate === delegate) {
                logger.i("Native ad expired after ${EXPIRATION_TIMEOUT_MS / 1_000}s")
                nativeAdListener?.onNativeAdExpired(delegate.toDto())
            }
        }
        logger.d("Expiration timer resumed — ${remainingMs / 1_000}s remaining")
    }

    /**
     * Observes [appLifecycleEvents] for the lifetime of [delegate] and pauses / resumes the
     * expiration timer when the application moves to the background / foreground.
     */
    private fun observeForegroundState(delegate: NativeAdapterDelegate) {
        foregroundObserverJob?.cancel()
        foregroundObserverJob = scope.launch {
            appLifecycleEvents.collect { event ->
                if (currentDelegate !== delegate) return@collect
                when (event) {
                    Lifecycle.Event.ON_STOP -> pauseExpirationTimer()
                    Lifecycle.Event.ON_START -> {
                        // Resume only when no countdown job exists and a deadline is set.
                        // destroyCurrent resets the deadline to 0, so an ON_START after teardown
                        // does nothing. A countdown that already fired leaves a completed job in
                        // expirationJob, so the expiry is not reported a second time.
                        if (expirationJob == null && expirationDeadlineElapsed > 0L)
                            resumeExpirationTimer(delegate)
                    }
                    else -> {}
                }
            }
        }
    }

    /** Cancel all in-flight work, reset expiry state, and destroy the current adapter delegate. */
    internal fun destroyCurrent() {
        // Jobs are cancelled before the delegate is destroyed, so no observer reacts to its
        // teardown. The deadline is reset to 0 so a later ON_START does not resume a countdown.
        eventObserverJob?.cancel()
        eventObserverJob = null
        expirationJob?.cancel()
        expirationJob = null
        foregroundObserverJob?.cancel()
        foregroundObserverJob = null
        expirationDeadlineElapsed = 0L
        currentDelegate?.destroy()
        currentDelegate = null
    }

    companion object {
        /**
         * 3,600,000 ms is 60 minutes.
         */
        private const val EXPIRATION_TIMEOUT_MS = 3_600_000L // 1 hour
    }
}
