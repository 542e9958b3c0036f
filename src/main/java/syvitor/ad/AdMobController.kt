/*
 * Wraps the Google Mobile Ads SDK to load, cache and show interstitial and rewarded ads. Each ad
 * lifecycle event goes to a registered state listener, and each paid event goes to Adjust as ad
 * revenue. initAdMob must run first, because the load calls use the application context it stores.
 * Loaded ads sit in per-type maps keyed by ad unit id, each paired with a map of ready flags, and
 * a show uses the first id flagged true. Once any ad of a type is shown or fails to show, both
 * maps for that type are cleared, so every later show needs a fresh load.
 */
package syvitor.ad

import android.content.Context

import syvitor.base.utils.LogUtils
import syvitor.common.AdSource
import syvitor.common.AdType

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import ninja.creed2.sniper.real3d.action.free.android.MyApplication

/**
 * A single shared instance for the process, so all callers share the same caches, listeners and
 * stored context.
 */
object AdMobController {
    private const val TAG = "=== Ad ===(AdMob)"

    // 上下文
    private lateinit var appContext: Context

    // 插屏、激励广告状态监听及收益监听
    internal lateinit var myInterstitialListener: InterstitialStateListener
    /**
     * The ad callbacks use these lateinit listeners directly, so the matching setter must run
     * before the first load completes, or the callback throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var myRewardedListener: RewardedStateListener
    private lateinit var myAdRevenueListener: AdRevenueListener

    /**
     * AdMob 激励视频广告 Id
     */
    val rewardedConfigs = listOf(
        AdControllerBase.RewardedConfig(
            "YOUR_ADMOB_REWARDED_AD_UNIT_ID_1",
            1,
            AdSource.ADMOB
        ),
        AdControllerBase.RewardedConfig(
            "YOUR_ADMOB_REWARDED_AD_UNIT_ID_2",
            2,
            AdSource.ADMOB
        ),
        AdControllerBase.RewardedConfig(
            "YOUR_ADMOB_REWARDED_AD_UNIT_ID_3",
            3,
            AdSource.ADMOB
        )
    )
    /**
     * AdMob 插屏广告 Id
     */
    val interstitialConfigs = listOf(
        AdControllerBase.InterstitialConfig(
            "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID_1",
            1,
            AdSource.ADMOB
        ),
        AdControllerBase.InterstitialConfig(
            "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID_2",
            2,
            AdSource.ADMOB
        ),
        AdControllerBase.InterstitialConfig(
            "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID_3",
            3,
            AdSource.ADMOB
        ),
    )
    
    /**
     * 插屏、激励广告有关变量
     */
    internal val interstitialAds: LinkedHashMap<String, InterstitialAd> = LinkedHashMap()
    /**
     * Holds true after a successful load and false after a failed one. Insertion order decides
     * which ad a show picks, and writing to an existing key keeps that key's original position.
     */
    internal val interstitialAdReady = LinkedHashMap<String, Boolean>()

    /**
     * Rewarded counterparts of the interstitial maps above, keyed by the same kind of ad unit id
     * and following the same ready-flag rules.
     */
    internal val rewardedAds: LinkedHashMap<String, RewardedAd> = LinkedHashMap()
    internal val rewardedVideoAdReady = LinkedHashMap<String, Boolean>()

    private var mAdPosition = ""

    fun initAdMob(context: Context, mediationDebugger: Boolean, initCallBack: () -> Unit) {
        // Only the application context is stored, so the cached context does not tie up an
        // Activity. The load methods read appContext and would throw if called before this line
        // has run.
        appContext = context.applicationContext

        // SDK initialization is started on an IO coroutine, so this method returns before the SDK
        // is ready.
        CoroutineScope(Dispatchers.IO).launch {
            MobileAds.initialize(appContext) {
                /**
                 * 调试模式下打开广告检查器
                 */
                if (mediationDebugger) {
                    // The inspector opens only when the caller asks for it. On close, the message
                    // is logged, and it prints "null" when the inspector reported no error.
                    MobileAds.openAdInspector(context) { error ->
                        LogUtils.d("$TAG initAdMob ===> error：${error?.message}")
                    }
                }
                
                // The rest of the setup is moved to the main thread, whichever thread ran the
                // initialization callback. As a result, the create hooks and initCallBack always
                // run there, in that order.
                CoroutineScope(Dispatchers.Main).launch {
                    createAllInterstitialAds()
                    createAllRewardVideoAds()
                    
                    initCallBack()
                }
            }
        }
    }

