/*
 * Robolectric tests of the Magnite adapter against the local server. They check the ids that
 * initialization stores and what the bid request carries, rewarded and banner loads, and load
 * errors from bad extras or an uninitialized SDK. They also check how error messages map to CloudX
 * codes. Tests that need the SDK call CloudXTestSupport.initialize, which idles the main looper
 * until CloudX reports initialized. They then drive the public ad APIs or the adapter factories
 * directly.
 */
package io.cloudx.adapter.magnite

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import com.magnite.sdk.ads.banner.BannerBase
import io.cloudx.sdk.FullscreenRecorder
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXTestSupport
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.banner.CXAdViewContainer
import io.cloudx.sdk.internal.config.Config
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MagniteAdapterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun initStoresTheIdsAndTheBidRequestCarriesThem() {
        val sdk = CloudXTestSupport.initialize()
        // The snapshot is compared as a whole, so any change to the stored ids or to the order of
        // the two zone ids fails here.
        assertEquals(MagniteAdapterState.Snapshot("3001", "2001", listOf("4001", "4002")), MagniteAdapterState.getSnapshot())
        assertEquals(listOf("loaded Magnite", "displayed", "revenue ${3.1 / 1000}", "hidden"), FullscreenRecorder().loadAndShow("magnite-interstitial", false, activity))
        // Takes the newest bid_request event and rebuilds its request JSON from the event's first
        // element, so the check covers the request just made for this interstitial.
        val request = sdk.trackingFieldResolver.requestData(sdk.eventTracker.events.last { it.second == "bid_request" }.first)!!
        val bidder = request.getJSONArray("imp").getJSONObject(0).getJSONObject("ext").getJSONObject("prebid").getJSONObject("bidder").getJSONObject("magnite")
        // The bidder object holds the ids as JSON numbers even though the snapshot stores strings,
        // and holds zoneId 4001, only one of the two stored zone ids.
        assertEquals("{\"accountId\":3001,\"siteId\":2001,\"zoneId\":4001}", bidder.toString())
        assertTrue(request.getJSONObject("ext").getJSONObject("cloudx").getJSONObject("adapter_extras").getJSONObject("Magnite").getString("bid_token").isNotEmpty())
    }

    @Test
    fun rewardedRewardsOnClose() {
        CloudXTestSupport.initialize()
        assertEquals(listOf("loaded Magnite", "displayed", "revenue ${3.3 / 1000}", "rewarded 5 gems", "hidden"),
            FullscreenRecorder().loadAndShow("magnite-rewarded", true, activity))
    }

    @Test
    fun bannerLoadsIntoItsSlot() {
        val sdk = CloudXTestSupport.initialize()
        // The slot becomes the activity's content view, so the banner attaches to a real, laid-out
        // hierarchy.
        val slot = FrameLayout(activity).also { activity.setContentView(it) }
        // The visibility flow starts as true, so loading can begin at once; the first lambda gives
        // no placement, and the others return null and an empty map.
        val manager = sdk.bannerManagerFactory.createBannerManager(activity, sdk.config.adUnit<Config.AdUnit.Banner>("magnite-banner")!!,
            AdType.Banner.Standard, CXAdViewContainer(slot), MutableStateFlow(true), { null }, { null }, { emptyMap() })
        CloudXTestSupport.await { slot.childCount == 1 }
        assertEquals("BANNER 320x50: Magnite banner: Castle Siege", (slot.getChildAt(0) as BannerBase).text)
        // Destroying the manager stops it before the next test reuses the SDK.
        manager.destroy()
    }

    @Test
    fun loadErrorsForAMissingPlacementAndAnUninitializedSdk() {
        CloudXTestSupport.initialize()
        val errors = mutableListOf<CloudXError>()
        val listener = object : CloudXRewardedAdapterListener {
            override fun onUserRewarded(reward: CloudXReward) {}
            override fun onAdLoaded() {}
            override fun onAdError(cloudXError: CloudXError) { errors += cloudXError }
            override fun onAdDisplayed() {}
            override fun onAdImpression() {}
            override fun onAdClicked() {}
            override fun onAdHidden() {}
        }
        fun load(extras: Bundle) = RewardedFactory.create(
            CloudXRewardedAdapterParams(activity, "", extras, CloudXReward("gems", 1), "3.2.0", CXLogger.forComponent("test"), listener)
        ).load(CloudXAdapterLoadParams())
        // There are two bad extras, an empty Bundle and then an empty zone_id with placement_id
        // "9"; each must give ADAPTER_INVALID_SERVER_EXTRAS.
        load(Bundle())
        load(Bundle().apply { putString("zone_id", "") ; putString("placement_id", "9") })
        // Reads the adapter Initializer's private AtomicBoolean by reflection so the test can mark
        // the SDK uninitialized; renaming that field breaks this test.
        val initialized = Initializer::class.java.getDeclaredField("initialized").apply { isAccessible = true }.get(Initializer) as java.util.concurrent.atomic.AtomicBoolean
        initialized.set(false)
        // While initialized is false, a valid placement fails with ADAPTER_NOT_INITIALIZED. After
        // true is restored, the same load adds no error, which makes three errors in all.
        load(Bundle().apply { putString("placement_id", "4009") })
        initialized.set(true)
        load(Bundle().apply { putString("placement_id", "4009") })
        assertEquals(listOf(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS, CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS, CloudXErrorCode.ADAPTER_NOT_INITIALIZED),
            errors.map { it.code })
    }

    @Test
    fun errorMessagesMapToTheirCodes() {
        // Messages map by their text. Null and unmatched text fall to ADAPTER_INTERNAL_ERROR, and
        // an empty response with status 503 counts as no fill, not as a server error.
        fun code(message: String?) = resolveStringError(message).code
        assertEquals(CloudXErrorCode.ADAPTER_INTERNAL_ERROR, code(null))
        assertEquals(CloudXErrorCode.ADAPTER_NO_FILL, code("Empty response, status 503"))
        assertEquals(CloudXErrorCode.ADAPTER_NO_FILL, code("HTTP 204"))
        assertEquals(CloudXErrorCode.ADAPTER_SERVER_ERROR, code("Request failed, status 502"))
        assertEquals(CloudXErrorCode.ADAPTER_AD_NOT_READY, code("Ad Not Ready"))
        assertEquals(CloudXErrorCode.ADAPTER_AD_EXPIRED, code("ad expired"))
        assertEquals(CloudXErrorCode.ADAPTER_NO_CONNECTION, code("Network unreachable"))
        assertEquals(CloudXErrorCode.ADAPTER_INTERNAL_ERROR, code("something else"))
        // The error message keeps the original text behind a [Magnite] prefix.
        assertEquals("[Magnite] HTTP 204", resolveStringError("HTTP 204").message)
    }

    companion object {
        @JvmStatic @BeforeClass fun startServer() = CloudXTestSupport.startServer()
        @JvmStatic @AfterClass fun stopServer() = CloudXTestSupport.stopServer()
    }
}
