package io.cloudx.sdk

import android.app.Activity
import android.widget.Button
import android.widget.FrameLayout
import io.cloudx.sdk.internal.initialization.InitializationService
import io.cloudx.sdk.internal.tracker.metrics.MetricsCollector
import io.cloudx.sdk.internal.tracker.metrics.MetricsType
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CloudXTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()

    private fun await(done: () -> Boolean) = CloudXTestSupport.await(done)

    private fun initialize() = CloudXTestSupport.initialize()

    private inner class Recorder : CloudXRewardedListener, CloudXAdRevenueListener {
        override fun onAdLoaded(cloudXAd: CloudXAd) { events += "loaded ${cloudXAd.networkName} ${cloudXAd.revenue}" }
        override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) { events += "failed ${cloudXError.code}" }
        override fun onAdDisplayed(cloudXAd: CloudXAd) { events += "displayed" }
        override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) { events += "display failed ${cloudXError.code}" }
        override fun onAdHidden(cloudXAd: CloudXAd) { events += "hidden" }
        override fun onAdClicked(cloudXAd: CloudXAd) { events += "clicked" }
        override fun onUserRewarded(cloudXAd: CloudXAd, reward: CloudXReward) { events += "rewarded ${reward.label} ${reward.amount}" }
        override fun onAdRevenuePaid(cloudXAd: CloudXAd) { events += "revenue ${cloudXAd.revenue}" }
    }

    private fun closeShownAd() {
        val dialog = ShadowDialog.getLatestDialog()
        val content = dialog.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout
        (content.getChildAt(1) as Button).performClick()
    }

    @Test
    fun interstitialLoadsTheBestBidAndShows() {
        initialize()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ad = CloudX.createInterstitial(app, "YOUR_CLOUDX_INTERSTITIAL_AD_UNIT_ID")
        val recorder = Recorder()
        ad.setListener(recorder)
        ad.setRevenueListener(recorder)
        ad.load()
        await { events.isNotEmpty() }
        assertTrue(ad.isAdReady)
        ad.show(activity)
        closeShownAd()
        assertEquals(listOf("loaded CloudX ${4.2 / 1000}", "displayed", "revenue ${4.2 / 1000}", "hidden"), events)
        assertFalse(ad.isAdReady)

        val sdk = InitializationService.sdk!!
        val request = sdk.trackingFieldResolver.requestData(sdk.eventTracker.events.last { it.second == "bid_request" }.first)!!
        val imp = request.getJSONArray("imp").getJSONObject(0)
        assertEquals("YOUR_CLOUDX_INTERSTITIAL_AD_UNIT_ID", imp.getString("tagid"))
        assertEquals("interstitial", imp.getJSONObject("ext").getJSONObject("cx").getString("format"))
        assertEquals("ninja.creed2.sniper.real3d.action.free.android", request.getJSONObject("app").getString("bundle"))
        assertTrue(request.getJSONObject("device").getString("ua").startsWith("Mozilla"))
        val calls = MetricsCollector.getInstance().metrics.map { it.first to it.second.httpCode }
        assertTrue(calls.containsAll(listOf(MetricsType.Network.SdkInit to 200, MetricsType.Network.GeoApi to 200, MetricsType.Network.BidRequest to 200)))
    }

    @Test
    fun rewardedGrantsItsReward() {
        initialize()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ad = CloudX.createRewarded(app, "YOUR_CLOUDX_REWARDED_AD_UNIT_ID")
        val recorder = Recorder()
        ad.setListener(recorder)
        ad.setRevenueListener(recorder)
        ad.load()
        await { events.isNotEmpty() }
        ad.show(activity)
        closeShownAd()
        assertEquals(listOf("loaded CloudX 0.006", "displayed", "revenue 0.006", "rewarded coins 50", "hidden"), events)
    }

    @Test
    fun failedBidsFallBackToTheNextInRankOrder() {
        initialize()
        val ad = CloudX.createInterstitial(app, "interstitial-fallback")
        ad.setListener(Recorder())
        ad.load()
        await { events.isNotEmpty() }
        assertEquals(listOf("loaded CloudX ${3.0 / 1000}"), events)
        val outcomes = InitializationService.sdk!!.winLossTracker.outcomes.takeLast(3)
        assertEquals(listOf("Vungle" to "load_failed", "CloudX" to "load_failed", "CloudX" to null),
            outcomes.map { it.bid.adNetwork.networkName to it.reason })
        assertEquals(listOf(1, 2, 3), outcomes.map { it.bid.rank })
    }

    @Test
    fun unknownAdUnitAndEmptyAuctionFailToLoad() {
        initialize()
        for (id in listOf("no-such-unit", "interstitial-empty", "YOUR_CLOUDX_REWARDED_AD_UNIT_ID")) {
            CloudX.createInterstitial(app, id).apply { setListener(Recorder()) }.load()
        }
        await { events.size == 3 }
        assertEquals(listOf("failed INVALID_AD_UNIT", "failed INVALID_AD_UNIT", "failed NO_FILL"), events.sorted())
    }

    companion object {
        @JvmStatic @BeforeClass fun startServer() = CloudXTestSupport.startServer()
        @JvmStatic @AfterClass fun stopServer() = CloudXTestSupport.stopServer()
    }
}
