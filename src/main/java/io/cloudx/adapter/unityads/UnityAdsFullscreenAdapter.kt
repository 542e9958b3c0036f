/*
 * Adapts one Unity Ads full-screen ad to CloudX's interstitial and rewarded adapter interfaces,
 * with the nullable reward choosing the behavior. load first requires the Unity SDK to be
 * initialized and a placement to be present. It builds a configuration with the bid markup and
 * mediation info, and FullscreenAd.load's callback stores the ad only on success. show takes the
 * stored ad and clears the field before showing, so each loaded ad is shown at most once. Show
 * callbacks read the listener field at call time, so destroy silences them.
 */
package io.cloudx.adapter.unityads

import android.os.Bundle
import com.unity3d.ads.FullscreenAd
import com.unity3d.ads.FullscreenConfiguration
import com.unity3d.ads.FullscreenShowListener
import com.unity3d.ads.LoadListener
import com.unity3d.ads.MediationInfo
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsError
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
 * One Unity Ads full-screen ad, loaded from the bid's placement and markup and shown once; with a
 * [reward], the user earns it when the ad completes. Results after destroy are dropped.
 */
open class UnityAdsFullscreenAdapter internal constructor(
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward?,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
    sdkVersion: String
) : CloudXInterstitialAdapter, CloudXRewardedAdapter {

    /**
     * Mediation info names CloudX, the CloudX SDK version and this adapter's version from
     * MetadataProvider, and is attached to every load.
     */
    private val mediationInfo = MediationInfo("cloudx", sdkVersion, MetadataProvider.adapterVersion)

    /**
     * Set only by a successful load callback, and cleared by show and destroy.
     */
    private var ad: FullscreenAd? = null

    /**
     * Readiness means a loaded ad is held; it goes false as soon as show takes the ad.
     */
    override fun isAdReady(): Boolean = ad != null

    override fun load(params: CloudXAdapterLoadParams) {
        // The init check comes first, so an uninitialized SDK reports not-initialized even when
        // the placement is also absent.
        if (!UnityAds.isInitialized()) {
            logger.e("Unity Ads SDK not initialized")
            listener?.onAdError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Unity Ads SDK not initialized"))
            return
        }
        val placementId = getUnityAdsPlacementId(serverExtras)
        if (placementId.isNullOrEmpty()) {
            logger.e("Unity Ads placement ID is null or empty")
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Unity Ads placement ID is null or empty"))
            return
        }
        logger.d("Loading full-screen ad for Unity Ads placement: $placementId")
        // adm is passed as-is, including when it is empty.
        val configuration = FullscreenConfiguration.Builder(placementId).withAdMarkup(adm).withMediationInfo(mediationInfo).build()
        FullscreenAd.load(configuration, LoadListener { loaded, error ->
            if (loaded != null && error == null) {
                ad = loaded
                listener?.onAdLoaded()
            } else {
                logger.e("Full-screen ad failed to load for Unity Ads placement $placementId: ${error?.message}")
                listener?.onAdError(error?.toCloudXError() ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("[Unity Ads] Unknown load error"))
            }
        })
    }

    override fun show(params: CloudXAdapterShowParams) {
        // Without an ad, show reports not ready; ?: Unit keeps the early return well-typed when
        // the listener is null.
        val loaded = ad ?: return listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Unity Ads ad is not loaded")) ?: Unit
        // Cleared before showing, so a second show call for the same load reports not ready.
        ad = null
        loaded.show(params.activity, object : FullscreenShowListener {
            // Unity's single impression callback is reported as both displayed and impression.
            override fun onImpression(ad: FullscreenAd) {
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onClicked(ad: FullscreenAd) {
                listener?.onAdClicked()
            }

            // Completion grants the configured reward, but only when one exists and the listener
            // is a rewarded listener.
            override fun onCompleted(ad: FullscreenAd) {
                val rewardedListener = listener as? CloudXRewardedAdapterListener
                if (reward != null) rewardedListener?.onUserRewarded(reward)
            }

            override fun onClosed(ad: FullscreenAd) {
                listener?.onAdHidden()
            }

            // The error is mapped through the Unity-to-CloudX conversion, for example SHOW_ERROR
            // becomes ADAPTER_DISPLAY_FAILED.
            override fun onFailedToShow(ad: FullscreenAd, error: UnityAdsError) {
                logger.e("Full-screen ad failed to show for Unity Ads placement ${ad.placementId}: ${error.message}")
                listener?.onAdError(error.toCloudXError())
            }
        })
    }

    /**
     * Dropping the listener silences any show still running; no Unity teardown is called.
     */
    override fun destroy() {
        ad = null
        listener = null
    }
}

/**
 * Interstitial variant: passes a null reward, so completion never rewards.
 */
class UnityAdsInterstitialAdapter(
    serverExtras: Bundle,
    adm: String,
    listener: CloudXInterstitialAdapterListener,
    logger: CloudXLogger,
    sdkVersion: String
) : UnityAdsFullscreenAdapter(serverExtras, adm, null, listener, logger, sdkVersion)

/**
 * Rewarded variant: always carries a reward and a rewarded listener.
 */
class UnityAdsRewardedAdapter(
    serverExtras: Bundle,
    adm: String,
    reward: CloudXReward,
    listener: CloudXRewardedAdapterListener,
    logger: CloudXLogger,
    sdkVersion: String
) : UnityAdsFullscreenAdapter(serverExtras, adm, reward, listener, logger, sdkVersion)
