/*
 * Acts as its own adapter's listener, so a load suspends on a deferred that only the adapter's
 * callbacks complete. The view stays out of the container until show is called. Impressions and
 * clicks go to the lifecycle tracker, while display events are ignored.
 */
package io.cloudx.sdk.internal.ads.banner

import android.view.View
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.CXAdapterDelegate
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.CompletableDeferred

/**
 * One bid's banner adapter. Its load completes with the adapter's first answer; [show] puts the
 * loaded view in the container, and [destroy] takes it out and releases the adapter.
 */
internal class BannerAdapterDelegateImpl(
    private val cxAdFormat: CloudXAdFormat,
    private val cxAdUnitId: String,
    private val adNetwork: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    override val placement: String?,
    val customData: String?,
    private val lifecycleTracker: AdLifecycleTracker,
    private val adViewContainer: CXAdViewContainer,
    createAdapter: (CloudXAdViewAdapterListener) -> CloudXAdViewAdapter,
) : CXAdapterDelegate, CloudXAd, CloudXAdViewAdapterListener {

    override val adFormat: CloudXAdFormat get() = cxAdFormat
    override val adUnitId: String get() = cxAdUnitId
    override val networkName: String get() = adNetwork
    override val nativeAd: CloudXNativeAd? get() = null

    /**
     * Built once with this object as the listener, so every adapter callback lands in the
     * overrides below.
     */
    private val adapter = createAdapter(this)
    /**
     * Completes only once; later complete calls return false, which the callbacks use to tell a
     * load answer from a later event.
     */
    private val loadResult = CompletableDeferred<CXResult<Unit>>()
    private var view: View? = null

    /** The last error the adapter reported after it loaded, if any. */
    @Volatile
    var lastError: CloudXError? = null
        private set

    override suspend fun load(): CXResult<Unit> {
        adapter.load(CloudXAdapterLoadParams())
        return loadResult.await()
    }

    fun show() {
        view?.let { adViewContainer.show(it) }
    }

    /**
     * The view leaves the container before the adapter is released. Clearing view means a later
     * show does nothing.
     */
    override fun destroy() {
        view?.let { adViewContainer.remove(it) }
        view = null
        adapter.destroy()
    }

    /**
     * The view is stored before completing, so it is already set when load resumes its caller.
     */
    override fun onAdLoaded(view: View) {
        this.view = view
        loadResult.complete(CXResult.Success(Unit))
    }

    override fun onAdError(cloudXError: CloudXError) {
        // An error that comes first fails the load; any error after the first answer is kept in
        // lastError instead.
        if (!loadResult.complete(CXResult.Failure(cloudXError))) lastError = cloudXError
    }

    override fun onAdDisplayed() {}

    override fun onAdImpression() = lifecycleTracker.trackImpression()

    override fun onAdClicked() = lifecycleTracker.trackClick()
}
