// STAND-IN for the InMobi SDK's full-screen ad (see com.inmobi.sdk.InMobiSdk).
package com.inmobi.ads

import android.app.Activity
import standin.FullscreenDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.TextView

class InMobiAdRequestStatus(val statusCode: StatusCode, val message: String) {
    enum class StatusCode { NO_FILL, REQUEST_INVALID, INTERNAL_ERROR }
}

abstract class InterstitialAdEventListener {
    open fun onAdLoadSucceeded(ad: InMobiInterstitial) {}
    open fun onAdLoadFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {}
    open fun onAdDisplayed(ad: InMobiInterstitial) {}
    open fun onAdImpression(ad: InMobiInterstitial) {}
    open fun onAdClicked(ad: InMobiInterstitial) {}
    open fun onRewardsUnlocked(ad: InMobiInterstitial, rewards: Map<Any, Any>) {}
    open fun onAdDismissed(ad: InMobiInterstitial) {}
}

/** An interstitial or rewarded ad of one placement; it loads once and shows once. */
class InMobiInterstitial(private val context: Context, val placementId: Long, private val listener: InterstitialAdEventListener) {
    private var creative: String? = null
    private val main = Handler(Looper.getMainLooper())

    fun isReady() = creative != null

    fun load() = load(null)

    fun load(adMarkup: ByteArray) = load(String(adMarkup))

    private fun load(adm: String?) {
        val found = when {
            adm.isNullOrEmpty() -> "InMobi ad for $placementId"
            adm.substringBefore(':', "") == placementId.toString() -> adm.substringAfter(':')
            else -> null
        }
        main.post {
            creative = found
            if (found != null) listener.onAdLoadSucceeded(this)
            else listener.onAdLoadFailed(this, InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL, "No fill for $placementId"))
        }
    }

    /** Shows the ad over [activity]; the rewards (a rewarded placement's) unlock when it is closed. */
    fun show(activity: Activity, rewards: Map<Any, Any>) {
        // Showing an unready or already shown ad returns with no callback, while the library
        // reports onAdDisplayFailed.
        val text = creative ?: return
        creative = null
        val body = TextView(activity).apply {
            this.text = text
            setOnClickListener { listener.onAdClicked(this@InMobiInterstitial) }
        }
        FullscreenDialog.show(activity, body) {
            // The rewards here are whatever show was given, while the library's come from the
            // served ad.
            if (rewards.isNotEmpty()) listener.onRewardsUnlocked(this, rewards)
            listener.onAdDismissed(this)
        }
        listener.onAdDisplayed(this)
        listener.onAdImpression(this)
    }
}
