/*
 * Tests how AnalyticsManager routes calls by their type string to Adjust, Firebase or YFDataAgent,
 * observing each service through its log tag. It also checks that player tags and remote config
 * answers reach Unity through the Unity tag. Attribution and remote config values come from the
 * adjust.attribution and firebase.remoteconfig system properties. clearSettings removes those
 * properties after each test, because system properties outlive it.
 */
package syvitor.analytics

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AnalyticsManagerTest {
    private val manager = AnalyticsManager.getInstance()!!

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @After
    fun clearSettings() {
        System.clearProperty("adjust.attribution")
        System.clearProperty("firebase.remoteconfig")
    }

    @Test
    fun eventsReachTheServiceOfTheirType() {
        manager.onEvent("level_up", "adjust")
        manager.onEvent("level_start", "firebase")
        manager.onEvent("level_end", "yf_data")
        manager.onEvent("shop", "{\"coins\":5}", "yf_data")
        manager.onEvent("shop", "{\"coins\":5}", "adjust")
        manager.onUserSetOnce("{\"a\":1}", "yf_data")
        manager.onUserSet("{\"b\":2}", "yf_data")
        manager.onUserAdd("{\"c\":3}", "yf_data")
        manager.onUserAdd("{\"c\":3}", "firebase")
        // The last Adjust entry is still level_up, so the later Adjust call with parameters logged
        // nothing under that tag.
        assertEquals("event level_up", logs("Adjust").last())
        // A Firebase event without parameters logs an empty JSON object, and onUserAdd with type
        // firebase logs nothing.
        assertEquals(listOf("event level_start {}"), logs("Firebase"))
        assertEquals(listOf("event shop {\"coins\":5}", "userSetOnce {\"a\":1}", "userSet {\"b\":2}", "userAdd {\"c\":3}"),
            logs("YFDataAgent").drop(1))
    }

    @Test
    fun playerTagSendsTheCampaignToUnityAndTheServices() {
        System.setProperty("adjust.attribution", "{\"trackerName\":\"t1\",\"network\":\"Meta\",\"campaign\":\"spring\"}")
        manager.onPlayerTag("adjust")
        System.clearProperty("adjust.attribution")
        manager.onPlayerTag("adjust")
        // With attribution set, the campaign "spring" reaches Unity; once the property is cleared,
        // the callback sends "unknown".
        assertEquals(listOf("UACommunication.OnPlayerTagCallBack(spring)", "UACommunication.OnPlayerTagCallBack(unknown)"), logs("Unity"))
        assertEquals("spring", JSONObject(logs("YFDataAgent")[1].removePrefix("userSet ")).getString("campaign_name"))
        // The conversion event fills each missing attribution field with "unknown" and prints its
        // keys in alphabetical order.
        assertEquals("event adjust_conversion {adgroup=unknown, campaign=spring, creative=unknown, network=Meta}", logs("Firebase")[0])
    }

    @Test
    fun remoteConfigAnswersAdVersionOrEmptyOnFailure() {
        manager.getRemoteConfig("firebase")
        // The remote config answer is posted, so the looper must run before it reaches Unity.
        ShadowLooper.idleMainLooper()
        System.setProperty("firebase.remoteconfig", "{\"adVersion1\":\"B\"}")
        manager.getRemoteConfig("firebase")
        ShadowLooper.idleMainLooper()
        // Without the property the callback is empty; with adVersion1 set it carries that value,
        // B.
        assertEquals(listOf("UACommunication.OnRemoteConfigCallBack()", "UACommunication.OnRemoteConfigCallBack(B)"), logs("Unity"))
    }
}
