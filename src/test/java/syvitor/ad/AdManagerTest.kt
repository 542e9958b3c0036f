/*
 * Drives AdManager, which picks between the CloudX and AdMob sources, inside a launched
 * MainActivity. It checks what reaches Unity through the Unity log tag. The init block launches
 * the activity for every test so the SDKs start and begin loading. unity, adMobLoads and
 * cloudXBidRequests read their counts from the shadow log and from CloudX's event tracker, and
 * close dismisses a shown ad.
 */
package syvitor.ad

import android.widget.Button
import android.widget.FrameLayout
import io.cloudx.sdk.CloudXTestSupport
import io.cloudx.sdk.CloudXTestSupport.await
import io.cloudx.sdk.internal.initialization.InitializationService
import ninja.creed2.sniper.real3d.action.free.android.MainActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import syvitor.common.AdSource
import java.util.concurrent.TimeUnit

/** The SDKs live for the process, and destroy ends them: the test that destroys them runs first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class AdManagerTest {
    init {
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Strips the prefix so assertions read as the bare method calls sent to Unity.
     */
    private fun unity() = ShadowLog.getLogsForTag("Unity").map { it.msg.removePrefix("UACommunication.") }

    private fun adMobLoads() = ShadowLog.getLogsForTag("AdMob").count { it.msg.startsWith("load ") }

    /**
     * Counts bid_request events recorded since startup; the !! requires the SDK to have been
     * initialized by the activity launch.
     */
    private fun cloudXBidRequests() = InitializationService.sdk!!.eventTracker.events.count { it.second == "bid_request" }

    private fun close() {
        // The shown ad dialog's root is a FrameLayout, and its second child is the close button.
        val root = ShadowDialog.getLatestDialog().findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout
        (root.getChildAt(1) as Button).performClick()
    }

    @Test
    fun adsShowThroughTheBestSourceAndReachUnity() {
        // Waits until both CloudX ads are ready and six AdMob loads have been logged, before
        // anything is shown.
        await { CloudXController.isReady("interstitial") && CloudXController.isReady("reward_video") && adMobLoads() == 6 }
        assertTrue(AdManager.isReady("interstitial") && AdManager.isReady("reward_video"))

        // The bid request count before showing; the await after closing proves that CloudX starts
        // a new load once its reward ad is used.
        val cloudXLoads = cloudXBidRequests()
        AdManager.showRewardVideoAd("revive")
        ShadowLooper.idleMainLooper()
        close()
        // The revenue sent to Unity is 6.0 divided by 1000, which is 0.006.
        assertEquals(listOf("OnAdStateChange(1)", "OnAdRevenue(${6.0 / 1000})", "OnAdStateChange(5)", "OnAdStateChange(4)", "OnAdStateChange(3)"), unity())
        await { cloudXBidRequests() > cloudXLoads }

        AdManager.showInterstitialAd("level_end")
        ShadowLooper.idleMainLooper()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        close()
        // drop(5) skips the five messages sent for the reward ad.
        assertEquals(listOf("OnAdStateChange(1)", "OnAdStateChange(3)"), unity().drop(5))
        ShadowLooper.idleMainLooper()
        // Once the interstitial is closed and the looper has run, AdMob loads reach 9, three more
        // than the six awaited at the start.
        assertEquals(9, adMobLoads())

        AdManager.destroy()
        AdManager.showInterstitialAd("level_end")
        // After destroy, a show request does not display an ad; it reports state 6 to Unity
        // instead.
        assertEquals("OnAdStateChange(6)", unity().last())
    }

    @Test
    fun theBestRevenueWinsAndAdMobStandsInForNone() {
        await { AdMobController.isReady("interstitial") }
        val listener = AdMobController.myInterstitialListener
        // Every AdMob config reports -1.0 revenue, so the CloudX entry decides readiness.
        AdMobController.interstitialConfigs.forEach { listener.onAdLoadSuccess(it, AdData(revenue = -1.0)) }
        val cloudX = CloudXController.getInterstitialConfigs().single()
        listener.onAdLoadSuccess(cloudX, AdData(revenue = 0.0))
        CloudXController.destroy()
        // CloudX is destroyed, but its 0.0 entry still leaves AdManager ready.
        assertTrue(AdManager.isReady("interstitial"))
        listener.onAdLoadSuccess(cloudX, AdData(revenue = 0.5))
        // Once the destroyed CloudX source reports the highest revenue, 0.5, AdManager stops being
        // ready for interstitial.
        assertFalse(AdManager.isReady("interstitial"))
        AdManager.destroy()
    }

    @Test
    fun failedLoadIsRetriedAfterFourSecondsUnlessItLoads() {
        // The empty ad unit id makes the AdMob load fail, which schedules a retry.
        val config = AdControllerBase.InterstitialConfig("", 9, AdSource.ADMOB)
        AdController.loadInterstitialAd(config)
        ShadowLooper.idleMainLooper()
        val before = adMobLoads()
        // No reload happens in the first three seconds; the fourth second brings exactly one more
        // load.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(before, adMobLoads())
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(before + 1, adMobLoads())

        AdController.onDestroy()
        AdController.onInterstitialAdLoadFailed(config)
        AdController.onInterstitialAdLoadSucceed(config)
        // After onDestroy, a failure followed by a success schedules no retry: five seconds pass
        // with no new load.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals(before + 1, adMobLoads())
    }

    companion object {
        @JvmStatic @BeforeClass fun startServer() = CloudXTestSupport.startServer()
        @JvmStatic @AfterClass fun stopServer() = CloudXTestSupport.stopServer()
    }
}
