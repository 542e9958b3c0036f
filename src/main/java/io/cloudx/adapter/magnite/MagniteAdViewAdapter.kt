/*
 * Loads a Magnite banner or MREC for one placement and reports load, error, impression and click
 * events to a CloudX listener. load checks the placement ID and SDK initialization, then runs
 * loadOnMainThread on the main thread, posting it there if needed. loadOnMainThread builds a sized
 * BannerRequest, loads it with the adm markup when that is non-empty, and passes the created view
 * to onAdLoaded after scheduling a size check. destroy cancels a still-posted load and drops the
 * listener, so later SDK events reach no one.
 */
package io.cloudx.adapter.magnite

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View

import com.magnite.sdk.ads.banner.BannerFormat
import com.magnite.sdk.ads.banner.BannerListener
import com.magnite.sdk.ads.banner.BannerRequest
import com.magnite.sdk.adsbase.model.AdPreferences

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.toCloudXError

class MagniteAdViewAdapter(
    private val context: Context,
    private val adm: String,
    private val serverExtras: Bundle,
    private val adViewSize: CloudXAdViewSize,
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger
) : CloudXAdViewAdapter {

    /**
     * Runs loads that were requested off the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Checked by a posted load so that a destroy before it runs skips the request.
     */
    private var destroyed = false
    /**
     * Keeps the posted runnable so destroy can remove it from the handler.
     */
    private var pendingLoad: Runnable? = null

    private var bannerView: View? = null

    /**
     * An MREC slot is 300x250 dp, and every other size is 320x50 dp.
     */
    private val isMrec: Boolean get() = adViewSize == CloudXAdViewSize.MREC
    private val expectedWidthDp: Int get() = if (isMrec) 300 else 320
    private val expectedHeightDp: Int get() = if (isMrec) 250 else 50

    override fun load(params: CloudXAdapterLoadParams) {
        val placementId = serverExtras.getMagnitePlacementId()
        // This check comes before the initialization check, so a missing ID reports invalid server
        // extras even when the SDK is not ready.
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

        logger.d("Loading banner ad for Magnite placement: $placementId")

        // On the main thread the request starts at once; from any other thread it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            loadOnMainThread(placementId)
        } else {
            val runnable = Runnable {
                // Cleared first so that destroy does not try to remove a runnable that is already
                // running.
                pendingLoad = null
                if (!destroyed) loadOnMainThread(placementId)
            }
            pendingLoad = runnable
            mainHandler.post(runnable)
        }
    }

    private fun loadOnMainThread(placementId: String) {
        val formatType = if (isMrec) BannerFormat.MREC else BannerFormat.BANNER
        val adPrefs = AdPreferences().apply {
            this.placementId = placementId
        }

        val request = BannerRequest(context)
            .setAdFormat(formatType)
            .setAdSize(expectedWidthDp, expectedHeightDp)
            .setAdPreferences(adPrefs)

        val callback = BannerRequest.Callback { creator, error ->
            if (creator != null) {
                // The banner listener reads the listener field at each event, so destroy drops
                // later events.
                val view = creator.create(context, createBannerListener(placementId))
                normalizeBannerBounds(view, placementId)
                bannerView = view
                logger.d("Banner ad loaded for Magnite placement: $placementId")
                listener?.onAdLoaded(view)
            } else {
                logger.e("Banner ad failed to load for Magnite placement $placementId: $error")
                listener?.onAdError(resolveStringError(error))
            }
        }

        // With markup, the request renders that creative; without it, the request fetches an ad
        // for the placement.
        if (adm.isNotEmpty()) {
            request.load(callback, adm)
        } else {
            request.load(callback)
        }
    }

    // Clamps the creative to the slot size when it is off by more than about one pixel.
    private fun normalizeBannerBounds(view: View, placementId: String) {
        // Slot size is converted to pixels. For example, at density 2.0 a banner expects 640x100
        // px.
        val density = view.context.resources.displayMetrics.density
        val expectedPxW = (expectedWidthDp * density).toInt()
        val expectedPxH = (expectedHeightDp * density).toInt()
        // Posted so that the view's width and height are read after layout. A view still at zero
        // size is left alone.
        view.post {
            val w = view.width
            val h = view.height
            if (w > 0 && h > 0) {
                // About one dp in pixels. At density 2.0 this is (2.0 + 0.5).toInt() = 2, so a
                // 644x100 px view is off by 4 and gets clamped.
                val threshold = (1.0f * density + 0.5f).toInt()
                if (Math.abs(w - expectedPxW) > threshold ||
                    Math.abs(h - expectedPxH) > threshold) {
                    logger.w("Creative size ${w}x${h}px does not match slot ${expectedPxW}x${expectedPxH}px for placement $placementId. Clamping to slot size.")
                    val lp = view.layoutParams
                    // Without layout params the view keeps its creative size.
                    if (lp != null) {
                        lp.width = expectedPxW
                        lp.height = expectedPxH
                        view.layoutParams = lp
                    }
                }
            }
        }
    }

    private fun createBannerListener(
        placementId: String
    ): BannerListener {
        return object : BannerListener {
            /**
             * Only logs, because success is already reported through the request callback.
             */
            override fun onReceiveAd(banner: View) {
                logger.d("Banner ad received for Magnite placement: $placementId")
            }

            override fun onFailedToReceiveAd(banner: View) {
                logger.e("Banner ad failed to receive for Magnite placement: $placementId")
                val cloudxError = resolveViewError(banner)
                listener?.onAdError(cloudxError)
            }

            /**
             * Each impression fires onAdDisplayed and then onAdImpression.
             */
            override fun onImpression(banner: View) {
                logger.d("Banner ad impression for Magnite placement: $placementId")
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onClick(banner: View) {
                logger.d("Banner ad clicked for Magnite placement: $placementId")
                listener?.onAdClicked()
            }
        }
    }

    override fun destroy() {
        val placementId = serverExtras.getMagnitePlacementId()
        logger.d("Destroying banner ad for Magnite placement: $placementId")
        destroyed = true
        // A load that has already run is not undone; only the queued runnable is removed.
        pendingLoad?.let { mainHandler.removeCallbacks(it) }
        pendingLoad = null
        bannerView = null
        // Every banner listener callback reads this field, so events after destroy are dropped.
        listener = null
    }
}