    /**
     * setAdRevenueListener
     */
    fun setRevenueListener(adRevenueListener: AdRevenueListener) {
        // The first registration wins, and later calls are ignored without notice, so a listener
        // cannot be swapped once it is set.
        if (!::myAdRevenueListener.isInitialized) {
            myAdRevenueListener = adRevenueListener
        }
    }

    /**
     * 广告状态回调监听
     */
    fun setInterstitialAdListener(interstitialListener: InterstitialStateListener) {
        // Same rule as the revenue setter: only the first interstitial listener passed in is kept.
        if (!::myInterstitialListener.isInitialized) {
            myInterstitialListener = interstitialListener
        }
    }

    /**
     * 广告状态回调监听
     */
    fun setRewardedAdListener(rewardedListener: RewardedStateListener) {
        // Only the first rewarded listener passed in is kept, and later ones are ignored.
        if (!::myRewardedListener.isInitialized) {
            myRewardedListener = rewardedListener
        }
    }

    internal fun createAllInterstitialAds() {
    }

    internal fun createAllRewardVideoAds() {
    }
    /**
     * 插屏广告
     */
    internal fun setInterstitialAdCallBack(
        ad: InterstitialAd,
        config: AdControllerBase.InterstitialConfig,
        adData: AdData
    ) {
        // The config and adData captured from the load are passed to every event, so the listener
        // always receives the load-time revenue figure, not a value from the paid event.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdImpression() {
                super.onAdImpression()
                LogUtils.d("$TAG InterstitialAd ===> onAdImpression")
            }

            override fun onAdClicked() {
                super.onAdClicked()
                LogUtils.d("$TAG InterstitialAd ===> onAdClicked")
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                super.onAdFailedToShowFullScreenContent(adError)
                LogUtils.d("$TAG InterstitialAd ===> onAdFailedToShowFullScreenContent   adError:$adError")
                // All cached interstitials are dropped, not just the failing one. After this,
                // isReady reports false for interstitials until a new load succeeds.
                interstitialAdReady.clear()
                interstitialAds.clear()
                myInterstitialListener.onAdDisplayFailed(config, adError.message)
            }

