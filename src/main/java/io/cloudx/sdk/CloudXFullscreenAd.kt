/*
 * Defines the public full-screen API, where rewarded extends interstitial on both sides.
 * CloudXRewardedListener adds onUserRewarded, and CloudXRewardedAd takes that richer listener.
 * Both ad types share load, show, readiness, revenue and destroy through CloudXFullscreenAd.
 */
package io.cloudx.sdk

import android.app.Activity

interface CloudXInterstitialListener {
    fun onAdLoaded(cloudXAd: CloudXAd)
    /**
     * Load failure gets only the ad unit id, because no ad exists yet to describe.
     */
    fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError)
    fun onAdDisplayed(cloudXAd: CloudXAd)
    fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError)
    fun onAdHidden(cloudXAd: CloudXAd)
    fun onAdClicked(cloudXAd: CloudXAd)
}

interface CloudXRewardedListener : CloudXInterstitialListener {
    fun onUserRewarded(cloudXAd: CloudXAd, reward: CloudXReward)
}

/**
 * A full-screen ad unit: [load] runs an auction and loads the winner, [show] displays it once;
 * each show needs a new load.
 */
interface CloudXFullscreenAd : CloudXDestroyable {
    val adUnitId: String
    val isAdReady: Boolean
    /**
     * Passing null removes the revenue listener.
     */
    fun setRevenueListener(listener: CloudXAdRevenueListener?)
    fun load()
    fun show(activity: Activity)
}

interface CloudXInterstitialAd : CloudXFullscreenAd {
    /**
     * Passing null removes the listener.
     */
    fun setListener(listener: CloudXInterstitialListener?)
}

interface CloudXRewardedAd : CloudXFullscreenAd {
    fun setListener(listener: CloudXRewardedListener?)
}
