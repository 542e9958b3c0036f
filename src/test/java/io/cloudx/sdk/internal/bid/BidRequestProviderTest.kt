/*
 * Tests the JSON bid request that BidRequestProvider builds for rewarded and MREC slots under
 * different privacy states. PrivacyService reads the IAB TCF keys from the app's default
 * SharedPreferences, which tests write between requests. User key-values and the hashed user id
 * come from the process-wide SdkKeyValueState, which clear resets after each test so they don't
 * leak into the next. request builds a new provider every time, so a preference change shows up in
 * the very next request.
 */
package io.cloudx.sdk.internal.bid

import android.content.Context
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.geo.GeoInfo
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.state.SdkKeyValueState
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BidRequestProviderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)

    @After
    fun clear() {
        SdkKeyValueState.userKeyValues.clear()
        SdkKeyValueState.setHashedUserId(null)
    }

    private fun request(adType: AdType = AdType.Rewarded): JSONObject = runBlocking {
        // The geo fixture is latitude 12.345, longitude 67.891 and country USA.
        BidRequestProvider(context, SessionMetricsTracker(), emptyMap(), GeoInfo(12.345f, 67.891f, mapOf("country" to "USA")), PrivacyService(prefs), "session-1")
            .createBidRequest(BidRequestProvider.Params("unit-1", adType, "acc", "key", "app", 1500), "auction-1")
    }

    @Test
    fun withoutAnAdvertisingIdTrackingIsLimitedAndTheIfaAnonymous() {
        val device = request().getJSONObject("device")
        // With no advertising ID available, ifa falls back to the anonymous value, lmt and dnt are
        // set to 1, and device gets no ext.
        assertEquals(AdvertisingIdProvider.ANONYMOUS_ADVERTISING_ID, device.getString("ifa"))
        assertEquals(1, device.getInt("lmt"))
        assertEquals(1, device.getInt("dnt"))
        assertFalse(device.has("ext"))
    }

    @Test
    fun personalDataIsSentOnlyWithoutPrivacyRestrictions() {
        SdkKeyValueState.userKeyValues["level"] = "7"
        SdkKeyValueState.setHashedUserId("hash-1")
        val open = request()
        // The 12.345f latitude is sent rounded to two decimals, 12.35.
        assertEquals(12.35, open.getJSONObject("device").getJSONObject("geo").getDouble("lat"), 0.0)
        assertEquals("7", open.getJSONObject("user").getJSONObject("ext").getJSONObject("data").getString("level"))
        assertEquals("hash-1", open.getJSONObject("user").getJSONObject("ext").getJSONArray("eids").getJSONObject(0)
            .getJSONArray("uids").getJSONObject(0).getString("id"))

        // GDPR applies and the first purpose is not consented, so the next request runs in
        // restricted mode with TC string "tc".
        prefs.edit().putInt("IABTCF_gdprApplies", 1).putString("IABTCF_PurposeConsents", "0").putString("IABTCF_TCString", "tc").commit()
        val restricted = request()
        val geo = restricted.getJSONObject("device").getJSONObject("geo")
        // In restricted mode ifa is emptied and the coordinates and geo type are removed, while
        // the country stays.
        assertEquals("", restricted.getJSONObject("device").getString("ifa"))
        assertFalse(geo.has("lat") || geo.has("lon") || geo.has("type"))
        assertEquals("USA", geo.getString("country"))
        assertEquals(1, restricted.getJSONObject("regs").getJSONObject("ext").getInt("gdpr"))
        // user.ext holds only the consent string, dropping both the key-value data and the eids.
        assertEquals("{\"consent\":\"tc\"}", restricted.getJSONObject("user").getJSONObject("ext").toString())

        // Granting the first purpose brings the hashed-id eids back, even though gdpr still
        // applies.
        prefs.edit().putString("IABTCF_PurposeConsents", "1").commit()
        assertTrue(request().getJSONObject("user").getJSONObject("ext").has("eids"))
    }

    @Test
    fun theImpressionFollowsTheAdType() {
        val rewarded = request().getJSONArray("imp").getJSONObject(0)
        // A rewarded impression is flagged with rwdd 1 and carries a video object.
        assertEquals(1, rewarded.getInt("rwdd"))
        assertTrue(rewarded.has("video"))
        val banner = request(AdType.Banner.MREC).getJSONArray("imp").getJSONObject(0)
        // An MREC is a 300-wide banner, not interstitial, with format mrec in ext.cx.
        assertEquals(300, banner.getJSONObject("banner").getInt("w"))
        assertEquals(0, banner.getInt("instl"))
        assertEquals("mrec", banner.getJSONObject("ext").getJSONObject("cx").getString("format"))
    }
}
