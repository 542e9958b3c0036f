/*
 * Robolectric tests of the InMobi adapter against a local server that the companion starts once
 * for the class. They cover full-screen load and show, how consent choices reach the InMobi SDK,
 * and errors from bad server extras. The first two tests initialize CloudX through
 * CloudXTestSupport. They then drive ads with FullscreenRecorder and compare its whole event list.
 */
package io.cloudx.adapter.inmobi

import android.app.Activity
import android.os.Bundle
import com.inmobi.compliance.InMobiPrivacyCompliance
import com.inmobi.sdk.InMobiSdk
import io.cloudx.sdk.FullscreenRecorder
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXTestSupport
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams
import io.cloudx.sdk.internal.CXLogger
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InMobiAdapterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun fullScreenAdsLoadAndShow() {
        CloudXTestSupport.initialize()
        // The events must arrive in listener order: loaded, displayed, revenue, then hidden after
        // the close click. Revenue is written as a Double division, so its text matches the Double
        // the callback prints.
        assertEquals(listOf("loaded InMobi", "displayed", "revenue ${2.6 / 1000}", "hidden"), FullscreenRecorder().loadAndShow("inmobi-interstitial", false, activity))
        assertEquals(listOf("loaded InMobi", "displayed", "revenue ${2.9 / 1000}", "rewarded 5 gems", "hidden"),
            FullscreenRecorder().loadAndShow("inmobi-rewarded", true, activity))
    }

    @Test
    fun privacyReachesInMobiOnlyForChoicesMade() {
        CloudXTestSupport.initialize()
        assertNull(InMobiSdk.partnerGDPRConsent)
        CloudX.setHasUserConsent(true)
        CloudX.setHasUserConsent(null)
        // The test requires that consent true reaches InMobi as a JSON flag and that the later
        // null call leaves it in place; doNotSell stays null because no choice was made for it.
        assertEquals("{\"gdpr_consent_available\":true}", InMobiSdk.partnerGDPRConsent.toString())
        assertNull(InMobiPrivacyCompliance.doNotSell)
    }

    @Test
    fun badServerExtrasEndInTheirError() {
        val errors = mutableListOf<CloudXErrorCode>()
        val listener = object : CloudXInterstitialAdapterListener {
            override fun onAdLoaded() {}
            override fun onAdError(cloudXError: CloudXError) { errors += cloudXError.code }
            override fun onAdDisplayed() {}
            override fun onAdImpression() {}
            override fun onAdClicked() {}
            override fun onAdHidden() {}
        }
        // An empty Bundle and a Bundle holding only placementId "banner-top" must each report
        // ADAPTER_INVALID_SERVER_EXTRAS through onAdError.
        for (extras in listOf(Bundle(), Bundle().apply { putString("placementId", "banner-top") })) {
            InterstitialFactory.create(CloudXInterstitialAdapterParams(activity, "", extras, "3.2.0", CXLogger.forComponent("test"), listener))
                .load(CloudXAdapterLoadParams())
        }
        assertEquals(listOf(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS, CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS), errors)
    }

    companion object {
        /**
         * The server lives for the whole class, so every test shares it and any state it holds.
         */
        @JvmStatic @BeforeClass fun startServer() = CloudXTestSupport.startServer()
        @JvmStatic @AfterClass fun stopServer() = CloudXTestSupport.stopServer()
    }
}
