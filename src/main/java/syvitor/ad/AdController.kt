/*
 * Sends interstitial and rewarded-video ad requests to one of two networks, CloudX or AdMob,
 * chosen by each config's source, and shows whichever loaded ad reports the highest revenue.
 * Control starts in initAd, which registers the shared listeners and loads every config once each
 * network has initialized. Load results come back through the two listener objects, which fill the
 * per-type readiness maps and the AdMob flags; isReady and the show methods only read that state.
 * Any display or display failure empties that type's map and reloads every config, so readiness is
 * rebuilt from fresh loads.
 */
package syvitor.ad

import android.content.Context

import syvitor.base.utils.LogUtils
import syvitor.common.AdSource
import syvitor.common.AdType

/**
 * A single shared instance that also serves as the revenue listener for both network controllers,
 * so all paid-revenue events come through onAdRevenuePaid.
 */
object AdController : AdControllerBase(), AdRevenueListener {

    private const val TAG = "=== Ad ===(AdController)"

    /**
     * Admob 插屏广告是否准备
     */
    private var adMobInterstitialReady = false

    /**
     * Admob 激励视频广告是否准备
     */
    private var adMobRewardedVideoReady = false

    /**
     * 插屏广告是否准备（K：广告配置的加载id）
     */
    private val interstitialAdReady = mutableMapOf<String, AdInfo>()

    /**
     * 激励视频是否准备（K：广告配置的加载id）
     */
    private val rewardedVideoAdReady = mutableMapOf<String, AdInfo>()

    /**
     * Listeners are set before each initialization so that callbacks from the first loads reach
     * this object. Loads start only inside each init completion block, and each network runs its
     * own configs independently of the other.
     */
    fun initAd(context: Context) {
        CloudXController.apply {
            setInterstitialAdListener(this@AdController.interstitialAdListener)
            setRewardedAdListener(this@AdController.rewardedAdListener)
            setRevenueListener(this@AdController)
            initCloudX(context, LogUtils.isDebug) {
                getInterstitialConfigs().forEach {
                    this@AdController.loadInterstitialAd(it)
                }
                getRewardedConfigs().forEach {
                    this@AdController.loadRewardVideoAd(it)
                }
            }
        }
        AdMobController.apply {
            setInterstitialAdListener(this@AdController.interstitialAdListener)
            setRewardedAdListener(this@AdController.rewardedAdListener)
            setRevenueListener(this@AdController)
            initAdMob(context, LogUtils.isDebug) {
                interstitialConfigs.forEach {
                    this@AdController.loadInterstitialAd(it)
                }
                rewardedConfigs.forEach {
                    this@AdController.loadRewardVideoAd(it)
                }
            }
        }
    }

    /**
     * The base-class call runs before dispatch for every config, including reloads. A source other
     * than CloudX or AdMob is not loaded itself; it triggers a reload of all interstitial configs
     * from both networks.
     */
    override fun loadInterstitialAd(config: InterstitialConfig) {
        super.loadInterstitialAd(config)
        LogUtils.d("$TAG loadInterstitialAd ===> source:${config.source}")
        when (config.source) {
            AdSource.CLOUD_X -> {
                CloudXController.loadInterstitialAd(config)
            }

            AdSource.ADMOB -> {
                AdMobController.loadInterstitialAd(config)
            }

            else -> {
                restartLoadAd(AdType.INTERSTITIAL_AD)
            }
        }
    }

    /**
     * Same dispatch as loadInterstitialAd, but for rewarded configs; CloudX uses its
     * loadRewardedAd method here.
     */
    override fun loadRewardVideoAd(config: RewardedConfig) {
        super.loadRewardVideoAd(config)
        LogUtils.d("$TAG loadRewardVideoAd ===> source:${config.source}")
        when (config.source) {
            AdSource.CLOUD_X -> {
                CloudXController.loadRewardedAd(config)
            }

            AdSource.ADMOB -> {
                AdMobController.loadRewardVideoAd(config)
            }

            else -> {
                restartLoadAd(AdType.REWARD_VIDEO_AD)
            }
        }
    }
    /**
     * 重新加载广告
     *
     */
    private fun restartLoadAd(adType: AdType) {
        // Each config is passed back through loadInterstitialAd or loadRewardVideoAd rather than
        // straight to a network, so the base-class step and logging run for every reload.
        when (adType) {
            AdType.INTERSTITIAL_AD -> {
                AdMobController.interstitialConfigs.forEach {
                    loadInterstitialAd(it)
                }
                CloudXController.getInterstitialConfigs().forEach {
                    loadInterstitialAd(it)
                }
            }

            AdType.REWARD_VIDEO_AD -> {
                CloudXController.getRewardedConfigs().forEach {
                    loadRewardVideoAd(it)
                }
                AdMobController.rewardedConfigs.forEach {
                    loadRewardVideoAd(it)
                }
            }
        }
    }

