/*
 * Wraps a Magnite rewarded video ad behind the CloudX rewarded adapter interface. load checks that
 * server extras hold a placement ID and that the SDK is initialized. It then creates a fresh
 * MagniteRewardedAd and requests it, passing the markup only when adm is non-empty. The load
 * listener marks the adapter ready once that same ad arrives. show requires the ready state and
 * installs a reward callback that only records the grant; the reward is passed to the CloudX
 * listener when the ad is hidden. destroy clears the ready flag, the ad reference and the listener
 * field, so isAdReady reports false afterwards.
 */
package io.cloudx.adapter.magnite

import android.content.Context
import android.os.Bundle

import com.magnite.sdk.adsbase.Ad
import com.magnite.sdk.adsbase.MagniteInterstitialAd
import com.magnite.sdk.adsbase.MagniteRewardedAd
import com.magnite.sdk.adsbase.adlisteners.AdDisplayListener
import com.magnite.sdk.adsbase.adlisteners.AdEventListener
import com.magnite.sdk.adsbase.model.AdPreferences

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError

internal class MagniteRewardedAdapter(
    private val context: Context,
    private val adm: String,
    private val serverExtras: Bundle,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger
) : CloudXRewardedAdapter {

    /**
     * Replaced on every load; onReceiveAd compares incoming ads against it by identity, so only
     * the newest request can mark the adapter ready.
     */
    private var rewardedAd: MagniteRewardedAd? = null
    /**
     * Set true only in onReceiveAd for the current ad; cleared at the start of each load, on load
     * failure and on destroy.
     */
    private var isReady = false
    /**
     * Reset before each show and set by the Magnite reward callback; adHidden reads it so the
     * reward is reported only if the user earned it during that display.
     */
    private var hasGrantedReward = false

    /**
     * Both conditions are checked because destroy nulls the ad, and a load in progress has an ad
     * but no ready state.
     */
    override fun isAdReady(): Boolean = isReady && rewardedAd != null

    override fun load(params: CloudXAdapterLoadParams) {
        // zone_id takes precedence over placement_id; see getMagnitePlacementId.
        val placementId = serverExtras.getMagnitePlacementId()
        if (placementId.isNullOrEmpty()) {
            logger.e("Magnite placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Magnite placement ID is null or empty"
                )
            )
            return
        }

        if (!Initializer.isInitialized()) {
            logger.e("Magnite SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "Magnite SDK not initialized"
                )
            )
            return
        }

        logger.d("Loading rewarded ad for Magnite placement: $placementId")

        // Cleared before the new request so a previous ad's ready state cannot be used to show
        // while this one loads.
        isReady = false
        val ad = MagniteRewardedAd(context)
        // Stored before loadAd so the identity check in onReceiveAd matches this instance, even if
        // the SDK calls back immediately.
        rewardedAd = ad

        val adPreferences = AdPreferences().apply {
            setPlacementId(placementId)
            type = Ad.AdType.REWARDED_VIDEO
        }

        val eventListener = createLoadListener(placementId, listener)

        // A non-empty adm is passed to the SDK as an extra argument for the bidding path; an empty
        // one makes a plain placement request.
        if (adm.isNotEmpty()) {
            logger.d("Loading bidding rewarded with explicit rewarded mode for Magnite placement: $placementId")
            ad.loadAd(MagniteInterstitialAd.AdMode.REWARDED_VIDEO, adPreferences, eventListener, adm)
        } else {
            ad.loadAd(MagniteInterstitialAd.AdMode.REWARDED_VIDEO, adPreferences, eventListener)
        }
    }

    override fun show(params: CloudXAdapterShowParams) {
        val activity = params.activity
        // Used only for logging, so a missing ID becomes an empty string here rather than an
        // error; the ready check decides whether to show.
        val placementId = serverExtras.getMagnitePlacementId().orEmpty()

        logger.d("Attempting to show rewarded ad for Magnite placement: $placementId")

        if (!isReady || rewardedAd == null) {
            logger.e("Rewarded ad not ready for Magnite placement: $placementId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Rewarded ad is not loaded or ready to play"
                )
            )
            return
        }

        // Reset per show so a reward earned in an earlier display is not reported again.
        hasGrantedReward = false

        // Add reward listener first
        rewardedAd?.setOnUserRewardedListener {
            logger.d("User rewarded for Magnite placement: $placementId")
            hasGrantedReward = true
        }

        // Set context and show the ad
        rewardedAd?.setContext(activity)

        // The elvis fallback treats a null ad as not shown.
        val shown = rewardedAd?.showAd(
            createDisplayListener(placementId, listener)
        ) ?: false

        // Only a false return is reported here; failures that happen after showAd accepts the
        // request arrive through adNotDisplayed instead.
        if (!shown) {
            logger.e("Rewarded ad failed to show for Magnite placement: $placementId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(
                    "[Magnite] showAd returned false"
                )
            )
        }
    }

    override fun destroy() {
        val placementId = serverExtras.getMagnitePlacementId()

        logger.d("Destroying rewarded ad for Magnite placement: $placementId")

        isReady = false
        rewardedAd = null
        listener = null
    }

    /**
     * The listener is taken as a parameter, so these callbacks use the reference captured at load
     * time rather than the current field.
     */
    private fun createLoadListener(placementId: String, listener: CloudXRewardedAdapterListener?): AdEventListener {
        return object : AdEventListener {
            override fun onReceiveAd(ad: Ad) {
                // An earlier load, or one that destroy dropped, is not the current ad.
                if (ad !== rewardedAd) return
                logger.d("Rewarded ad loaded for Magnite placement: $placementId")
                isReady = true
                listener?.onAdLoaded()
            }

            /**
             * Builds the error from the Ad's message and state through resolveAdError; a null ad
             * maps to a generic internal error.
             */
            override fun onFailedToReceiveAd(ad: Ad?) {
                logger.e("Rewarded ad failed to load for Magnite placement: $placementId")
                isReady = false
                listener?.onAdError(resolveAdError(ad))
            }
        }
    }

    private fun createDisplayListener(placementId: String, listener: CloudXRewardedAdapterListener?): AdDisplayListener {
        return object : AdDisplayListener {
            override fun adClicked(ad: Ad) {
                logger.d("Rewarded ad clicked for Magnite placement: $placementId")
                listener?.onAdClicked()
            }

            /**
             * Each display emits onAdDisplayed and then onAdImpression, so the impression is
             * counted at display time.
             */
            override fun adDisplayed(ad: Ad) {
                logger.d("Rewarded ad displayed for Magnite placement: $placementId")
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun adHidden(ad: Ad) {
                logger.d("Rewarded ad hidden for Magnite placement: $placementId")

                // The reward is delivered before onAdHidden, and only if the reward callback fired
                // during this show.
                if (hasGrantedReward) {
                    listener?.onUserRewarded(reward)
                }

                listener?.onAdHidden()
            }

            /**
             * The reason is also appended to the error text by buildAdErrorMessage, so keywords in
             * it such as "expired" can decide the error code.
             */
            override fun adNotDisplayed(ad: Ad) {
                val reason = ad.notDisplayedReason
                logger.e("Rewarded ad not displayed for Magnite placement: $placementId, reason: $reason")
                listener?.onAdError(resolveAdError(ad))
            }
        }
    }
}
