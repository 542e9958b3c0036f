/*
 * Robolectric tests of the banner manager against the local server. A visible banner must show and
 * refresh, a hidden one must make no bid requests until it is visible, and bids that cannot render
 * must end in NO_FILL. Each test instance has its own slot and visibility flow. manager()
 * initializes the SDK, stores its SdkContext for bidRequests, and builds the manager.
 */
package io.cloudx.sdk.internal.ads

import android.app.Activity
import android.webkit.WebView
import android.widget.FrameLayout
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXTestSupport
import io.cloudx.sdk.CloudXTestSupport.await
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.banner.BannerManager
import io.cloudx.sdk.internal.ads.banner.CXAdViewContainer
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.SdkContext
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BannerManagerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val slot = FrameLayout(activity).also { activity.setContentView(it) }
    /**
     * Tests set this before calling manager(), so the manager starts with the chosen visibility.
     */
    private val visible = MutableStateFlow(true)
    private lateinit var sdk: SdkContext

    private fun manager(adUnitId: String, adType: AdType = AdType.Banner.Standard): BannerManager {
        sdk = CloudXTestSupport.initialize()
        return sdk.bannerManagerFactory.createBannerManager(
            activity, sdk.config.adUnit<Config.AdUnit.Banner>(adUnitId)!!, adType, CXAdViewContainer(slot), visible, { "home" }, { null }, { emptyMap() },
        )
    }

    /**
     * Counts every bid_request event the tracker holds, so tests compare counts before and after a
     * step rather than absolute values.
     */
    private fun bidRequests() = sdk.eventTracker.events.count { it.second == "bid_request" }

    @Test
    fun visibleBannerShowsAndRefreshes() {
        val manager = manager("banner-main")
        await { slot.childCount == 1 }
        val first = slot.getChildAt(0)
        assertTrue(first is WebView)
        assertEquals("impression", sdk.eventTracker.events.last().second)
        // The placement lambda's "home" must reach the impression's sdk.placement parameter.
        assertEquals("home", sdk.trackingFieldResolver.sdkParams(sdk.eventTracker.events.last().first)["sdk.placement"])

        // Advances the looper by 30 s of its own time so a refresh can run, then waits for a
        // different view.
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS)
        await { slot.getChildAt(0) !== first }
        assertEquals(1, slot.childCount)
        assertNotSame(first, manager.current)
        manager.destroy()
        assertEquals(0, slot.childCount)
    }

    @Test
    fun hiddenBannerDoesNotLoadUntilShownAgain() {
        visible.value = false
        val manager = manager("banner-main")
        val before = bidRequests()
        // Two minutes of looper time, a real sleep for background work and one more idle; no bid
        // request may appear while hidden.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.MINUTES)
        Thread.sleep(200)
        ShadowLooper.idleMainLooper()
        assertEquals(before, bidRequests())
        assertEquals(0, slot.childCount)

        visible.value = true
        await { slot.childCount == 1 }
        visible.value = false
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.MINUTES)
        Thread.sleep(200)
        ShadowLooper.idleMainLooper()
        // Showing the banner once caused exactly one request, and hiding it again stops refreshes,
        // so the count stays at before + 1.
        assertEquals(before + 1, bidRequests())
        manager.destroy()
    }

    @Test
    fun bidsThatCannotBeShownEndInNoFill() {
        visible.value = false
        val manager = manager("mrec-main", AdType.Banner.MREC)
        // Calls the loader directly under runBlocking; the cast fails the test if the result is a
        // Success.
        val result = runBlocking { manager.adLoader.load() } as CXResult.Failure
        assertEquals(CloudXErrorCode.NO_FILL, result.error.code)
        // The NO_FILL keeps the cause that stopped the bid from showing, here a
        // NullPointerException.
        assertTrue(result.error.cause is NullPointerException)
        manager.destroy()
    }

    companion object {
        @JvmStatic @BeforeClass fun startServer() = CloudXTestSupport.startServer()
        @JvmStatic @AfterClass fun stopServer() = CloudXTestSupport.stopServer()
    }
}
