package io.cloudx.adapter

import android.app.Activity
import android.widget.Button
import android.widget.FrameLayout
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.CloudXTestSupport
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** Loads and shows one full-screen ad through CloudX, as the game does, and records what its listeners hear. */
class FullscreenRecorder : CloudXRewardedListener, CloudXAdRevenueListener {
    val events = mutableListOf<String>()

    override fun onAdLoaded(cloudXAd: CloudXAd) { events += "loaded ${cloudXAd.networkName}" }
    override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) { events += "failed ${cloudXError.message}" }
    override fun onAdDisplayed(cloudXAd: CloudXAd) { events += "displayed" }
    override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) { events += "display failed ${cloudXError.code}" }
    override fun onAdHidden(cloudXAd: CloudXAd) { events += "hidden" }
    override fun onAdClicked(cloudXAd: CloudXAd) { events += "clicked" }
    override fun onUserRewarded(cloudXAd: CloudXAd, reward: CloudXReward) { events += "rewarded ${reward.amount} ${reward.label}" }
    override fun onAdRevenuePaid(cloudXAd: CloudXAd) { events += "revenue ${cloudXAd.revenue}" }

    /** Loads [adUnitId]; when it loaded, shows it on [activity] and closes it with the ad's close button. */
    fun loadAndShow(adUnitId: String, rewarded: Boolean, activity: Activity): List<String> {
        val app = RuntimeEnvironment.getApplication()
        val ad = if (rewarded) CloudX.createRewarded(app, adUnitId).apply { setListener(this@FullscreenRecorder) }
        else CloudX.createInterstitial(app, adUnitId).apply { setListener(this@FullscreenRecorder) }
        ad.setRevenueListener(this)
        ad.load()
        CloudXTestSupport.await { events.isNotEmpty() }
        if (ad.isAdReady) {
            ad.show(activity)
            val root = ShadowDialog.getLatestDialog().findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout
            (root.getChildAt(1) as Button).performClick()
        }
        return events
    }
}