    /**
     * The answer comes from the single highest-revenue entry. If that revenue is zero or less and
     * an AdMob ad has loaded, AdMob is asked instead. For example, with {a: CloudX 1.2, b: AdMob
     * 0.5}, CloudX is checked; with {a: CloudX 0.0} and the AdMob flag set, AdMob is checked. An
     * empty map or an unknown type gives false.
     */
    fun isReady(adType: String): Boolean {
        LogUtils.d("$TAG isReady ===> adType:${adType},interstitial:${interstitialAdReady},rewarded:${rewardedVideoAdReady}")
        return when (adType) {
            AdType.INTERSTITIAL_AD.type -> {
                // maxByOrNull returns null on an empty map. On equal revenues it keeps the first
                // entry, and mutableMapOf keeps insertion order, so the earliest-loaded config
                // wins a tie.
                val adInfo = interstitialAdReady.maxByOrNull { it.value.revenue }?.value
                adInfo?.let {
                    LogUtils.d("$TAG isReady ===> adType:${adType},revenue:${it.revenue},adMobInterstitialReady:${adMobInterstitialReady},source:${it.source}")
                    checkAdReady(
                        if (it.revenue <= 0 && adMobInterstitialReady) {
                            AdSource.ADMOB
                        } else {
                            it.source
                        }, adType
                    )
                } ?: false
            }

            AdType.REWARD_VIDEO_AD.type -> {
                val adInfo = rewardedVideoAdReady.maxByOrNull { it.value.revenue }?.value
                adInfo?.let {
                    LogUtils.d("$TAG isReady ===> adType:${adType},revenue:${it.revenue},adMobRewardedVideoReady:${adMobRewardedVideoReady},source:${it.source}")
                    checkAdReady(
                        if (it.revenue <= 0 && adMobRewardedVideoReady) {
                            AdSource.ADMOB
                        } else {
                            it.source
                        }, adType
                    )
                } ?: false
            }

            else -> false
        }
    }

    /**
     * Asks the chosen network controller whether it holds a ready ad of this type; any other
     * source counts as not ready.
     */
    private fun checkAdReady(
        source: AdSource,
        adType: String,
    ): Boolean = when (source) {
        AdSource.CLOUD_X -> {
            CloudXController.isReady(adType)
        }

        AdSource.ADMOB -> {
            AdMobController.isReady(adType)
        }

        else -> {
            false
        }
    }

    /**
     * Picks the highest-revenue entry, like isReady, but without the AdMob fallback for zero
     * revenue. An empty map reports no ad; an entry whose source is neither network does nothing.
     */
    fun showInterstitialAd(adPosition: String) {
        LogUtils.d("$TAG showInterstitialAd ===> interstitialAdReady:${interstitialAdReady}")
        val adInfo = interstitialAdReady.maxByOrNull { it.value.revenue }?.value
        adInfo?.let {
            when (it.source) {
                AdSource.CLOUD_X -> {
                    CloudXController.showInterstitialAd(adPosition)
                }

                AdSource.ADMOB -> {
                    AdMobController.showInterstitialAd(adPosition)
                }

                else -> {

                }
            }
        } ?: onInterstitialAdPlayNoAd()
    }

    /**
     * Same selection as showInterstitialAd, applied to rewarded videos; an empty map reports no
     * ad.
     */
    fun showRewardVideoAd(adPosition: String) {
        LogUtils.d("$TAG showRewardVideoAd ===> rewardedVideoAdReady:${rewardedVideoAdReady}")
        val adInfo = rewardedVideoAdReady.maxByOrNull { it.value.revenue }?.value
        adInfo?.let {
            LogUtils.d("$TAG showRewardVideoAd ===> revenue:${it.revenue}")
            when (it.source) {
                AdSource.CLOUD_X -> {
                    CloudXController.showRewardedAd(adPosition)
                }

                AdSource.ADMOB -> {
                    AdMobController.showRewardVideoAd(adPosition)
                }

                else -> {

                }
            }
        } ?: onRewardVideoAdPlayNoAd()
    }

