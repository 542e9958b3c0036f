/*
 * Shared base for ad controllers that retries failed loads and reports ad lifecycle events to
 * Unity. Subclasses override the two load methods. A load-failure callback posts a delayed retry
 * on a main-thread Handler that calls the overridden load again, and a success callback for the
 * same config id cancels that pending retry. Display, close, completion, no-ad and reward events
 * become AdState integer codes passed to AdUACommunication, as is revenue.
 */
package syvitor.ad

import android.os.Handler
import android.os.Looper

import syvitor.common.AdSource
import syvitor.common.AdState

open class AdControllerBase {
    /**
     * Delay in milliseconds before a failed load is retried.
     */
    private val retryDelayMillis: Long = 1000 * 4
    /**
     * Each map keeps only the most recently posted retry runnable for a config id, which the
     * matching success callback looks up to cancel.
     */
    private val rewardedRetryRunnables = mutableMapOf<String, Runnable>()
    private val interstitialRetryRunnables = mutableMapOf<String, Runnable>()
    /**
     * Bound to the main looper, so every retry, and therefore every load call it makes, runs on
     * the main thread.
     */
    private val myHandler = Handler(Looper.getMainLooper())


    data class InterstitialConfig(
        val id: String,
        val level: Int,
        val source: AdSource
    )

    data class RewardedConfig(
        val id: String,
        val level: Int,
        val source: AdSource
    )

    /**
     * Does nothing by default; a retry calls whichever override the subclass supplies.
     */
    open fun loadRewardVideoAd(config: RewardedConfig) {
    }

    open fun loadInterstitialAd(config: InterstitialConfig) {
    }

    open fun clearPendingAdTasks() {
        // A null token removes every callback and message on this handler, including pending
        // retries of both ad kinds, before both maps are emptied.
        myHandler.removeCallbacksAndMessages(null)
        rewardedRetryRunnables.clear()
        interstitialRetryRunnables.clear()
    }

    // Retries the rewarded load after retryDelayMillis
    fun onRewardVideoAdLoadFailed(config: RewardedConfig) {
        val rewardedRetryRunnable = Runnable {
            loadRewardVideoAd(config)
        }
        rewardedRetryRunnables[config.id] = rewardedRetryRunnable
        myHandler.postDelayed(rewardedRetryRunnable, retryDelayMillis)
    }

    fun onRewardVideoAdLoadSucceed(config: RewardedConfig) {
        rewardedRetryRunnables.remove(config.id)?.let {
            myHandler.removeCallbacks(it)
        }
    }

    fun onUserReward() {
        AdUACommunication.rewardVideoAdCallBackState(AdState.REWARDED.state)
    }


    fun onRewardVideoAdClose(config: RewardedConfig) {
        AdUACommunication.rewardVideoAdCallBackState(AdState.CLOSE.state)
    }

    fun onRewardVideoAdDisplay() {
        AdUACommunication.rewardVideoAdCallBackState(AdState.DISPLAY.state)
    }

    fun onRewardVideoAdDisplayFailed(config: RewardedConfig) {
        AdUACommunication.rewardVideoAdCallBackState(AdState.DISPLAY_FAILED.state)
    }

    fun onRewardVideoAdClick() {

    }

    fun onRewardVideoAdStart() {

    }


    fun onRewardVideoAdCompleted() {
        AdUACommunication.rewardVideoAdCallBackState(AdState.COMPLETED.state)
    }

    fun onRewardVideoAdPlayNoAd() {
        AdUACommunication.rewardVideoAdCallBackState(AdState.PLAY_NO_AD.state)
    }

    fun onInterstitialAdLoadSucceed(config: InterstitialConfig) {
        interstitialRetryRunnables.remove(config.id)?.let {
            myHandler.removeCallbacks(it)
        }
    }

    // Retries the interstitial load after retryDelayMillis
    fun onInterstitialAdLoadFailed(config: InterstitialConfig) {
        val interstitialRetryRunnable = Runnable {
            loadInterstitialAd(config)
        }
        interstitialRetryRunnables[config.id] = interstitialRetryRunnable
        myHandler.postDelayed(interstitialRetryRunnable, retryDelayMillis)
    }

    fun onInterstitialAdDisplay() {
        AdUACommunication.interstitialAdCallBackState(AdState.DISPLAY.state)
    }

    fun onInterstitialAdDisplayFailed(config: InterstitialConfig) {
        AdUACommunication.interstitialAdCallBackState(AdState.DISPLAY_FAILED.state)
    }

    fun onInterstitialAdClose(config: InterstitialConfig) {
        AdUACommunication.interstitialAdCallBackState(AdState.CLOSE.state)

    }

    fun onInterstitialAdCompleted() {
        AdUACommunication.interstitialAdCallBackState(AdState.COMPLETED.state)
    }

    fun onInterstitialAdPlayNoAd() {
        AdUACommunication.interstitialAdCallBackState(AdState.PLAY_NO_AD.state)
    }

    fun onAdRevenueCallBack(revenue: Double) {
        AdUACommunication.adRevenueCallBack(revenue)
    }

}