            override fun onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent()
                LogUtils.d("$TAG InterstitialAd ===> onAdShowedFullScreenContent")
                // 清空已缓存的广告
                interstitialAdReady.clear()
                // Clearing the ad map matters for loading too, because loadInterstitialAd skips
                // any id that still has a cached ad. After this clear, every unit id can be
                // requested again.
                interstitialAds.clear()
                myInterstitialListener.onAdDisplay(config, adData)
            }

            override fun onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent()
                LogUtils.d("$TAG InterstitialAd ===> onAdDismissedFullScreenContent")
                // A dismiss only notifies the listener, because the caches were already emptied
                // when the ad was shown.
                myInterstitialListener.onAdClose(config, adData)
            }
        }

        // Paid values arrive in micros, so dividing by 1,000,000 gives currency units: 1,250,000
        // micros becomes 1.25. The network name is left null when no loaded adapter info exists.
        ad.setOnPaidEventListener { adValue ->
            val loadedAdapterResponseInfo = ad.responseInfo.loadedAdapterResponseInfo
            val adRevenue = AdjustAdRevenue("admob_sdk")

            adRevenue.setRevenue(
                adValue.valueMicros / 1_000_000.0, adValue.currencyCode
            )
            // optional: provide ad revenue network
            adRevenue.adRevenueNetwork = loadedAdapterResponseInfo?.adSourceName
            Adjust.trackAdRevenue(adRevenue)
        }
    }

    fun loadInterstitialAd(
        config: AdControllerBase.InterstitialConfig
    ) {
        LogUtils.d("$TAG loadInterstitialAd ===>  config:$config")
        // A new request is sent only when no ad is cached for this unit id. A cached ad stays
        // until a show event or destroy clears the map, and a failed load removes the entry.
        if (interstitialAds[config.id] == null) {
            InterstitialAd.load(
                appContext,
                config.id,
                AdRequest.Builder().build(),
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        super.onAdLoaded(ad)
                        LogUtils.d("$TAG InterstitialAd ===> onAdLoaded")
                        // The ad is stored and flagged before the listener is told. That way, a
                        // listener that calls isReady or showInterstitialAd from onAdLoadSuccess
                        // already sees this ad.
                        interstitialAds[config.id] = ad
                        interstitialAdReady[config.id] = true
                        // A missing proxyPrice counts as 0. The revenue is proxyPrice divided by
                        // 100, so 250 gives 2.5.
                        val proxyPrice = computeFloorProxy(ad).proxyPrice ?: 0
                        // These values from computeFloorProxy only feed the log line below. The
                        // AdData carries just the unit id and the derived revenue.
                        val firedProbeFloors = computeFloorProxy(ad).firedProbeFloors
                        val winnerSourceName =
                            computeFloorProxy(ad).winnerSourceName
                        val winnerInstanceName =
                            computeFloorProxy(ad).winnerInstanceName
                        val mgName =
                            computeFloorProxy(ad).mgName
                        val adData = AdData(
                            adUnitId = config.id,
                            revenue = proxyPrice / 100.0,
                        )
                        LogUtils.d("$TAG InterstitialAd ===> onAdLoaded  config:$config,adData:$adData}")
                        LogUtils.d("$TAG InterstitialAd ===> onAdLoaded  computeFloorProxy:{\"proxyPrice:\"${proxyPrice},\"firedProbeFloors\":${firedProbeFloors},\"winnerSourceName:\"${winnerSourceName},\"winnerInstanceName:\"${winnerInstanceName},\"mgName\":$mgName}")
                        myInterstitialListener.onAdLoadSuccess(config, adData)
                        // The callbacks are attached after the listener is notified, yet before
                        // any show can run. showInterstitialAd dispatches through
                        // Dispatchers.Main, which posts the block instead of running it inline.
                        setInterstitialAdCallBack(ad, config, adData)
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        super.onAdFailedToLoad(loadAdError)
                        LogUtils.d("$TAG InterstitialAd ===> onAdFailedToLoad  adError:$loadAdError")
                        // The flag for this id is set to false instead of being removed, so the id
                        // keeps its slot in the map while isReady and the show methods pass over
                        // it.
                        interstitialAds.remove(config.id)
                        interstitialAdReady[config.id] = false
                        myInterstitialListener.onAdLoadFailed(config, loadAdError.message)
                    }
                }
            )
        }
    }

    fun showInterstitialAd(adPosition: String) {
        LogUtils.d("$TAG showInterstitialAd ===> adPosition:$adPosition")
        mAdPosition = adPosition
        // The first id in insertion order whose flag is true is chosen. For example, if ids 1 and
        // 3 loaded and 2 failed, the ad for id 1 is shown.
        val id = interstitialAdReady.entries.find { it.value }?.key
        val validAd = id?.let { interstitialAds[it] }
        LogUtils.d("$TAG showInterstitialAd ===> validAd:$validAd")
        // The current activity is read at call time, before the coroutine runs, so it is the
        // activity that was current when the show was requested.
        val mCurrentActivity = MyApplication.currentActivity
        if (validAd != null) {
            CoroutineScope(Dispatchers.Main).launch {
                validAd.show(mCurrentActivity!!)
            }
        } else {
            // With no ready ad, the listener is told at once on the calling thread, and no load is
            // started.
            myInterstitialListener.onAdPlayNoAd()
        }
    }

    /**
     * 激励视频广告回调
     */
    internal fun setRewardVideoAdCallBack(
        ad: RewardedAd,
        config: AdControllerBase.RewardedConfig,
        adData: AdData
    ) {
        // Follows the interstitial callback rules, with the same clearing on show and on show
        // failure, except that these overrides do not call super.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdImpression() {
                LogUtils.d("$TAG RewardVideoAd ===> onAdImpression")
            }

            override fun onAdClicked() {
                LogUtils.d("$TAG RewardVideoAd ===> onAdClicked")
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                LogUtils.d("$TAG RewardVideoAd ===> onAdFailedToShowFullScreenContent  adError:$adError")
                // All cached rewarded ads are cleared, not just this one, so isReady reports false
                // for rewarded ads until a new load succeeds.
                rewardedAds.clear()
                rewardedVideoAdReady.clear()
                myRewardedListener.onAdDisplayFailed(config, adError.message)
            }

            override fun onAdShowedFullScreenContent() {
                LogUtils.d("$TAG RewardVideoAd ===> onAdShowedFullScreenContent")
                // 清空已缓存的广告
                rewardedAds.clear()
                rewardedVideoAdReady.clear()
                myRewardedListener.onAdDisplay(config, adData)
            }

            override fun onAdDismissedFullScreenContent() {
                LogUtils.d("$TAG RewardVideoAd ===> onAdDismissedFullScreenContent")
                // Closing does not grant the reward. The reward arrives separately through the
                // listener passed to show.
                myRewardedListener.onAdClose(config, adData)
            }
        }

        // Revenue is reported to Adjust in the same way as for interstitials: micros divided by
        // 1,000,000, with the loaded adapter's source name as the network.
        ad.setOnPaidEventListener { adValue ->
            val loadedAdapterResponseInfo = ad.responseInfo.loadedAdapterResponseInfo
            val adRevenue = AdjustAdRevenue("admob_sdk")

            adRevenue.setRevenue(
                adValue.valueMicros / 1_000_000.0, adValue.currencyCode
            )
            // optional: provide ad revenue network
            adRevenue.adRevenueNetwork = loadedAdapterResponseInfo?.adSourceName
            Adjust.trackAdRevenue(adRevenue)
        }
    }

    fun loadRewardVideoAd(
        config: AdControllerBase.RewardedConfig
    ) {
        LogUtils.d("$TAG loadRewardVideoAd ===>  config:$config")
        // Loading is skipped while an ad for this unit id is still cached.
        if (rewardedAds[config.id] == null) {
            RewardedAd.load(
                appContext,
                config.id,
                AdRequest.Builder().build(),
                object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(ad: RewardedAd) {

                        super.onAdLoaded(ad)
                        LogUtils.d("$TAG RewardVideoAd ===> onAdLoaded")
                        // The ad is cached and flagged before the listener is told, so a listener
                        // that reacts to onAdLoadSuccess finds it ready.
                        rewardedAds[config.id] = ad
                        rewardedVideoAdReady[config.id] = true
                        // A missing proxyPrice counts as 0. The revenue is proxyPrice divided by
                        // 100, so 250 gives 2.5.
                        val proxyPrice = computeFloorProxy(ad).proxyPrice ?: 0
                        val firedProbeFloors = computeFloorProxy(ad).firedProbeFloors
                        val winnerSourceName =
                            computeFloorProxy(ad).winnerSourceName
                        val winnerInstanceName =
                            computeFloorProxy(ad).winnerInstanceName
                        val mgName =
                            computeFloorProxy(ad).mgName
                        val adData = AdData(
                            adUnitId = config.id,
                            revenue = proxyPrice / 100.0,
                        )
                        LogUtils.d("$TAG RewardVideoAd ===> onAdLoaded  config:$config,adData:$adData")
                        LogUtils.d("$TAG RewardVideoAd ===> onAdLoaded  computeFloorProxy:{\"proxyPrice:\"${proxyPrice},\"firedProbeFloors\":${firedProbeFloors},\"winnerSourceName:\"${winnerSourceName},\"winnerInstanceName:\"${winnerInstanceName},\"mgName\":$mgName}")
                        myRewardedListener.onAdLoadSuccess(config, adData)
                        setRewardVideoAdCallBack(ad, config, adData)
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        super.onAdFailedToLoad(loadAdError)
                        LogUtils.d("$TAG RewardVideoAd ===> onAdFailedToLoad  adError:$loadAdError")
                        // A failed load keeps the id in the ready map with a false flag, so show
                        // skips it.
                        rewardedAds.remove(config.id)
                        rewardedVideoAdReady[config.id] = false
                        myRewardedListener.onAdLoadFailed(config, loadAdError.message)
                    }
                }
            )
        }
    }

    fun showRewardVideoAd(adPosition: String) {
        mAdPosition = adPosition
        // The first ready rewarded id in insertion order is chosen, just as for interstitials.
        val id = rewardedVideoAdReady.entries.find { it.value }?.key
        val validAd = id?.let { rewardedAds[it] }
        LogUtils.d("$TAG showRewardVideoAd ===> validAd:$validAd")
        val mCurrentActivity = MyApplication.currentActivity
        if (validAd != null) {
            CoroutineScope(Dispatchers.Main).launch {
                // The reward callback reports only the ad source, not the unit config or AdData,
                // so listeners cannot tell which unit paid out.
                validAd.show(mCurrentActivity!!, OnUserEarnedRewardListener {
                    myRewardedListener.onAdUserRewarded(AdSource.ADMOB)
                })
            }
        } else {
            // With no ready rewarded ad, the listener is told right away instead of an ad being
            // shown.
            myRewardedListener.onAdPlayNoAd()
        }
    }

    fun isReady(adType: String): Boolean {
        LogUtils.d("$TAG isReady ===> adType:$adType")
        return when (adType) {
            // Returns true if any unit of the matching type is flagged ready. Any type string
            // other than the two known AdType values returns false.
            AdType.INTERSTITIAL_AD.type -> interstitialAdReady.containsValue(true)
            AdType.REWARD_VIDEO_AD.type -> rewardedVideoAdReady.containsValue(true)
            else -> false
        }
    }

    /**
     * 清空所有广告缓存
     */
    fun destroy() {
        // Only the caches are cleared; listeners and the stored context stay set. Loads can
        // therefore resume without calling initAdMob again, and a load still in flight can refill
        // the maps afterwards.
        interstitialAdReady.clear()
        interstitialAds.clear()
        rewardedVideoAdReady.clear()
        rewardedAds.clear()
    }
}
