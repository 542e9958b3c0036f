/*
 * Bridges a native adapter to AdLoader and to whatever renders the ad. The first onAdLoaded or
 * onAdError decides the load through a deferred. Impressions and clicks are counted through the
 * lifecycle tracker before they are emitted.
 */
package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdapterListener
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdapterParams
import io.cloudx.sdk.internal.ads.CXAdapterDelegate
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * What collectors of event receive; Error carries only errors that arrive after the load answered.
 */
internal sealed class NativeAdapterDelegateEvent {
    data object NativeAdLoaded : NativeAdapterDelegateEvent()
    data object Impression : NativeAdapterDelegateEvent()
    data object Click : NativeAdapterDelegateEvent()
    /** The user closed the ad through its AdChoices opt-out. */
    data object Closed : NativeAdapterDelegateEvent()
    data object Expired : NativeAdapterDelegateEvent()
    data class Error(val error: CloudXError) : NativeAdapterDelegateEvent()
}

/**
 * One bid's native adapter. Its load completes with the adapter's first answer and keeps the
 * assets; later events go to [event], which replays them to an observer that starts after them,
 * and an error after the load also to [lastErrorEvent].
 */
internal class NativeAdapterDelegate(
    private val adapterParams: AdapterParams,
    override val placement: String?,
    private val lifecycleTracker: AdLifecycleTracker,
    createAdapter: (CloudXNativeAdapterListener) -> CloudXNativeAdAdapter,
) : CXAdapterDelegate, CloudXAd, CloudXNativeAdapterListener {

    override val adFormat: CloudXAdFormat get() = CloudXAdFormat.NATIVE
    override val adUnitId: String get() = adapterParams.adUnitId
    override val networkName: String get() = adapterParams.bid.adNetwork.networkName
    override val networkPlacement: String? get() = adapterParams.bid.networkPlacement
    override val revenue: Double get() = adapterParams.revenue
    override val nativeAd: CloudXNativeAd? get() = loadedNativeAd

    @Volatile
    var loadedNativeAd: CloudXNativeAd? = null
        private set

    /**
     * Keeps the last 16 events for replay. tryEmit never suspends, and with no collector the
     * oldest event beyond 16 is dropped.
     */
    private val events = MutableSharedFlow<NativeAdapterDelegateEvent>(replay = 16)
    val event: SharedFlow<NativeAdapterDelegateEvent> = events

    /**
     * Starts at null and holds the latest error after the load; it never goes back to null.
     */
    private val lastError = MutableStateFlow<CloudXError?>(null)
    val lastErrorEvent: StateFlow<CloudXError?> = lastError

    private val adapter = createAdapter(this)
    private val loadResult = CompletableDeferred<CXResult<Unit>>()

    override suspend fun load(): CXResult<Unit> {
        adapter.load(CloudXAdapterLoadParams())
        return loadResult.await()
    }

    /**
     * Releases only the adapter; the flows and loadedNativeAd keep their values.
     */
    override fun destroy() = adapter.destroy()

    override fun onAdLoaded(nativeAd: CloudXNativeAd) {
        loadedNativeAd = nativeAd
        // The assets are stored on every call, but NativeAdLoaded is emitted only by the call that
        // completed the load. After an earlier error, the load stays failed.
        if (loadResult.complete(CXResult.Success(Unit))) events.tryEmit(NativeAdapterDelegateEvent.NativeAdLoaded)
    }

    override fun onAdError(cloudXError: CloudXError) {
        // An error that comes first fails the load and emits nothing.
        if (loadResult.complete(CXResult.Failure(cloudXError))) return
        events.tryEmit(NativeAdapterDelegateEvent.Error(cloudXError))
        lastError.value = cloudXError
    }

    override fun onAdImpression() {
        // Counted before it is emitted, so the tracker sees the impression even with no collector.
        lifecycleTracker.trackImpression()
        events.tryEmit(NativeAdapterDelegateEvent.Impression)
    }

    override fun onAdClicked() {
        lifecycleTracker.trackClick()
        events.tryEmit(NativeAdapterDelegateEvent.Click)
    }

    override fun onAdClosed() {
        events.tryEmit(NativeAdapterDelegateEvent.Closed)
    }

    override fun onAdExpired() {
        events.tryEmit(NativeAdapterDelegateEvent.Expired)
    }
}
