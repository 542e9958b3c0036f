/*
 * Wraps the CloudX ad SDK for one interstitial and one rewarded ad unit and forwards its events to
 * the app's own listener interfaces. initCloudX must run first: it stores the application context,
 * and only after the SDK reports success are ad objects created and the caller's callback invoked.
 * Ad objects live in two maps keyed by unit id; a load looks up or recreates the entry, a show
 * plays the first ready one, and display, failure or close callbacks clear or destroy entries so
 * the next load starts fresh. The last show position is shared state, stamped into every AdData
 * reported afterwards, including revenue.
 */
package syvitor.ad

import android.content.Context
import syvitor.analytics.AnalyticsAdjust
import syvitor.base.utils.LogUtils
import syvitor.common.AdSource
import syvitor.common.AdType
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.CloudXSdkConfiguration
import ninja.creed2.sniper.real3d.action.free.android.MyApplication

/**
 * A singleton, so the maps, listeners and position are shared by every caller; it registers itself
 * as the revenue listener of each ad it creates.
 */
object CloudXController:CloudXAdRevenueListener {
    private const val TAG = "=== Ad ===(CloudX)"
    /**
     * Holds the application context rather than an Activity, so the ads created in
     * createInterstitialAd and createRewardedAd do not keep a screen alive.
     */
    private lateinit var appContext: Context

    /**
     * These lateinit listeners must be set before the matching SDK callback fires; reading one
     * that was never set throws UninitializedPropertyAccessException.
     */
    private lateinit var myAdRevenueListener: AdRevenueListener
    private lateinit var myInterstitialListener: InterstitialStateListener
    private lateinit var myRewardedListener: RewardedStateListener
    /**
     * Set only by showInterstitialAd and showRewardedAd, so load callbacks carry the position of
     * the previous show, or an empty string before the first show.
     */
    private var mAdPosition = ""

    /**
     * Each config's id is the ad unit id passed to CloudX and the key into the ad maps below.
     */
    private val rewardedConfigs = listOf(
        AdControllerBase.RewardedConfig("YOUR_CLOUDX_REWARDED_AD_UNIT_ID", 1, AdSource.CLOUD_X),  //CLOUD_X
    )
    private val interstitialConfigs = listOf(
        AdControllerBase.InterstitialConfig("YOUR_CLOUDX_INTERSTITIAL_AD_UNIT_ID", 1, AdSource.CLOUD_X), //CLOUD_X
    )

    fun getRewardedConfigs(): List<AdControllerBase.RewardedConfig> = rewardedConfigs
    fun getInterstitialConfigs(): List<AdControllerBase.InterstitialConfig> = interstitialConfigs

    /**
     * At most one live ad object per unit id; an absent key means a new object must be created
     * before loading.
     */
    private val rewardedAds = mutableMapOf<String, CloudXRewardedAd>()
    private val interstitialAds = mutableMapOf<String, CloudXInterstitialAd >()

    /**
     * On failure the callback is never invoked and no ad objects are created, so later loads will
     * try to create ads on an SDK that did not initialize.
     */
    fun initCloudX(context: Context, debug: Boolean, initCallBack: () -> Unit) {
        appContext = context.applicationContext
        // Only raises verbosity; with debug false the SDK keeps its default log level.
        if (debug){
            // Show more detailed SDK logs in debug mode.
            CloudX.setMinLogLevel(CloudXLogLevel.DEBUG)
        }
        // Creating a configuration for the SDK.
        val appKey = "YOUR_CLOUDX_APP_KEY"
        val sdkConfig = CloudXInitializationConfiguration.builder(appKey).build()

        // Initialize the SDK.
        CloudX.initialize(context, sdkConfig, object : CloudXInitializationListener {
            override fun onInitialized(configuration: CloudXSdkConfiguration) {
                LogUtils.d("$TAG initCloudX ===> onInitialized")
                // Initialization succeeded, SDK is ready to be used.

                createInterstitialAd()
                // Ads are created before initCallBack so that a load issued from the callback
                // finds its map entry already present.
                createRewardedAd()

                initCallBack.invoke()
            }

            override fun onInitializationFailed(cloudXError: CloudXError) {
                // Initialization failed with an error.
                LogUtils.d("$TAG initCloudX ===> onInitializationFailed  cloudXError:${cloudXError.formattedMessage}")
            }
        })
    }

