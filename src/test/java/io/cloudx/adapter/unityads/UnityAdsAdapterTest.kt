/*
 * Robolectric tests of the Unity Ads adapter. They cover full-screen ads with its bid token in the
 * bid request, and banners sized by slot type or by the requested size. They also cover how
 * Initializer handles repeat and overlapping calls. Besides the public CloudX path, the tests call
 * AdViewFactory and Initializer directly with hand-built params and listeners. To rerun
 * initialization, they reset Initializer's private initialized flag by reflection.
 */
package io.cloudx.adapter.unityads

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import io.cloudx.sdk.FullscreenRecorder
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXTestSupport
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializationListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.banner.CXAdViewContainer
import io.cloudx.sdk.internal.config.Config
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class UnityAdsAdapterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val logger = CXLogger.forComponent("test")

    @Test
    fun fullScreenAdsLoadAndShowWithTheTokenInTheBidRequest() {
        val sdk = CloudXTestSupport.initialize()
        assertEquals(listOf("loaded Unity Ads", "displayed", "revenue ${2.8 / 1000}", "hidden"), FullscreenRecorder().loadAndShow("unity-interstitial", false, activity))
        val request = sdk.trackingFieldResolver.requestData(sdk.eventTracker.events.last { it.second == "bid_request" }.first)!!
        // adapter_extras keys the adapter by its display name, "Unity Ads" with a space; the test
        // checks only that the token is not empty.
        assertTrue(request.getJSONObject("ext").getJSONObject("cloudx").getJSONObject("adapter_extras").getJSONObject("Unity Ads").getString("bid_token").isNotEmpty())
        assertEquals(listOf("loaded Unity Ads", "displayed", "revenue ${3.4 / 1000}", "rewarded 5 gems", "hidden"),
            FullscreenRecorder().loadAndShow("unity-rewarded", true, activity))
    }

    @Test
    fun bannersTakeTheirSlotSize() {
        val sdk = CloudXTestSupport.initialize()
        val unit = sdk.config.adUnit<Config.AdUnit.Banner>("unity-banner")!!
        // Each pass makes a fresh slot as the content view, waits for one child and destroys the
        // manager, so Standard must render 320x50 and MREC 300x250, each into an empty slot.
        for ((type, size) in listOf(AdType.Banner.Standard to "320x50", AdType.Banner.MREC to "300x250")) {
            val slot = FrameLayout(activity).also { activity.setContentView(it) }
            val manager = sdk.bannerManagerFactory.createBannerManager(activity, unit, type, CXAdViewContainer(slot), MutableStateFlow(true), { null }, { null }, { emptyMap() })
            CloudXTestSupport.await { slot.childCount == 1 }
            assertEquals("$size: Unity banner: Castle Siege", (slot.getChildAt(0) as TextView).text)
            manager.destroy()
        }
        val views = mutableListOf<Any>()
        val listener = object : CloudXAdViewAdapterListener {
            override fun onAdLoaded(view: View) { views += view }
            override fun onAdError(cloudXError: CloudXError) { views += cloudXError.code }
            override fun onAdDisplayed() {}
            override fun onAdImpression() {}
            override fun onAdClicked() {}
        }
        fun load(extras: Bundle) = AdViewFactory.create(
            CloudXAdViewAdapterParams(activity, "", extras, emptyMap(), CloudXAdViewSize(728, 90), "3.2.0", logger, listener)
        ).load(CloudXAdapterLoadParams())
        // Direct loads, one with a Leaderboard placement at 728x90 and one with an empty Bundle.
        // After the looper idles, the test expects the error first and the 728x90 view second in
        // views.
        load(Bundle().apply { putString("placementId", "Leaderboard") })
        load(Bundle())
        ShadowLooper.idleMainLooper()
        assertEquals("728x90: Unity Ads Leaderboard", (views[1] as TextView).text)
        assertEquals(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS, views[0])
    }

    @Test
    fun initRunsOnceAndRefusesASecondCallWhileRunning() {
        CloudXTestSupport.initialize()
        val results = mutableListOf<String>()
        val listener = object : CloudXAdapterInitializationListener {
            override fun onInitialized() { results += "ok" }
            override fun onInitializationFailed(cloudXError: CloudXError) { results += cloudXError.code.name }
        }
        fun init(extras: Bundle) = Initializer.initialize(CloudXAdapterInitParams(activity, extras, false, "3.2.0", logger, listener))
        val game = Bundle().apply { putString("gameId", "5001") }
        // The first call must report ok without any looper idle.
        init(game)
        assertEquals(listOf("ok"), results)

        val initialized = Initializer::class.java.getDeclaredField("initialized").apply { isAccessible = true }.get(Initializer) as AtomicBoolean
        initialized.set(false)
        init(Bundle())
        // After the reset, empty extras give ADAPTER_INVALID_SERVER_EXTRAS. This valid call
        // records nothing yet, and the next one, made while it is still pending, gets
        // ADAPTER_INITIALIZATION_ERROR.
        init(game)
        init(game)
        assertEquals(listOf("ok", "ADAPTER_INVALID_SERVER_EXTRAS", "ADAPTER_INITIALIZATION_ERROR"), results)
        // Idling delivers the pending ok; the call after it reports ok too, which gives ok,
        // INVALID, INIT_ERROR, ok, ok.
        ShadowLooper.idleMainLooper()
        init(game)
        assertEquals(listOf("ok", "ADAPTER_INVALID_SERVER_EXTRAS", "ADAPTER_INITIALIZATION_ERROR", "ok", "ok"), results)
    }

    companion object {
        @JvmStatic @BeforeClass fun startServer() = CloudXTestSupport.startServer()
        @JvmStatic @AfterClass fun stopServer() = CloudXTestSupport.stopServer()
    }
}
