package syvitor.ad

import syvitor.ad.AdControllerBase.RewardedConfig
import syvitor.common.AdSource

/**
 * 激励广告状态监听器
 */
interface RewardedStateListener {
    /**
     * 激励广告加载成功回调
     */
    fun onAdLoadSuccess(adControllerConfig: RewardedConfig, adData: AdData)

    /**
     * 激励广告加载失败回调
     */
    fun onAdLoadFailed(adControllerConfig: RewardedConfig, errorCode: String)

    /**
     * 激励广告播放展示回调
     */
    fun onAdDisplay(
        adControllerConfig: RewardedConfig, adData: AdData
    )

    /**
     * 激励广告播放展示失败回调
     */
    fun onAdDisplayFailed(adControllerConfig: RewardedConfig, errorCode: String)

    /**
     * 激励广告关闭广告回调
     */
    fun onAdClose(adControllerConfig: RewardedConfig, adData: AdData)

    /**
     * 激励广告播放正常结束回调
     */
    fun onAdCompleted(adControllerConfig: RewardedConfig, adData: AdData)

    /**
     * 激励广告无广告可播放时回调
     */
    fun onAdPlayNoAd()

    /**
     * 激励广告播放奖励回调
     */
    fun onAdUserRewarded(adSource: AdSource)
}
