/*
 * Loads a Unity Ads banner for one placement and hands its view to the host listener on the main
 * thread. load() checks SDK initialization and the placement ID, maps the requested size, and then
 * starts BannerAd.load with the ad markup. The load callback stores the banner and posts delivery,
 * while a separate show listener forwards impressions, clicks and show failures. destroy() sets a
 * shared flag and drops references, so callbacks that arrive later are ignored or reach no
 * listener.
 */
package io.cloudx.adapter.unityads

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.unity3d.ads.BannerAd
import com.unity3d.ads.BannerConfiguration
import com.unity3d.ads.BannerShowListener
import com.unity3d.ads.BannerSize
import com.unity3d.ads.LoadListener
import com.unity3d.ads.MediationInfo
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Unity Ads AdView adapter, used for banner ads.
 */
class UnityAdsAdViewAdapter(
    private val serverExtras: Bundle,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger,
    private val sdkVersion: String
) : CloudXAdViewAdapter {

    /**
     * Built once per adapter.
     */
    private val mediationInfo = MediationInfo("cloudx", sdkVersion, MetadataProvider.adapterVersion)

    /**
     * The most recently loaded banner; it is cleared by expiry or destroy() and compared by
     * identity before its view is delivered.
     */
    private var bannerAd: BannerAd? = null
    /**
     * Used to post delivery of the loaded view onto the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Guards against load callbacks that arrive after destroy()
    private val destroyed = AtomicBoolean(false)

    override fun load(params: CloudXAdapterLoadParams) {
        // Reset so that callbacks belonging to this new load are not discarded by a flag left from
        // an earlier destroy().
        destroyed.set(false)

        if (!UnityAds.isInitialized()) {
            logger.e("Unity Ads SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Unity Ads SDK not initialized")
            )
            return
        }

        val placementId = getUnityAdsPlacementId(serverExtras)
        if (placementId.isNullOrEmpty()) {
            logger.e("Unity Ads placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Unity Ads placement ID is null or empty"
                )
            )
            return
        }

        logger.d("Loading banner ad for Unity Ads placement: $placementId")

        // Convert CloudX ad size to Unity banner size
        val bannerSize = when (adViewSize) {
            // Named sizes map to fixed dimensions; any other size passes its own width and height,
            // e.g. w=728, h=90 gives BannerSize(728, 90).
            CloudXAdViewSize.standard -> BannerSize(320, 50)
            CloudXAdViewSize.MREC -> BannerSize(300, 250)
            else -> BannerSize(adViewSize.w, adViewSize.h)
        }

        // Create banner show listener
        val showListener = object : BannerShowListener {
            // Unity reports a single impression event; the host receives it as a display followed
            // by an impression, in that order.
            override fun onImpression(unityAd: BannerAd) {
                logger.d("Banner ad shown for Unity Ads placement: $placementId")
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onClicked(unityAd: BannerAd) {
                logger.d("Banner ad clicked for Unity Ads placement: $placementId")
                listener?.onAdClicked()
            }

            override fun onFailedToShow(unityAd: BannerAd, error: UnityAdsError) {
                logger.e("Banner ad failed to show for Unity Ads placement $placementId: ${error.message}")
                listener?.onAdError(error.toCloudXError())
            }
        }

        // Create banner load listener
        val loadListener = object : LoadListener<BannerAd> {
            override fun onAdLoaded(unityAd: BannerAd?, error: UnityAdsError?) {
                // Success needs both a banner and no error; any other combination is a failure,
                // and a null error is reported as an internal error.
                if (unityAd != null && error == null) {
                    logger.d("Banner ad loaded for Unity Ads placement: $placementId")
                    // If adapter already destroyed (destroy()), ignore
                    if (destroyed.get()) {
                        logger.d("Ignoring loaded banner after adapter destroy for Unity Ads placement: $placementId")
                        return
                    }

                    // store loaded banner
                    bannerAd = unityAd

                    // An expired banner is cleared, so a still-pending main-thread post sees a
                    // mismatch and skips delivery.
                    unityAd.setOnAdExpired {
                        logger.d("Banner ad expired for Unity Ads placement: $placementId")
                        bannerAd = null
                    }

                    // Deliver the banner view on the main thread
                    mainHandler.post {
                        // Checked again on the main thread because destroy() may run after the
                        // post was queued; the identity check below also drops a banner replaced
                        // by a later load or cleared by expiry.
                        if (destroyed.get()) return@post
                        // If current stored banner is not the same object, ignore
                        if (bannerAd !== unityAd) return@post

                        listener?.onAdLoaded(unityAd.view)
                    }
                } else {
                    // After destroy() the listener is null, so a late failure here reaches no one.
                    logger.e("Banner ad failed to load for Unity Ads placement $placementId: ${error?.message}")
                    listener?.onAdError(
                        error?.toCloudXError() ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                            "[Unity Ads] Unknown load error"
                        )
                    )
                }
            }
        }

        // The markup from adm and the shared mediationInfo are attached here; the show listener is
        // bound when the configuration is built.
        val bannerConfiguration =
            BannerConfiguration.Builder(placementId, bannerSize, showListener)
                .withAdMarkup(adm).withMediationInfo(mediationInfo).build()
        BannerAd.load(bannerConfiguration, loadListener)
    }

    /**
     * The flag is set before references are dropped, so callbacks racing with this call are
     * filtered; the placement ID is read again only for logging.
     */
    override fun destroy() {
        val placementId = getUnityAdsPlacementId(serverExtras)
        logger.d("Destroying banner ad for Unity Ads placement: $placementId")
        destroyed.set(true)

        // Drop references to the banner and the listener
        bannerAd = null
        listener = null
    }
}
