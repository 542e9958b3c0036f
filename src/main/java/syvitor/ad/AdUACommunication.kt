/*
 * Bridges ad events to Unity by logging each value and sending it as a string to the GameObject
 * named UACommunication. Interstitial and rewarded states both go to OnAdStateChange with no
 * indication of the ad kind, while revenue goes to OnAdRevenue.
 */
package syvitor.ad

import syvitor.base.utils.LogUtils

import com.unity3d.player.UnityPlayer

object AdUACommunication {
    private val tag = "=== AdUACommunication ==="

    fun interstitialAdCallBackState(adState: Int) {
        LogUtils.d("$tag interstitialAdCallBackState ===> adState:$adState")
        UnityPlayer.UnitySendMessage("UACommunication", "OnAdStateChange", adState.toString() )
    }

    fun rewardVideoAdCallBackState(adState: Int) {
        LogUtils.d("$tag rewardVideoAdCallBackState ===> adState:$adState")
        UnityPlayer.UnitySendMessage("UACommunication", "OnAdStateChange", adState.toString() )
    }

    fun adRevenueCallBack(revenue: Double) {
        LogUtils.d("$tag adRevenueCallBack ===> revenue:$revenue")
        UnityPlayer.UnitySendMessage("UACommunication", "OnAdRevenue", revenue.toString() )
    }
}
