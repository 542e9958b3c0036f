// STAND-IN for the Unity Ads SDK (an ad network's client; its servers are not reachable here):
// the members the adapter calls. Initialization answers later on the main thread and needs a
// numeric game id. Ads fill from what they are given: bid markup reads as
// "<placement>:<creative>" and fills only the placement it names; a load without markup fills any
// placement; an empty placement, or markup for another placement, is no fill. A shown full-screen
// ad is a dialog whose close button ends it (watched to the end, so a rewarded one completes); a
// banner is a view that reports its impression once it is on screen.
package com.unity3d.ads

import android.app.Activity
import standin.FullscreenDialog
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.TextView

class UnityAdsError(val type: Type, val message: String) {
    enum class Type { NOT_INITIALIZED, INVALID_ARGUMENT, NO_FILL, SHOW_ERROR, INTERNAL_ERROR }

    override fun toString() = "$type: $message"
}

class MediationInfo(val name: String, val version: String, val adapterVersion: String)

enum class AdFormat { BANNER, INTERSTITIAL, REWARDED }

class InitializationConfiguration private constructor(val gameId: String, val testMode: Boolean, val mediationInfo: MediationInfo?) {
    class Builder(private val gameId: String) {
        private var testMode = false
        private var mediationInfo: MediationInfo? = null

        fun withTestMode(testMode: Boolean) = apply { this.testMode = testMode }
        fun withMediationInfo(mediationInfo: MediationInfo) = apply { this.mediationInfo = mediationInfo }
        fun build() = InitializationConfiguration(gameId, testMode, mediationInfo)
    }
}

class TokenConfiguration private constructor(val adFormat: AdFormat, val mediationInfo: MediationInfo?) {
    class Builder(private val adFormat: AdFormat) {
        private var mediationInfo: MediationInfo? = null

        fun withMediationInfo(mediationInfo: MediationInfo) = apply { this.mediationInfo = mediationInfo }
        fun build() = TokenConfiguration(adFormat, mediationInfo)
    }
}

fun interface InitializationListener {
    fun onInitializationComplete(error: UnityAdsError?)
}

fun interface TokenListener {
    fun onTokenReady(token: String?)
}

fun interface LoadListener<T> {
    fun onAdLoaded(ad: T?, error: UnityAdsError?)
}

object UnityAds {
    const val version = "4.17.0"
    private val main = Handler(Looper.getMainLooper())
    private var gameId: String? = null
    internal var consent: Boolean? = null
        private set
    internal var optOut: Boolean? = null
        private set

    @JvmStatic
    fun isInitialized() = gameId != null

    @JvmStatic
    fun initialize(configuration: InitializationConfiguration, listener: InitializationListener) {
        Log.i("UnityAds", "initialize game=${configuration.gameId} test=${configuration.testMode}")
        main.post {
            if (configuration.gameId.isEmpty() || !configuration.gameId.all { it.isDigit() }) {
                listener.onInitializationComplete(UnityAdsError(UnityAdsError.Type.INVALID_ARGUMENT, "Invalid game id ${configuration.gameId}"))
            } else {
                gameId = configuration.gameId
                listener.onInitializationComplete(null)
            }
        }
    }

    /** The bid token for [configuration]'s format: this game and format, or null before initialization. */
    @JvmStatic
    fun getToken(configuration: TokenConfiguration, listener: TokenListener) {
        val game = gameId
        main.post { listener.onTokenReady(game?.let { Base64.encodeToString("$it:${configuration.adFormat}".toByteArray(), Base64.NO_WRAP) }) }
    }

    @JvmStatic fun setUserConsent(consent: Boolean) { this.consent = consent }
    @JvmStatic fun setUserOptOut(optOut: Boolean) { this.optOut = optOut }

    /** The creative for [placementId] in [adm], or the error why there is none. */
    internal fun fill(placementId: String, adm: String?): Pair<String?, UnityAdsError?> = when {
        !isInitialized() -> null to UnityAdsError(UnityAdsError.Type.NOT_INITIALIZED, "Unity Ads is not initialized")
        placementId.isEmpty() -> null to UnityAdsError(UnityAdsError.Type.INVALID_ARGUMENT, "No placement")
        adm.isNullOrEmpty() -> "Unity Ads $placementId" to null
        adm.substringBefore(':', "") == placementId -> adm.substringAfter(':') to null
        else -> null to UnityAdsError(UnityAdsError.Type.NO_FILL, "No fill for $placementId")
    }
}

