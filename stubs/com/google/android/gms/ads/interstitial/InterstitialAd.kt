// STAND-IN for AdMob's interstitial ad (see MobileAds.kt).
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.ResponseInfo

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

class InterstitialAd private constructor(adUnitId: String, responseInfo: ResponseInfo) : FullScreenAd(adUnitId, responseInfo) {
    fun show(activity: Activity) = present(activity) {}

    companion object {
        /**
         * Context and request are ignored here; AdMob sends the request to its servers.
         */
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) =
            load(adUnitId, { InterstitialAd(adUnitId, it) }, callback::onAdLoaded, callback::onAdFailedToLoad)
    }
}
