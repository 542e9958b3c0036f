package syvitor.ad

import syvitor.ad.AdControllerBase.InterstitialConfig

/**
 * 插屏广告状态监听器
 */
interface InterstitialStateListener {
    /**
     * 插屏加载成功回调
     */
    fun onAdLoadSuccess(adControllerConfig: InterstitialConfig, adData: AdData)

    /**
     * 插屏加载失败回调
     */
    fun onAdLoadFailed(adControllerConfig: InterstitialConfig, msg: String)

    /**
     * 插屏播放展示回调
     */
    fun onAdDisplay(
        adControllerConfig: InterstitialConfig, adData: AdData
    )

    /**
     * 插屏播放展示失败回调
     */
    fun onAdDisplayFailed(adControllerConfig: InterstitialConfig, msg: String)

    /**
     * 插屏关闭广告回调
     */
    fun onAdClose(adControllerConfig: InterstitialConfig, adData: AdData)

    /**
     * 插屏广告播放正常结束回调
     */
    fun onAdCompleted(adControllerConfig: InterstitialConfig, adData: AdData)

    /**
     * 插屏无广告可播放时回调
     */
    fun onAdPlayNoAd()
}
