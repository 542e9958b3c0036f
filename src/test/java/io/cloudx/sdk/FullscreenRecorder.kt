/*
 * Listener and driver for one CloudX interstitial or rewarded ad. Every callback appends a short
 * text to events, and loadAndShow returns that list for a test to compare as a whole. The same
 * instance is both the ad listener and the revenue listener, so the entries follow the order in
 * which the SDK fires callbacks.
 */
package io.cloudx.sdk

import android.app.Activity
import android.widget.Button
import android.widget.FrameLayout
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** Loads and shows one full-screen ad through CloudX, as the game does, and records what its listeners hear. */
class FullscreenRecorder : CloudXRewardedListener, CloudXAdRevenueListener {
    val events = mutableListOf<String>()

    override fun onAdLoaded(cloudXAd: CloudXAd) { events += "loaded ${cloudXAd.networkName}" }
    override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) { events += "failed ${cloudXError.code}" }
    override fun onAdDisplayed(cloudXAd: CloudXAd) { events += "displayed" }
    override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) { events += "display failed ${cloudXError.code}" }
    override fun onAdHidden(cloudXAd: CloudXAd) { events += "hidden" }
    override fun onAdClicked(cloudXAd: CloudXAd) { events += "clicked" }
    override fun onUserRewarded(cloudXAd: CloudXAd, reward: CloudXReward) { events += "rewarded ${reward.amount} ${reward.label}" }
    override fun onAdRevenuePaid(cloudXAd: CloudXAd) { events += "revenue ${cloudXAd.revenue}" }

    /**
     * Loads [adUnitId]; when it is ready, shows it on [activity] and closes it with the ad's close
     * button, after which it must no longer be ready.
     */
    fun loadAndShow(adUnitId: String, rewarded: Boolean, activity: Activity): List<String> {
        val app = RuntimeEnvironment.getApplication()
        val ad = if (rewarded) CloudX.createRewarded(app, adUnitId).apply { setListener(this@FullscreenRecorder) }
        else CloudX.createInterstitial(app, adUnitId).apply { setListener(this@FullscreenRecorder) }
        ad.setRevenueListener(this)
        ad.load()
        // Waits for the first callback, which is either a load or a load failure.
        CloudXTestSupport.await { events.isNotEmpty() }
        if (ad.isAdReady) {
            ad.show(activity)
            // The close button is found as the second child of the first view in the newest
            // dialog's content, so any change to the ad's layout breaks this lookup.
            val root = ShadowDialog.getLatestDialog().findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout
            (root.getChildAt(1) as Button).performClick()
            if (ad.isAdReady) events += "still ready"
        } else if (events.first().startsWith("loaded")) {
            events += "not ready"
        }
        return events
    }
}
