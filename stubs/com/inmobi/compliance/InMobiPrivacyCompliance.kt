// STAND-IN for the InMobi SDK's privacy compliance (see InMobiSdk.kt).
package com.inmobi.compliance

import android.util.Log

object InMobiPrivacyCompliance {
    /** The do-not-sell choice last given, or null when none was. */
    @Volatile
    var doNotSell: Boolean? = null
        private set

    @JvmStatic
    fun setDoNotSell(doNotSell: Boolean) {
        this.doNotSell = doNotSell
        Log.i("InMobi", "do not sell $doNotSell")
    }
}
