/*
 * Defines native ads: the asset interface a loaded ad exposes, the host's container view, and the
 * listener. The host builds a CloudXNativeAdView and assigns its slot views. The SDK fills those
 * slots, and prepareForInteraction registers the chosen views for tracking.
 */
package io.cloudx.sdk

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

/**
 * A loaded native ad's assets; an absent asset is null.
 */
interface CloudXNativeAd {
    val title: String?
    val body: String?
    val advertiser: String?
    val callToAction: String?
    val icon: Image?
    val mediaView: View?
    val optionsView: View?
    /** Out of 5. */
    val starRating: Double?

    fun isExpired(): Boolean

    /**
     * Registers [clickableViews] of [adView] for the ad's click and impression tracking; false
     * when that fails.
     */
    fun prepareForInteraction(clickableViews: List<View>, adView: CloudXNativeAdView): Boolean

    /**
     * Either the drawable, the URI or both may be null.
     */
    class Image(val drawable: Drawable?, val uri: Uri?)
}

/**
 * The host's view for a native ad: it lays out its own views and names them here, and the SDK
 * fills them with the ad's assets.
 */
class CloudXNativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * Each slot stays null until the host assigns it.
     */
    var titleView: TextView? = null
    var bodyView: TextView? = null
    var advertiserView: TextView? = null
    var callToActionView: View? = null
    var iconView: ImageView? = null
    /**
     * The media, options and star-rating assets are containers rather than typed views, so the SDK
     * can place its own views in them.
     */
    var mediaContentViewGroup: ViewGroup? = null
    var optionsContentViewGroup: ViewGroup? = null
    var starRatingContentViewGroup: ViewGroup? = null
}

/**
 * Every event except load failure carries the ad; load failure carries only the ad unit id.
 */
interface CloudXNativeAdListener {
    /** [adView] is the view the ad was rendered into, or null when none was given to load. */
    fun onNativeAdLoaded(adView: CloudXNativeAdView?, cloudXAd: CloudXAd)
    fun onNativeAdLoadFailed(adUnitId: String, cloudXError: CloudXError)
    fun onNativeAdClicked(cloudXAd: CloudXAd)
    fun onNativeAdClosed(cloudXAd: CloudXAd)
    fun onNativeAdExpired(cloudXAd: CloudXAd)
}
