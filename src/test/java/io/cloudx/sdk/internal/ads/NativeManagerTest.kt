/*
 * Tests NativeManager against the test SDK's server under Robolectric, covering rendering, clicks,
 * revenue, expiry timing and adapter errors. loadedManager initializes the SDK and takes only the
 * ad loader from a factory-made manager. It wraps that loader in a new NativeManager fed by the
 * test's own lifecycle flow, so tests can emit ON_STOP and ON_START themselves. Every listener
 * callback appends a short tag to events, and each test checks that list in order. The server runs
 * once per class, and each test destroys its manager at the end.
 */
package io.cloudx.sdk.internal.ads

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.CloudXTestSupport
import io.cloudx.sdk.CloudXTestSupport.await
import io.cloudx.sdk.internal.CloudXAdDto
import io.cloudx.sdk.internal.ads.nativead.NativeAdapterDelegate
import io.cloudx.sdk.internal.ads.nativead.NativeManager
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableSharedFlow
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
class NativeManagerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<String>()
    private var loaded: CloudXAd? = null
    private var revenues = 0
    /**
     * The extra buffer lets tryEmit from the test thread succeed even if the manager's collector
     * hasn't yet taken the previous event.
     */
    private val lifecycle = MutableSharedFlow<Lifecycle.Event>(extraBufferCapacity = 4)

    /**
     * Every slot of the ad view is filled, so rendering has a target for each field and the first
     * test can read all of them back.
     */
    private val adView = CloudXNativeAdView(activity).apply {
        titleView = TextView(activity)
        bodyView = TextView(activity)
        advertiserView = TextView(activity)
        callToActionView = Button(activity)
        iconView = ImageView(activity)
        starRatingContentViewGroup = FrameLayout(activity)
        mediaContentViewGroup = FrameLayout(activity)
    }

    private fun loadedManager(): NativeManager {
        val sdk = CloudXTestSupport.initialize()
        // The !! makes setup fail at once if the test config has no native unit named native-main.
        val made = sdk.nativeManagerFactory.createNativeManager(activity, sdk.config.adUnit<Config.AdUnit.Native>("native-main")!!)
        // Only the loader is reused, so this manager listens to the test's lifecycle flow instead
        // of the real app lifecycle.
        val manager = NativeManager("native-main", made.adLoader, appLifecycleEvents = lifecycle)
        manager.nativeAdListener = object : CloudXNativeAdListener {
            override fun onNativeAdLoaded(adView: CloudXNativeAdView?, cloudXAd: CloudXAd) { loaded = cloudXAd; events += "loaded" }
            override fun onNativeAdLoadFailed(adUnitId: String, cloudXError: CloudXError) { events += "failed ${cloudXError.code}" }
            override fun onNativeAdClicked(cloudXAd: CloudXAd) { events += "clicked" }
            override fun onNativeAdClosed(cloudXAd: CloudXAd) { events += "closed" }
            override fun onNativeAdExpired(cloudXAd: CloudXAd) { events += "expired" }
        }
        manager.revenueListener = CloudXAdRevenueListener { revenues++ }
        manager.load(adView)
        // Blocks until the first callback of either kind arrives; tests then assert that it was
        // "loaded" and not a failure.
        await { events.isNotEmpty() }
        return manager
    }

    @Test
    fun nativeAdLoadsIntoItsView() {
        val manager = loadedManager()
        assertEquals(listOf("loaded"), events)
        assertEquals("Castle Siege", adView.titleView!!.text)
        assertEquals("Build your castle", adView.bodyView!!.text)
        assertEquals("", adView.advertiserView!!.text)
        assertEquals("Install", (adView.callToActionView as Button).text)
        assertEquals(View.VISIBLE, adView.iconView!!.visibility)
        assertTrue(adView.iconView!!.drawable is ColorDrawable)
        // The star rating is rendered as a RatingBar added as the first child of its group,
        // holding the ad's 4.5.
        assertEquals(4.5f, (adView.starRatingContentViewGroup!!.getChildAt(0) as RatingBar).rating)
        assertEquals(View.GONE, adView.mediaContentViewGroup!!.visibility)
        adView.callToActionView!!.performClick()
        // The click callback is delivered through the main looper, so the looper must run before
        // events shows "clicked".
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("loaded", "clicked"), events)
        assertEquals(1, revenues)

        // Once the ad is destroyed, rendering it again is reported through onNativeAdLoadFailed
        // with AD_NOT_READY instead of drawing.
        manager.destroyAd(loaded!!)
        manager.render(adView, loaded!!)
        assertEquals("failed AD_NOT_READY", events.last())
        manager.destroy()
    }

    @Test
    fun staleAdIsNotRendered() {
        val manager = loadedManager()
        val dto = loaded as CloudXAdDto
        // The copy differs only in revenue, yet it is refused: the manager compares the whole ad
        // with the one it holds. Rendering the original afterwards adds no failure, so the count
        // stays at 1.
        manager.render(adView, dto.copy(revenue = dto.revenue + 1))
        assertEquals("failed AD_NOT_READY", events.last())
        manager.render(adView, dto)
        assertEquals(1, events.count { it.startsWith("failed") })
        manager.destroy()
    }

    @Test
    fun expiryPausesInTheBackground() {
        val manager = loadedManager()
        ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES)
        lifecycle.tryEmit(Lifecycle.Event.ON_STOP)
        // 70 minutes pass in total, but nothing expires while stopped. The expiry arrives as soon
        // as ON_START is processed, with no further time advanced.
        ShadowLooper.idleMainLooper(40, TimeUnit.MINUTES)
        assertEquals(listOf("loaded"), events)
        lifecycle.tryEmit(Lifecycle.Event.ON_START)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("loaded", "expired"), events)
        manager.destroy()
    }

    @Test
    fun expiryFiresAfterAnHourInTheForeground() {
        val manager = loadedManager()
        // Nothing fires at 59 minutes; the 60th minute triggers expired, so the foreground
        // lifetime is exactly one hour.
        ShadowLooper.idleMainLooper(59, TimeUnit.MINUTES)
        assertEquals(listOf("loaded"), events)
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES)
        assertEquals(listOf("loaded", "expired"), events)
        manager.destroy()
    }

    @Test
    fun adapterErrorAfterLoadDestroysTheAd() {
        val manager = loadedManager()
        // The private currentDelegate is read by reflection so the test can raise an error as the
        // adapter would; renaming that field breaks this test.
        val delegate = NativeManager::class.java.getDeclaredField("currentDelegate").apply { isAccessible = true }.get(manager) as NativeAdapterDelegate
        delegate.onAdError(CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError("gone"))
        ShadowLooper.idleMainLooper()
        // An error after the load is reported as a load failure carrying the adapter's code, and
        // the ad is dropped, so the render below gets AD_NOT_READY.
        assertEquals("failed ADAPTER_AD_EXPIRED", events.last())
        manager.render(adView, loaded!!)
        assertEquals("failed AD_NOT_READY", events.last())
        manager.destroy()
    }

    companion object {
        @JvmStatic @BeforeClass fun startServer() = CloudXTestSupport.startServer()
        @JvmStatic @AfterClass fun stopServer() = CloudXTestSupport.stopServer()
    }
}