    /**
     * The first listener set wins; later calls are ignored and do not replace it, and the same
     * holds for the other two setters.
     */
    fun setRevenueListener(adRevenueListener: AdRevenueListener) {
        if (!CloudXController::myAdRevenueListener.isInitialized){
            myAdRevenueListener = adRevenueListener
        }
    }

    fun setInterstitialAdListener(interstitialListener: InterstitialStateListener) {
        if (!CloudXController::myInterstitialListener.isInitialized){
            myInterstitialListener = interstitialListener
        }
    }

    fun setRewardedAdListener(rewardedListener: RewardedStateListener) {
        if (!CloudXController::myRewardedListener.isInitialized){
            myRewardedListener = rewardedListener
        }
    }

    /**
     * Creates and wires an ad only for configs whose id has no map entry, so repeated calls never
     * replace a live ad.
     */
    private fun createInterstitialAd() {
        for (config in interstitialConfigs) {
            if (interstitialAds[config.id] == null) {
                val interstitialAd = CloudX.createInterstitial(appContext, config.id)

                // The anonymous listener captures both this config and this interstitialAd
                // instance, so its callbacks always act on the object created in this pass even
                // after the map entry is replaced.
                interstitialAd.setListener(object : CloudXInterstitialListener {
                    override fun onAdLoaded(cloudXAd: CloudXAd) {
                        LogUtils.d("$TAG InterstitialAd ===> Loaded")
                        myInterstitialListener.onAdLoadSuccess(
                            config,
                            AdData(
                                mAdPosition,
                                cloudXAd.adUnitId,
                                cloudXAd.adFormat.name,
                                cloudXAd.networkName,
                                cloudXAd.revenue
                            )
                        )
                    }

                    // Removing the entry makes the next loadInterstitialAd build a new ad object;
                    // no retry is started here, so reloading is left to the caller.
                    override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) {
                        LogUtils.d("$TAG InterstitialAd ===> LoadFailed  cloudXError：$cloudXError")
                        // Always destroy invalid ad to prevent memory leaks
                        val invalidAd = interstitialAds[config.id]
                        invalidAd?.destroy()
                        interstitialAds.remove(config.id)

                        myInterstitialListener.onAdLoadFailed(
                            config,
                            cloudXError.message
                        )
                    }

                    override fun onAdDisplayed(cloudXAd: CloudXAd) {
                        LogUtils.d("$TAG InterstitialAd ===> Displayed")
                        // Emptying the whole map as soon as the ad shows means isReady and
                        // showInterstitialAd see nothing and the next load creates a fresh object;
                        // the shown instance is destroyed later in onAdHidden.
                        interstitialAds.clear()
                        myInterstitialListener.onAdDisplay(
                            config,
                            AdData(
                                mAdPosition,
                                cloudXAd.adUnitId,
                                cloudXAd.adFormat.name,
                                cloudXAd.networkName,
                                cloudXAd.revenue
                            )
                        )
                    }

                    // The map is cleared first and the captured instance destroyed last, after the
                    // listener has been told, so the next load starts from a new object.
                    override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) {
                        LogUtils.d("$TAG InterstitialAd ===> DisplayFailed  cloudXError:$cloudXError")
                        interstitialAds.clear()
                        myInterstitialListener.onAdDisplayFailed(
                            config,
                            cloudXError.message
                        )
                        interstitialAd.destroy()
                    }

                    // Destroys the captured instance, which was already dropped from the map in
                    // onAdDisplayed.
                    override fun onAdHidden(cloudXAd: CloudXAd) {
                        LogUtils.d("$TAG InterstitialAd ===> Hidden")
                        myInterstitialListener.onAdClose(
                            config,
                            AdData(
                                mAdPosition,
                                cloudXAd.adUnitId,
                                cloudXAd.adFormat.name,
                                cloudXAd.networkName,
                                cloudXAd.revenue
                            )
                        )
                        interstitialAd.destroy()
                    }

                    override fun onAdClicked(cloudXAd: CloudXAd) {

                    }

                })
                // Here this is the controller, not the anonymous listener, so revenue from every
                // ad flows to onAdRevenuePaid.
                interstitialAd.setRevenueListener(this)
                interstitialAds[config.id] = interstitialAd
            }
        }
    }

    fun loadInterstitialAd(config: AdControllerBase.InterstitialConfig) {
        LogUtils.d("$TAG loadInterstitialAd ===>")
        var interstitialAd = interstitialAds[config.id]
        // If config.id is not among interstitialConfigs, creation adds nothing for it, the lookup
        // stays null, and no load happens.
        if (interstitialAd == null) {
            // Create a new ad only when the previous one has been destroyed.
            createInterstitialAd()
            interstitialAd = interstitialAds[config.id]
        }
        interstitialAd?.load() // Loads the existing ad, or the one just created.
    }

    /**
     * The position is stored before the ready check, so it is updated even when no ad can be
     * shown.
     */
    fun showInterstitialAd(adPosition: String) {
        mAdPosition = adPosition
        val topActivity = MyApplication.currentActivity
        // mutableMapOf keeps insertion order, so with several configs the earliest created ready
        // ad is chosen.
        val interstitialAd =
            interstitialAds.values
                .firstOrNull { it.isAdReady }

        // Both a ready ad and a current foreground activity are needed; missing either one is
        // reported the same way, as no ad.
        if (interstitialAd != null && topActivity != null) {
            LogUtils.d("$TAG showInterstitialAd ===>")
            interstitialAd.show(topActivity)
        } else {
            myInterstitialListener.onAdPlayNoAd()
        }
    }

    //////////////////////////////////////////////////   Rewarded   ///////////////////////////////////////////////////////////////

    private fun createRewardedAd() {
        // Mirrors createInterstitialAd for rewarded units, with the same map handling on load
        // failure, display and display failure.
        for (config in rewardedConfigs) {
            if (rewardedAds[config.id] == null) {
                val rewardedAd = CloudX.createRewarded(appContext, config.id)

                rewardedAd.setListener(object : CloudXRewardedListener {
                    // Reports only the source; the reward amount and the ad details are not passed
                    // on.
                    override fun onUserRewarded(cloudXAd: CloudXAd, reward: CloudXReward) {
                        myRewardedListener.onAdUserRewarded(AdSource.CLOUD_X)
                    }

                    override fun onAdLoaded(cloudXAd: CloudXAd) {
                        LogUtils.d("$TAG RewardedAd ===>  Loaded")
                        myRewardedListener.onAdLoadSuccess(
                            config,
                            AdData(
                                mAdPosition,
                                cloudXAd.adUnitId,
                                cloudXAd.adFormat.name,
                                cloudXAd.networkName,
                                cloudXAd.revenue
                            )
                        )
                    }

                    // Destroying and removing the entry lets the next loadRewardedAd create a new
                    // rewarded ad for this unit.
                    override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) {
                        LogUtils.d("$TAG RewardedAd ===>  LoadFailed  cloudXError:$cloudXError")
                        // Always destroy invalid ad to prevent memory leaks
                        val invalidAd = rewardedAds[config.id]
                        invalidAd?.destroy()
                        rewardedAds.remove(config.id)

                        myRewardedListener.onAdLoadFailed(
                            config,
                            cloudXError.message
                        )
                    }

                    override fun onAdDisplayed(cloudXAd: CloudXAd) {
                        LogUtils.d("$TAG RewardedAd ===>  Displayed")
                        // Clearing on display hides the playing ad from isReady and showRewardedAd
                        // until the next load creates a new one.
                        rewardedAds.clear()
                        myRewardedListener.onAdDisplay(
                            config,
                            AdData(
                                mAdPosition,
                                cloudXAd.adUnitId,
                                cloudXAd.adFormat.name,
                                cloudXAd.networkName,
                                cloudXAd.revenue
                            )
                        )
                    }

                    // Sequence is clear map, notify listener, then destroy the captured instance.
                    override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) {
                        LogUtils.d("$TAG RewardedAd ===>  DisplayFailed  cloudXError:$cloudXError")
                        rewardedAds.clear()
                        myRewardedListener.onAdDisplayFailed(
                            config,
                            cloudXError.message
                        )
                        rewardedAd.destroy()
                    }

                    override fun onAdHidden(cloudXAd: CloudXAd) {
                        LogUtils.d("$TAG RewardedAd ===>  Hidden")
                        // Completion is reported on every hide, before close, whether or not
                        // onUserRewarded fired for this view.
                        myRewardedListener.onAdCompleted(
                            config,
                            AdData(
                                mAdPosition,
                                cloudXAd.adUnitId,
                                cloudXAd.adFormat.name,
                                cloudXAd.networkName,
                                cloudXAd.revenue
                            )
                        )
                        myRewardedListener.onAdClose(
                            config,
                            AdData(
                                mAdPosition,
                                cloudXAd.adUnitId,
                                cloudXAd.adFormat.name,
                                cloudXAd.networkName,
                                cloudXAd.revenue
                            )
                        )
                        // Destroys the captured instance; the map no longer holds it after
                        // onAdDisplayed.
                        rewardedAd.destroy()
                    }

                    override fun onAdClicked(cloudXAd: CloudXAd) {
                    }
                })
                rewardedAd.setRevenueListener(this)
                rewardedAds[config.id] = rewardedAd
            }
        }
    }

    /**
     * Same flow as loadInterstitialAd: reuse the entry, or recreate missing ads and look it up
     * again; an unknown id leaves it null and nothing loads.
     */
    fun loadRewardedAd(config: AdControllerBase.RewardedConfig) {
        LogUtils.d("$TAG loadRewardedAd ===>")
        var rewardedAd = rewardedAds[config.id]
        if (rewardedAd == null) {
            // Create a new ad only when the previous one has been destroyed.
            createRewardedAd()
            rewardedAd = rewardedAds[config.id]
        }
        rewardedAd?.load() // Loads the existing ad, or the one just created.
    }

    /**
     * Picks the first ready rewarded ad in insertion order; with no ready ad or no current
     * activity, onAdPlayNoAd is reported instead.
     */
    fun showRewardedAd(adPosition: String) {
        mAdPosition = adPosition
        val topActivity = MyApplication.currentActivity
        val rewardedAd =
            rewardedAds.values
                .firstOrNull { it.isAdReady }

        if (rewardedAd != null && topActivity != null) {
            LogUtils.d("$TAG showRewardedAd ===>")
            rewardedAd.show(topActivity)
        } else {
            myRewardedListener.onAdPlayNoAd()
        }
    }


    //////////////////////////////////////////////////////   MISC  ////////////////////////////////////////////////////////////////////////

    fun isReady(adType: String): Boolean {
        LogUtils.d("$TAG isReady ===>  adType:${adType}")
        // Matches the string against the AdType type values; any other string, including an empty
        // one, returns false.
        if (adType == AdType.INTERSTITIAL_AD.type) {
            return interstitialAds.values.any { it.isAdReady }
        } else if (adType == AdType.REWARD_VIDEO_AD.type) {
            return rewardedAds.values.any { it.isAdReady }
        } else {
            return false
        }
    }

    /**
     * Destroys whatever ads are currently in the maps for the configured ids but leaves the
     * entries in place.
     */
    fun destroy() {
        for (config in interstitialConfigs) {
            if (interstitialAds[config.id] != null) {
                interstitialAds[config.id]?.destroy()
            }
        }
        for (config in rewardedConfigs) {
            if (rewardedAds[config.id] != null) {
                rewardedAds[config.id]?.destroy()
            }
        }
    }


    /**
     * Called by the SDK for any interstitial or rewarded ad created here; the AdData carries the
     * current show position and the ad's revenue.
     */
    override fun onAdRevenuePaid(cloudXAd: CloudXAd) {
        LogUtils.d("$TAG onAdRevenuePaid ===>")
        myAdRevenueListener.onAdRevenuePaid(
            AdSource.CLOUD_X,
            AdData(
                mAdPosition,
                cloudXAd.adUnitId,
                cloudXAd.adFormat.name,
                cloudXAd.networkName,
                cloudXAd.revenue
            )
        )
        // Forwards the same revenue value to analytics with the currency fixed to USD, after the
        // app listener has been notified.
        AnalyticsAdjust.onRevenueEvent("YOUR_ADJUST_REVENUE_EVENT_TOKEN", cloudXAd.revenue, "USD")
    }
}
