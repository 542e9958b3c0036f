/*
 * Wraps either an interstitial or a rewarded adapter behind one type. Because the adapter is held
 * only as CloudXDestroyable, each call is chosen by its runtime type. FullscreenAd sets events to
 * itself once it takes the loaded ad.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.ads.AdapterParams
import io.cloudx.sdk.internal.ads.CXAdapterDelegate
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.CompletableDeferred

/**
 * One bid's interstitial or rewarded adapter. Until the adapter's load answers, its result
 * completes [load]; after that, its show events go to [events].
 */
internal class FullscreenAdapterDelegate(
    override val adFormat: CloudXAdFormat,
    private val adapterParams: AdapterParams,
    createAdapter: (CloudXRewardedAdapterListener) -> CloudXDestroyable,
) : CXAdapterDelegate, CloudXAd, CloudXRewardedAdapterListener {

    override val adUnitId: String get() = adapterParams.adUnitId
    /**
     * Always null for fullscreen ads.
     */
    override val placement: String? get() = null
    override val networkName: String get() = adapterParams.bid.adNetwork.networkName
    override val networkPlacement: String? get() = adapterParams.bid.networkPlacement
    override val revenue: Double get() = adapterParams.revenue
    override val nativeAd: CloudXNativeAd? get() = null

    val auctionId: String get() = adapterParams.auctionId

    /** Where the show's events go once the ad loaded. */
    @Volatile
    var events: CloudXRewardedAdapterListener? = null

    private val adapter = createAdapter(this)
    private val loadResult = CompletableDeferred<CXResult<Unit>>()

    /**
     * False for an adapter of neither type.
     */
    val isReady: Boolean
        get() = when (adapter) {
            is CloudXInterstitialAdapter -> adapter.isAdReady()
            is CloudXRewardedAdapter -> adapter.isAdReady()
            else -> false
        }

    /**
     * An adapter of neither type is never asked to load, and the await then lasts until AdLoader's
     * timeout ends it.
     */
    override suspend fun load(): CXResult<Unit> {
        when (adapter) {
            is CloudXInterstitialAdapter -> adapter.load(CloudXAdapterLoadParams())
            is CloudXRewardedAdapter -> adapter.load(CloudXAdapterLoadParams())
        }
        return loadResult.await()
    }

    fun show(activity: Activity) = when (adapter) {
        is CloudXInterstitialAdapter -> adapter.show(CloudXAdapterShowParams(activity))
        is CloudXRewardedAdapter -> adapter.show(CloudXAdapterShowParams(activity))
        else -> Unit
    }

    /**
     * events is cleared first, so callbacks during teardown reach no one.
     */
    override fun destroy() {
        events = null
        adapter.destroy()
    }

    override fun onAdLoaded() {
        loadResult.complete(CXResult.Success(Unit))
    }

    override fun onAdError(cloudXError: CloudXError) {
        // Before the load answers, an error fails the load; after that, it is forwarded as a show
        // error.
        if (!loadResult.complete(CXResult.Failure(cloudXError))) events?.onAdError(cloudXError)
    }

    /**
     * Each event is dropped while events is null, which is before FullscreenAd takes the ad or
     * after destroy.
     */
    override fun onAdDisplayed() { events?.onAdDisplayed() }
    override fun onAdImpression() { events?.onAdImpression() }
    override fun onAdClicked() { events?.onAdClicked() }
    override fun onAdHidden() { events?.onAdHidden() }
    override fun onUserRewarded(reward: CloudXReward) { events?.onUserRewarded(reward) }
}
