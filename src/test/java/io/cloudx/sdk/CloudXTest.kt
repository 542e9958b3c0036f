/*
 * End-to-end Robolectric tests of CloudX full-screen ads against the local server. They check that
 * the best bid loads and shows, that rewards reach the listener, that failed bids fall back in
 * rank order, and that bad ad units fail to load. Each test initializes the SDK first. It then
 * checks the recorded listener events, the newest bid request's JSON, the process-wide metrics and
 * the win-loss outcomes.
 */
package io.cloudx.sdk

import android.app.Activity
import io.cloudx.sdk.internal.initialization.InitializationService
import io.cloudx.sdk.internal.tracker.metrics.MetricsCollector
import io.cloudx.sdk.internal.tracker.metrics.MetricsType
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CloudXTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun interstitialLoadsTheBestBidAndShows() {
        val sdk = CloudXTestSupport.initialize()
        assertEquals(listOf("loaded CloudX", "displayed", "revenue ${4.2 / 1000}", "hidden"),
            FullscreenRecorder().loadAndShow("YOUR_CLOUDX_INTERSTITIAL_AD_UNIT_ID", false, activity))

        val request = sdk.trackingFieldResolver.requestData(sdk.eventTracker.events.last { it.second == "bid_request" }.first)!!
        val imp = request.getJSONArray("imp").getJSONObject(0)
        assertEquals("YOUR_CLOUDX_INTERSTITIAL_AD_UNIT_ID", imp.getString("tagid"))
        assertEquals("interstitial", imp.getJSONObject("ext").getJSONObject("cx").getString("format"))
        // The bundle must equal this app's package name, and the user agent must start with
        // Mozilla.
        assertEquals("ninja.creed2.sniper.real3d.action.free.android", request.getJSONObject("app").getString("bundle"))
        assertTrue(request.getJSONObject("device").getString("ua").startsWith("Mozilla"))
        // MetricsCollector is process-wide and keeps every metric, so earlier tests' entries are
        // present too; containsAll only requires each network call type to have been seen with
        // HTTP 200.
        val calls = MetricsCollector.getInstance().metrics.map { it.first to it.second.httpCode }
        assertTrue(calls.containsAll(listOf(MetricsType.Network.SdkInit to 200, MetricsType.Network.GeoApi to 200, MetricsType.Network.BidRequest to 200)))
    }

    @Test
    fun rewardedGrantsItsReward() {
        CloudXTestSupport.initialize()
        assertEquals(listOf("loaded CloudX", "displayed", "revenue ${6.0 / 1000}", "rewarded 50 coins", "hidden"),
            FullscreenRecorder().loadAndShow("YOUR_CLOUDX_REWARDED_AD_UNIT_ID", true, activity))
    }

    @Test
    fun failedBidsFallBackToTheNextInRankOrder() {
        CloudXTestSupport.initialize()
        assertEquals(listOf("loaded CloudX", "displayed", "revenue ${3.0 / 1000}", "hidden"),
            FullscreenRecorder().loadAndShow("interstitial-fallback", false, activity))
        // takeLast(3) selects this load's outcomes from the shared tracker. Ranks 1 and 2 must be
        // load_failed and rank 3 must win with no reason, so the ad shown is the third bid.
        val outcomes = InitializationService.sdk!!.winLossTracker.outcomes.takeLast(3)
        assertEquals(listOf("Vungle" to "load_failed", "CloudX" to "load_failed", "CloudX" to null),
            outcomes.map { it.bid.adNetwork.networkName to it.reason })
        assertEquals(listOf(1, 2, 3), outcomes.map { it.bid.rank })
    }

    @Test
    fun unknownAdUnitAndEmptyAuctionFailToLoad() {
        CloudXTestSupport.initialize()
        val recorder = FullscreenRecorder()
        for (id in listOf("no-such-unit", "interstitial-empty", "YOUR_CLOUDX_REWARDED_AD_UNIT_ID")) {
            // Three interstitial loads: an unknown id, an auction with no bids, and a rewarded
            // unit id. Two must fail as INVALID_AD_UNIT and one as NO_FILL, and because callbacks
            // can come in any order, the events are sorted first.
            CloudX.createInterstitial(RuntimeEnvironment.getApplication(), id).apply { setListener(recorder) }.load()
        }
        CloudXTestSupport.await { recorder.events.size == 3 }
        assertEquals(listOf("failed INVALID_AD_UNIT", "failed INVALID_AD_UNIT", "failed NO_FILL"), recorder.events.sorted())
    }

    companion object {
        @JvmStatic @BeforeClass fun startServer() = CloudXTestSupport.startServer()
        @JvmStatic @AfterClass fun stopServer() = CloudXTestSupport.stopServer()
    }
}
