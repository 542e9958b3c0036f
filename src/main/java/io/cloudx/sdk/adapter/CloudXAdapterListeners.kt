/*
 * Defines the callback contracts that adapters report to, one for each ad kind. For full-screen
 * ads, the rewarded listener extends the interstitial one. The shared adapters here hold the base
 * type and cast it to the rewarded listener to deliver rewards.
 */
package io.cloudx.sdk.adapter

import android.view.View
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXReward

/**
 * What a full-screen adapter reports: one load result, then the show's events.
 */
interface CloudXInterstitialAdapterListener {
    fun onAdLoaded()
    /**
     * Carries both load and show failures; the adapters here use it for each.
     */
    fun onAdError(cloudXError: CloudXError)
    fun onAdDisplayed()
    fun onAdImpression()
    fun onAdClicked()
    fun onAdHidden()
}

interface CloudXRewardedAdapterListener : CloudXInterstitialAdapterListener {
    /**
     * The adapters here call this only when a reward is configured.
     */
    fun onUserRewarded(reward: CloudXReward)
}

/**
 * What a banner adapter reports; [onAdLoaded] hands over the view to put in the slot.
 */
interface CloudXAdViewAdapterListener {
    fun onAdLoaded(view: View)
    fun onAdError(cloudXError: CloudXError)
    fun onAdDisplayed()
    fun onAdImpression()
    fun onAdClicked()
}

/**
 * What a native adapter reports: the loaded ad's assets, then its events.
 */
interface CloudXNativeAdapterListener {
    /**
     * Hands over the loaded ad's assets for the host's view.
     */
    fun onAdLoaded(nativeAd: CloudXNativeAd)
    fun onAdError(cloudXError: CloudXError)
    fun onAdImpression()
    fun onAdClicked()
    fun onAdClosed()
    fun onAdExpired()
}