    /**
     * 插屏回调
     */
    private val interstitialAdListener = object : InterstitialStateListener {
        // Only the AdMob flag is reset here; any earlier map entry for this config id stays in
        // place.
        override fun onAdLoadFailed(config: InterstitialConfig, error: String) {
            if (config.source == AdSource.ADMOB) adMobInterstitialReady = false
            onInterstitialAdLoadFailed(config)
        }

        override fun onAdLoadSuccess(config: InterstitialConfig, adData: AdData) {
            // Keyed by config id, so a reload of the same id replaces its earlier revenue instead
            // of adding a second entry.
            interstitialAdReady[config.id] = AdInfo(config.source, adData.revenue)
            if (config.source == AdSource.ADMOB) adMobInterstitialReady = true
            onInterstitialAdLoadSucceed(config)
        }

        override fun onAdClose(config: InterstitialConfig, adData: AdData) {
            onInterstitialAdClose(config)
        }

        override fun onAdDisplay(config: InterstitialConfig, adData: AdData) {
            // Showing any interstitial empties the whole map, because readiness is rebuilt from
            // the reloads that follow. The reload starts before the display callback reaches the
            // base class.
            interstitialAdReady.clear()
            if (config.source == AdSource.ADMOB) adMobInterstitialReady = false
            restartLoadAd(AdType.INTERSTITIAL_AD)
            onInterstitialAdDisplay()
        }

        // The failure is reported to the base class before reloading, the reverse of the order
        // used in onAdDisplay.
        override fun onAdDisplayFailed(config: InterstitialConfig, error: String) {
            interstitialAdReady.clear()
            if (config.source == AdSource.ADMOB) adMobInterstitialReady = false
            onInterstitialAdDisplayFailed(config)
            restartLoadAd(AdType.INTERSTITIAL_AD)
        }

        override fun onAdCompleted(config: InterstitialConfig, adData: AdData) {
            onInterstitialAdCompleted()
        }

        override fun onAdPlayNoAd() {
            onInterstitialAdPlayNoAd()
        }
    }

    /**
     * 激励视频回调
     */
    private val rewardedAdListener = object : RewardedStateListener {
        // Same handling as the interstitial load failure: only the AdMob flag changes.
        override fun onAdLoadFailed(config: RewardedConfig, error: String) {
            if (config.source == AdSource.ADMOB) adMobRewardedVideoReady = false
            onRewardVideoAdLoadFailed(config)
        }

        override fun onAdLoadSuccess(config: RewardedConfig, adData: AdData) {
            // Stored by config id; the revenue stored here decides which network isReady and
            // showRewardVideoAd use.
            rewardedVideoAdReady[config.id] = AdInfo(config.source, adData.revenue)
            if (config.source == AdSource.ADMOB) adMobRewardedVideoReady = true
            onRewardVideoAdLoadSucceed(config)
        }

        override fun onAdClose(config: RewardedConfig, adData: AdData) {
            onRewardVideoAdClose(config)
        }

        override fun onAdDisplay(config: RewardedConfig, adData: AdData) {
            // Clears all rewarded readiness and the AdMob flag, then reloads every rewarded config
            // from both networks.
            rewardedVideoAdReady.clear()
            if (config.source == AdSource.ADMOB) adMobRewardedVideoReady = false
            restartLoadAd(AdType.REWARD_VIDEO_AD)
            onRewardVideoAdDisplay()
        }

        // Reports the failure first, then reloads, matching the interstitial failure path.
        override fun onAdDisplayFailed(config: RewardedConfig, error: String) {
            rewardedVideoAdReady.clear()
            if (config.source == AdSource.ADMOB) adMobRewardedVideoReady = false
            onRewardVideoAdDisplayFailed(config)
            restartLoadAd(AdType.REWARD_VIDEO_AD)
        }

        override fun onAdCompleted(config: RewardedConfig, adData: AdData) {
            onRewardVideoAdCompleted()
        }

        // The source is ignored; a reward from either network is forwarded the same way.
        override fun onAdUserRewarded(source: AdSource) {
            onUserReward()
        }

        override fun onAdPlayNoAd() {
            onRewardVideoAdPlayNoAd()
        }
    }

    /**
     * Only the revenue value is forwarded; the network and other ad data are dropped here.
     */
    override fun onAdRevenuePaid(adSource: AdSource, adData: AdData) {
        onAdRevenueCallBack(adData.revenue)
    }

    /**
     * Releases both network controllers, then clears any pending load tasks that the base class
     * holds.
     */
    fun onDestroy() {
        CloudXController.destroy()
        AdMobController.destroy()
        clearPendingAdTasks()
    }
}