/** What a full-screen load needs: the placement, and the bid markup if any. */
class FullscreenConfiguration private constructor(val placementId: String, val adMarkup: String?, val mediationInfo: MediationInfo?) {
    class Builder(private val placementId: String) {
        private var adMarkup: String? = null
        private var mediationInfo: MediationInfo? = null

        fun withAdMarkup(adMarkup: String) = apply { this.adMarkup = adMarkup }
        fun withMediationInfo(mediationInfo: MediationInfo) = apply { this.mediationInfo = mediationInfo }
        fun build() = FullscreenConfiguration(placementId, adMarkup, mediationInfo)
    }
}

interface FullscreenShowListener {
    fun onImpression(ad: FullscreenAd)
    fun onClicked(ad: FullscreenAd)
    fun onCompleted(ad: FullscreenAd)
    fun onClosed(ad: FullscreenAd)
    fun onFailedToShow(ad: FullscreenAd, error: UnityAdsError)
}

/** An interstitial or rewarded ad; it shows once. */
class FullscreenAd private constructor(val placementId: String, private val creative: String) {
    private var shown = false

    fun show(activity: Activity, listener: FullscreenShowListener) {
        if (shown) return listener.onFailedToShow(this, UnityAdsError(UnityAdsError.Type.SHOW_ERROR, "Already shown"))
        shown = true
        val body = TextView(activity).apply {
            text = creative
            setOnClickListener { listener.onClicked(this@FullscreenAd) }
        }
        FullscreenDialog.show(activity, body) {
            listener.onCompleted(this)
            listener.onClosed(this)
        }
        listener.onImpression(this)
    }

    companion object {
        @JvmStatic
        fun load(configuration: FullscreenConfiguration, listener: LoadListener<FullscreenAd>) {
            val (creative, error) = UnityAds.fill(configuration.placementId, configuration.adMarkup)
            Handler(Looper.getMainLooper()).post {
                listener.onAdLoaded(creative?.let { FullscreenAd(configuration.placementId, it) }, error)
            }
        }
    }
}

class BannerSize(val width: Int, val height: Int)

interface BannerShowListener {
    fun onImpression(unityAd: BannerAd)
    fun onClicked(unityAd: BannerAd)
    fun onFailedToShow(unityAd: BannerAd, error: UnityAdsError)
}

class BannerConfiguration private constructor(
    val placementId: String,
    val size: BannerSize,
    val showListener: BannerShowListener,
    val adMarkup: String?,
    val mediationInfo: MediationInfo?
) {
    class Builder(private val placementId: String, private val size: BannerSize, private val showListener: BannerShowListener) {
        private var adMarkup: String? = null
        private var mediationInfo: MediationInfo? = null

        fun withAdMarkup(adMarkup: String) = apply { this.adMarkup = adMarkup }
        fun withMediationInfo(mediationInfo: MediationInfo) = apply { this.mediationInfo = mediationInfo }
        fun build() = BannerConfiguration(placementId, size, showListener, adMarkup, mediationInfo)
    }
}

/** The app, which the SDK takes from the process as it is given no context. */
private fun application() =
    Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as android.content.Context

class BannerAd private constructor(configuration: BannerConfiguration, view: TextView) {
    val view: View = view
    private var onExpired: Runnable? = null

    init {
        view.setOnClickListener { configuration.showListener.onClicked(this) }
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                configuration.showListener.onImpression(this@BannerAd)
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    fun setOnAdExpired(onExpired: Runnable) {
        this.onExpired = onExpired
    }

    companion object {
        @JvmStatic
        fun load(configuration: BannerConfiguration, listener: LoadListener<BannerAd>) {
            val (creative, error) = UnityAds.fill(configuration.placementId, configuration.adMarkup)
            Handler(Looper.getMainLooper()).post {
                val ad = creative?.let {
                    BannerAd(configuration, TextView(application()).apply {
                        text = "${configuration.size.width}x${configuration.size.height}: $it"
                    })
                }
                listener.onAdLoaded(ad, error)
            }
        }
    }
}
