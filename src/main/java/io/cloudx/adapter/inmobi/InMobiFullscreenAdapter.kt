/*
 * Adapts one InMobi interstitial to the CloudX full-screen adapter interfaces and serves both
 * interstitial and rewarded ads, which differ only by a nullable reward. load parses the
 * placement, builds an InMobiInterstitial whose event listener forwards each InMobi callback to
 * the CloudX listener, stores that ad, then starts its load. show hands the ready ad the activity
 * and a reward extras map. destroy nulls both the ad and the listener, so InMobi callbacks that
 * arrive later reach no one. The two subclasses at the end fix the reward: null for interstitial,
 * required for rewarded.
 */
package io.cloudx.adapter.inmobi

import android.content.Context
import android.os.Bundle
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.InterstitialAdEventListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * One InMobi full-screen ad of the numeric placement in the server extras ("placementId"); with a
 * [reward], the user earns it when InMobi unlocks its rewards. Results after destroy are dropped.
 */
open class InMobiFullscreenAdapter internal constructor(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward?,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
    private val sdkVersion: String
) : CloudXInterstitialAdapter, CloudXRewardedAdapter {

    /**
     * The ad of the latest load. It is null before any load and after destroy, and each load
     * replaces it.
     */
    private var ad: InMobiInterstitial? = null

    /**
     * Readiness comes from InMobi's own isReady, and a null ad answers false. A stored ad whose
     * load is still pending or has failed is therefore not ready.
     */
    override fun isAdReady(): Boolean = ad?.isReady() == true

    override fun load(params: CloudXAdapterLoadParams) {
        // The placement must parse as a Long. For example, "1234" gives 1234, while an absent key,
        // "" or "abc" gives null and fails the load before any InMobi object is created.
        val placementId = serverExtras.getString("placementId")?.toLongOrNull()
        if (placementId == null) {
            logger.e("InMobi placement ID is missing or not a number")
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("InMobi placement ID is missing or not a number"))
            return
        }
        logger.d("Loading full-screen ad for InMobi placement: $placementId (CloudX $sdkVersion)")
        // Every callback reads the listener field at call time rather than a captured copy, so
        // after destroy each forward is a no-op.
        val loading = InMobiInterstitial(context, placementId, object : InterstitialAdEventListener() {
            override fun onAdLoadSucceeded(ad: InMobiInterstitial) {
                listener?.onAdLoaded()
            }

            override fun onAdLoadFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {
                logger.e("InMobi ad failed to load for placement $placementId: ${status.message}")
                // Maps InMobi's load status to a CloudX adapter code. The status message travels
                // in the error text with an "[InMobi]" prefix.
                val code = when (status.statusCode) {
                    InMobiAdRequestStatus.StatusCode.NO_FILL -> CloudXErrorCode.ADAPTER_NO_FILL
                    InMobiAdRequestStatus.StatusCode.REQUEST_INVALID -> CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS
                    InMobiAdRequestStatus.StatusCode.INTERNAL_ERROR -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
                }
                listener?.onAdError(code.toCloudXError("[InMobi] ${status.message}"))
            }

            override fun onAdDisplayed(ad: InMobiInterstitial) {
                listener?.onAdDisplayed()
            }

            override fun onAdImpression(ad: InMobiInterstitial) {
                listener?.onAdImpression()
            }

            override fun onAdClicked(ad: InMobiInterstitial) {
                listener?.onAdClicked()
            }

            override fun onRewardsUnlocked(ad: InMobiInterstitial, rewards: Map<Any, Any>) {
                // InMobi's rewards map is ignored and the configured reward is reported instead.
                // This happens only when a reward exists and the listener is a rewarded listener,
                // so an interstitial never rewards.
                if (reward != null) (listener as? CloudXRewardedAdapterListener)?.onUserRewarded(reward)
            }

            override fun onAdDismissed(ad: InMobiInterstitial) {
                listener?.onAdHidden()
            }
        })
        // The ad is stored before loading, so isAdReady and show see it at once. A previous ad is
        // dropped even if this load later fails.
        ad = loading
        // A non-empty adm is bid markup passed to InMobi as bytes (Kotlin's toByteArray defaults
        // to UTF-8). An empty adm loads by placement alone.
        if (adm.isNotEmpty()) loading.load(adm.toByteArray()) else loading.load()
    }

    override fun show(params: CloudXAdapterShowParams) {
        // The ad is taken only if InMobi calls it ready; otherwise show reports not ready. The
        // trailing ?: Unit lets the early return type-check when the listener is null.
        val ready = ad?.takeIf { it.isReady() }
            ?: return listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("InMobi ad is not loaded")) ?: Unit
        // The reward becomes a one-entry extras map of label to amount, so CloudXReward("coins",
        // 10) gives {"coins": 10}. Without a reward the map is empty.
        ready.show(params.activity, if (reward != null) mapOf<Any, Any>(reward.label to reward.amount) else emptyMap())
    }

    /**
     * No InMobi teardown is called here; the adapter only drops its references.
     */
    override fun destroy() {
        ad = null
        listener = null
    }
}

/**
 * Interstitial variant: passes a null reward, so no reward is ever reported.
 */
class InMobiInterstitialAdapter(
    context: Context,
    serverExtras: Bundle,
    adm: String,
    listener: CloudXInterstitialAdapterListener,
    logger: CloudXLogger,
    sdkVersion: String
) : InMobiFullscreenAdapter(context, serverExtras, adm, null, listener, logger, sdkVersion)

/**
 * Rewarded variant: the reward is non-null and the listener is a rewarded listener, so
 * onRewardsUnlocked delivers the reward.
 */
class InMobiRewardedAdapter(
    context: Context,
    serverExtras: Bundle,
    adm: String,
    reward: CloudXReward,
    listener: CloudXRewardedAdapterListener,
    logger: CloudXLogger,
    sdkVersion: String
) : InMobiFullscreenAdapter(context, serverExtras, adm, reward, listener, logger, sdkVersion)
