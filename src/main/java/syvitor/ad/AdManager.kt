/*
 * Facade the rest of the app calls to set up ads, check readiness, show interstitial or rewarded
 * ads by position, and tear down; each method passes its arguments unchanged to AdController and
 * returns its result.
 */
package syvitor.ad

import android.content.Context

object AdManager {
    /**
     * 初始化广告
     * @param context Context
     */
    fun initAd(context: Context) {
        AdController.initAd(context)
    }

    /**
     * 广告是否准备展示
     */
    fun isReady(adType: String): Boolean {
        return AdController.isReady(adType)
    }

    /**
     * 展示插屏广告
     */
    fun showInterstitialAd(adPosition: String) {
        AdController.showInterstitialAd(adPosition)
    }

    /**
     * 展示激励广告
     */
    fun showRewardVideoAd(adPosition: String) {
        AdController.showRewardVideoAd(adPosition)
    }



    /**
     * Destroys the ad controller.
     */
    fun destroy() {
        AdController.onDestroy()
    }
}
