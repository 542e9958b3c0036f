// STAND-IN for CloudX's own renderer, which draws the creatives of CloudX's bids (a renderer is
// not rebuilt here). It shows the bid's markup as it is: HTML in a WebView (creative type "html"),
// in the banner slot or in a full-screen dialog with a close button; a native bid's markup is a
// JSON object of its assets. Empty markup is no fill; another creative type is refused.
package io.cloudx.renderer

import android.app.Dialog
import standin.FullscreenDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.webkit.WebView
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError
import org.json.JSONException
import org.json.JSONObject

object CloudXRenderer {
    const val HTML = "html"
    const val NATIVE = "native"

    val banner = BannerRenderer
    val interstitial = InterstitialRenderer
    val rewarded = RewardedRenderer
    val native = NativeRenderer

    /** Why [adm] of [creativeType] cannot be shown as [expected], or null when it can. */
    private fun refusal(adm: String, creativeType: String, expected: String) = when {
        adm.isBlank() -> CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("[CloudX] Empty markup")
        creativeType != expected -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("[CloudX] Unsupported creative type $creativeType")
        else -> null
    }

    private fun webView(context: Context, adm: String) = WebView(context).apply {
        loadDataWithBaseURL(null, adm, "text/html", "utf-8", null)
    }

    object BannerRenderer {
        fun create(context: Context, adm: String, listener: CloudXAdViewAdapterListener, creativeType: String): CloudXAdViewAdapter =
            BannerAdapter(context, adm, creativeType, listener)
    }

    /** A banner creative; it counts as shown once the slot puts it on screen. */
    private class BannerAdapter(
        private val context: Context,
        private val adm: String,
        private val creativeType: String,
        private var listener: CloudXAdViewAdapterListener?,
    ) : CloudXAdViewAdapter {
        override fun load(params: CloudXAdapterLoadParams) {
            refusal(adm, creativeType, HTML)?.let { return listener?.onAdError(it) ?: Unit }
            val view = webView(context, adm)
            view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    v.removeOnAttachStateChangeListener(this)
                    listener?.onAdDisplayed()
                    listener?.onAdImpression()
                }

                override fun onViewDetachedFromWindow(v: View) {}
            })
            view.setOnClickListener { listener?.onAdClicked() }
            listener?.onAdLoaded(view)
        }

        override fun destroy() {
            listener = null
        }
    }

    /**
     * A full-screen creative: [show] puts it in a dialog over the activity; its close button
     * ends the show.
     */
    private open class FullscreenAdapter(
        private val adm: String,
        private val creativeType: String,
        private var listener: CloudXInterstitialAdapterListener?,
    ) : CloudXInterstitialAdapter, CloudXRewardedAdapter {
        private var loaded = false
        private var dialog: Dialog? = null

        override fun isAdReady() = loaded

        override fun load(params: CloudXAdapterLoadParams) {
            val error = refusal(adm, creativeType, HTML)
            loaded = error == null
            if (error != null) listener?.onAdError(error) else listener?.onAdLoaded()
        }

        override fun show(params: CloudXAdapterShowParams) {
            if (!loaded) return listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("[CloudX] Not loaded")) ?: Unit
            loaded = false
            val body = webView(params.activity, adm).apply { setOnClickListener { listener?.onAdClicked() } }
            dialog = FullscreenDialog.show(params.activity, body) { close() }
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        private fun close() {
            dialog = null
            onClosed()
            listener?.onAdHidden()
        }

        protected open fun onClosed() {}

        override fun destroy() {
            dialog?.dismiss()
            dialog = null
            loaded = false
            listener = null
        }
    }

    object InterstitialRenderer {
        fun create(context: Context, adm: String, listener: CloudXInterstitialAdapterListener, creativeType: String): CloudXInterstitialAdapter =
            FullscreenAdapter(adm, creativeType, listener)
    }

    /** A rewarded creative grants its reward when it is closed after being shown. */
    object RewardedRenderer {
        fun create(context: Context, adm: String, reward: CloudXReward, listener: CloudXRewardedAdapterListener, creativeType: String): CloudXRewardedAdapter =
            object : FullscreenAdapter(adm, creativeType, listener) {
                override fun onClosed() = listener.onUserRewarded(reward)
            }
    }

    /**
     * A native bid's markup: {"title", "body", "advertiser", "cta", "rating", "icon": "#RRGGBB"},
     * each optional; the icon is a plain square of its colour.
     */
    object NativeRenderer {
        fun create(context: Context, adm: String, listener: CloudXNativeAdapterListener, creativeType: String): CloudXNativeAdAdapter =
            NativeAdapter(adm, creativeType, listener)
    }

    private class NativeAdapter(
        private val adm: String,
        private val creativeType: String,
        private var listener: CloudXNativeAdapterListener?,
    ) : CloudXNativeAdAdapter {
        override fun load(params: CloudXAdapterLoadParams) {
            refusal(adm, creativeType, NATIVE)?.let { return listener?.onAdError(it) ?: Unit }
            val json = try {
                JSONObject(adm)
            } catch (e: JSONException) {
                return listener?.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("[CloudX] Bad native markup", e)) ?: Unit
            }
            listener?.onAdLoaded(NativeAssets(json))
        }

        override fun destroy() {
            listener = null
        }

        private inner class NativeAssets(json: JSONObject) : CloudXNativeAd {
            override val title = json.optString("title").ifEmpty { null }
            override val body = json.optString("body").ifEmpty { null }
            override val advertiser = json.optString("advertiser").ifEmpty { null }
            override val callToAction = json.optString("cta").ifEmpty { null }
            override val icon = json.optString("icon").ifEmpty { null }?.let { CloudXNativeAd.Image(ColorDrawable(Color.parseColor(it)), null) }
            override val mediaView: View? = null
            override val optionsView: View? = null
            override val starRating = json.optDouble("rating").takeIf { !it.isNaN() }

            override fun isExpired() = false

            /** The ad counts as seen once its views are registered; a tap on any of them is a click. */
            override fun prepareForInteraction(clickableViews: List<View>, adView: CloudXNativeAdView): Boolean {
                clickableViews.forEach { view -> view.setOnClickListener { listener?.onAdClicked() } }
                listener?.onAdImpression()
                return true
            }
        }
    }
}
