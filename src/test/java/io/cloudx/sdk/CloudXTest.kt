package io.cloudx.sdk

import android.app.Activity
import android.widget.Button
import android.widget.FrameLayout
import com.sun.net.httpserver.HttpServer
import io.cloudx.sdk.internal.initialization.InitializationService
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
import org.robolectric.shadows.ShadowLooper
import standin.CloudXServer

@RunWith(RobolectricTestRunner::class)
class CloudXTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()

    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
        assertTrue("timed out; events: $events", done())
    }

    private fun initialize() {
        var result: String? = null
        CloudX.initialize(app, CloudXInitializationConfiguration.builder("YOUR_CLOUDX_APP_KEY").build(), object : CloudXInitializationListener {
            override fun onInitialized(configuration: CloudXSdkConfiguration) { result = "ok ${configuration.accountId}" }
            override fun onInitializationFailed(cloudXError: CloudXError) { result = cloudXError.formattedMessage }
        })
        await { result != null }
        assertEquals("ok 1001", result)
    }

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

        val request = InitializationService.sdk!!.trackingFieldResolver.let { r ->
            InitializationService.sdk!!.eventTracker.events.first().first.let { r.requestData(it)!! }
        }
        val imp = request.getJSONArray("imp").getJSONObject(0)
        assertEquals("YOUR_CLOUDX_INTERSTITIAL_AD_UNIT_ID", imp.getString("tagid"))
        assertEquals("interstitial", imp.getJSONObject("ext").getJSONObject("cx").getString("format"))
        println(request.toString(2))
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

    companion object {
        private lateinit var server: HttpServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = CloudXServer.start()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop(0)
    }
}
