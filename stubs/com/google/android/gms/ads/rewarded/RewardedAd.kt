// STAND-IN for AdMob's rewarded ad (see MobileAds.kt): the reward is earned when the shown ad is
// closed.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.ResponseInfo

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

class RewardedAd private constructor(adUnitId: String, responseInfo: ResponseInfo) : FullScreenAd(adUnitId, responseInfo) {
    /**
     * The reward item is the string "reward"; AdMob passes a RewardItem with an amount and a type.
     */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) = present(activity) { listener.onUserEarnedReward("reward") }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) =
            load(adUnitId, { RewardedAd(adUnitId, it) }, callback::onAdLoaded, callback::onAdFailedToLoad)
    }
}
