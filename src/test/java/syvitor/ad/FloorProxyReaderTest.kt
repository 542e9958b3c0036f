/*
 * Tests the floor-proxy readers on AdMob interstitials loaded under Robolectric, where each of the
 * three ad unit ids yields an ad with different results. load idles the main looper so the load
 * callback runs, and fails through the !! if no ad was set. computeFloorProxy takes the proxy from
 * the probe floors fired in the instance names. computeFloorProxyFromParameter raises that proxy
 * to a given bidder floor.
 */
package syvitor.ad

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class FloorProxyReaderTest {
    private fun load(adUnitId: String): InterstitialAd {
        var loaded: InterstitialAd? = null
        InterstitialAd.load(RuntimeEnvironment.getApplication(), adUnitId, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) { loaded = ad }
        })
        ShadowLooper.idleMainLooper()
        return loaded!!
    }

    @Test
    fun probeFloorsComeFromTheInstanceNames() {
        val result = computeFloorProxy(load("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID_1"))
        // Probes 300 and 500 fired; the proxy is the lowest, 300, from the instance
        // Probe_F300_inter.
        assertEquals(listOf(300, 500), result.firedProbeFloors)
        assertEquals(300, result.proxyPrice)
        assertEquals("Probe_F300_inter", result.winnerInstanceName)
        assertEquals("MG_Interstitial_High", result.mgName)
        // Unit 3 gives an ad from which no proxy price is derived.
        assertNull(computeFloorProxy(load("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID_3")).proxyPrice)
    }

    @Test
    fun parameterFloorsAreRaisedToTheBidderFloor() {
        val ad = load("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID_1")
        // A bidder floor of 200, below the fired 300, leaves the proxy at 300.
        assertEquals(300, computeFloorProxyFromParameter(ad, 200).proxyPrice)
        val clamped = computeFloorProxyFromParameter(ad, 400)
        assertEquals(300, clamped.lowestFired)
        // A floor of 400 keeps lowestFired at 300 but raises the proxy to 400.
        assertEquals(400, clamped.proxyPrice)
        // Unit 2 gives no proxy even with a 400 floor, because there is no fired floor to raise.
        assertNull(computeFloorProxyFromParameter(load("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID_2"), 400).proxyPrice)
    }
}
