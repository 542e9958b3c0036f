// STAND-IN for the Magnite SDK's ads (see MagniteSDK.kt).
package com.magnite.sdk.adsbase

import android.app.Activity
import standin.FullscreenDialog
import android.content.Context
import android.widget.TextView
import com.magnite.sdk.adsbase.adlisteners.AdDisplayListener
import com.magnite.sdk.adsbase.adlisteners.AdEventListener
import com.magnite.sdk.adsbase.model.AdPreferences

open class Ad internal constructor(context: Context) {
    protected var shownOn: Context = context

    enum class AdType { INTERSTITIAL, REWARDED_VIDEO }
    enum class State { UN_INITIALIZED, PROCESSING, READY, DISPLAYED }

    var state = State.UN_INITIALIZED
        protected set
    var type: AdType? = null
        protected set
    var errorMessage: String? = null
        protected set
    var notDisplayedReason: String? = null
        protected set
    var isTiedToAdm = false
        protected set
    val isReady: Boolean get() = state == State.READY
}

open class MagniteInterstitialAd(context: Context) : Ad(context) {
    enum class AdMode { AUTOMATIC, FULLPAGE, REWARDED_VIDEO }

    protected var creative: String? = null

    fun setContext(context: Context) {
        shownOn = context
    }

    fun loadAd(mode: AdMode, preferences: AdPreferences, listener: AdEventListener) = load(mode, preferences, listener, null)

    fun loadAd(mode: AdMode, preferences: AdPreferences, listener: AdEventListener, adm: String) = load(mode, preferences, listener, adm)

    private fun load(mode: AdMode, preferences: AdPreferences, listener: AdEventListener, adm: String?) {
        type = preferences.type ?: if (mode == AdMode.REWARDED_VIDEO) AdType.REWARDED_VIDEO else AdType.INTERSTITIAL
        isTiedToAdm = adm != null
        creative = MagniteSDK.creative(preferences.placementId, adm)
        if (creative == null) {
            state = State.UN_INITIALIZED
            errorMessage = "No fill for placement ${preferences.placementId}"
            listener.onFailedToReceiveAd(this)
        } else {
            state = State.READY
            errorMessage = null
            listener.onReceiveAd(this)
        }
    }

    /** Shows the ad in a dialog over the activity it was given; false when it is not ready. */
    fun showAd(listener: AdDisplayListener): Boolean {
        val activity = shownOn as? Activity
        if (!isReady || activity == null) {
            notDisplayedReason = if (activity == null) "NO_ACTIVITY" else "AD_NOT_READY"
            listener.adNotDisplayed(this)
            return false
        }
        state = State.DISPLAYED
        val body = TextView(activity).apply {
            text = creative
            setOnClickListener { listener.adClicked(this@MagniteInterstitialAd) }
        }
        FullscreenDialog.show(activity, body) {
            onClosed()
            listener.adHidden(this)
        }
        listener.adDisplayed(this)
        return true
    }

    protected open fun onClosed() {}
}

/** A rewarded ad: the user is rewarded when they close it after it was shown. */
class MagniteRewardedAd(context: Context) : MagniteInterstitialAd(context) {
    fun interface OnUserRewardedListener {
        fun onUserRewarded()
    }

    private var rewardedListener: OnUserRewardedListener? = null

    fun setOnUserRewardedListener(listener: OnUserRewardedListener) {
        rewardedListener = listener
    }

    override fun onClosed() {
        rewardedListener?.onUserRewarded()
    }
}
