// STAND-IN for the InMobi SDK (an ad network's client; its servers are not reachable here): the
// members the adapter calls. It keeps the privacy choices it is given. Its full-screen ads fill
// from what they are given: bid markup reads as "<placement>:<creative>" and fills only the
// placement it names; a load without markup fills any placement. A shown ad is a dialog whose
// close button ends it; a rewarded one unlocks its rewards on close.
package com.inmobi.sdk

import android.util.Log
import org.json.JSONObject

object InMobiSdk {
    /** The GDPR consent last given, or null when none was. */
    @Volatile
    var partnerGDPRConsent: JSONObject? = null
        private set

    @JvmStatic
    fun setPartnerGDPRConsent(consent: JSONObject) {
        partnerGDPRConsent = consent
        Log.i("InMobi", "GDPR consent $consent")
    }
}
