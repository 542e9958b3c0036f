// STAND-IN for the Adjust SDK (an attribution service that no machine here reaches): the members
// the app calls. It logs what it is given (tag "Adjust"); the attribution it answers is the
// setting `adjust.attribution` (a JSON object of trackerName, network, campaign, adgroup,
// creative), an organic install when that is not set, and none before initSdk.
package com.adjust.sdk

import android.content.Context
import android.util.Log
import org.json.JSONObject

class AdjustConfig(val context: Context, val appToken: String, val environment: String, val allowSuppressLogLevel: Boolean) {
    var costDataInAttribution = false
        private set

    fun enableCostDataInAttribution() {
        costDataInAttribution = true
    }
}

class AdjustEvent(val eventToken: String) {
    var revenue: Double? = null
        private set
    var currency: String? = null
        private set

    fun setRevenue(revenue: Double, currency: String) {
        this.revenue = revenue
        this.currency = currency
    }
}

class AdjustAttribution(
    val trackerName: String,
    val network: String,
    val campaign: String,
    val adgroup: String,
    val creative: String,
    val fbInstallReferrer: String
)

fun interface OnAttributionReadListener {
    fun onAttributionRead(attribution: AdjustAttribution?)
}

object Adjust {
    private const val TAG = "Adjust"
    private var config: AdjustConfig? = null

    @JvmStatic
    fun initSdk(adjustConfig: AdjustConfig) {
        config = adjustConfig
        // Only stores the config for getAttribution and logs it. The real Adjust SDK also starts
        // session tracking and reports the install to Adjust's servers.
        Log.i(TAG, "initSdk token=${adjustConfig.appToken} environment=${adjustConfig.environment} costData=${adjustConfig.costDataInAttribution}")
    }

    @JvmStatic
    fun trackEvent(event: AdjustEvent) {
        Log.i(TAG, "event ${event.eventToken}" + (event.revenue?.let { " revenue=$it ${event.currency}" } ?: ""))
    }

    @JvmStatic
    fun trackAdRevenue(adRevenue: AdjustAdRevenue) {
        Log.i(TAG, "adRevenue $adRevenue")
    }

    @JvmStatic
    fun getAttribution(listener: OnAttributionReadListener) {
        if (config == null) return listener.onAttributionRead(null)
        val json = JSONObject(System.getProperty("adjust.attribution") ?: "{\"trackerName\":\"Organic\",\"network\":\"Organic\"}")
        listener.onAttributionRead(AdjustAttribution(
            json.optString("trackerName"), json.optString("network"), json.optString("campaign"),
            json.optString("adgroup"), json.optString("creative"), json.optString("fbInstallReferrer")
        ))
    }
}
