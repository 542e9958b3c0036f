// STAND-IN for the YF data agent (an analytics service that no machine here reaches): the members
// the app calls. Each event and user property is one log line (tag "YFDataAgent"); init succeeds
// once it has the application.
package com.fineboost.sdk.dataacqu

import android.app.Application
import android.util.Log
import com.fineboost.sdk.dataacqu.listener.AcquInitCallBack
import org.json.JSONObject

object YFDataAgent {
    private const val TAG = "YFDataAgent"
    private var logSwitch = false

    @JvmStatic
    fun setLogSwitch(on: Boolean) {
        logSwitch = on
    }

    @JvmStatic
    fun init(application: Application, callBack: AcquInitCallBack) {
        Log.i(TAG, "init ${application.packageName} log=$logSwitch")
        callBack.onInitSuccess()
    }

    private fun track(what: String, vararg fields: Any) = Log.i(TAG, "$what ${fields.joinToString(" ")}")

    @JvmStatic fun trackEvents(eventId: String, eventData: String) = track("event", eventId, eventData)
    @JvmStatic fun trackUserSetOnce(data: String) = track("userSetOnce", data)
    @JvmStatic fun trackUserSet(data: String) = track("userSet", data)
    @JvmStatic fun trackUserAdd(data: String) = track("userAdd", data)
    @JvmStatic fun trackAttributionUserOnce(network: String, trackerName: String) = track("attributionUserOnce", network, trackerName)

    @JvmStatic
    fun trackAdLoadEvent(union: String, placement: String, source: String, adType: String, advertiser: String, other: JSONObject) =
        track("adLoad", union, placement, source, adType, advertiser, other)

    @JvmStatic
    fun trackAdShowEvent(union: String, placement: String, source: String, adType: String, advertiser: String, ecpm: Int, currency: String, other: JSONObject) =
        track("adShow", union, placement, source, adType, advertiser, ecpm, currency, other)

    @JvmStatic
    fun trackAdClickEvent(union: String, placement: String, source: String, adType: String, advertiser: String, ecpm: Int, currency: String, other: JSONObject) =
        track("adClick", union, placement, source, adType, advertiser, ecpm, currency, other)

    @JvmStatic
    fun trackAdPlayStartEvent(union: String, placement: String, source: String, adType: String, advertiser: String, ecpm: Int, currency: String, other: JSONObject) =
        track("adPlayStart", union, placement, source, adType, advertiser, ecpm, currency, other)

    @JvmStatic
    fun trackAdPlayEndEvent(union: String, placement: String, source: String, adType: String, advertiser: String, ecpm: Int, currency: String, duration: Int, playOver: Boolean, other: JSONObject) =
        track("adPlayEnd", union, placement, source, adType, advertiser, ecpm, currency, duration, playOver, other)
}
