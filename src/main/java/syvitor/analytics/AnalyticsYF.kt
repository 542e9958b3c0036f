/*
 * Forwards events, user properties, attribution and ad lifecycle events to YFDataAgent with their
 * arguments unchanged. initYF needs an Application and only logs whether setup succeeded, so later
 * track calls are made whether or not it worked. Event and user-property data travel as strings,
 * such as the JSON string AnalyticsAdjust builds. Ad events carry shared placement fields plus an
 * otherProp JSONObject for extra properties.
 */
package syvitor.analytics

import android.app.Application

import syvitor.base.utils.LogUtils

import com.fineboost.sdk.dataacqu.YFDataAgent
import com.fineboost.sdk.dataacqu.listener.AcquInitCallBack

import org.json.JSONObject

object AnalyticsYF {
    private val tag = "=== AnalyticsYF ==="
    fun initYF(application: Application){
        // The SDK's logging follows the same debug flag as LogUtils.
        YFDataAgent.setLogSwitch(LogUtils.isDebug)
        // Both callbacks only log; a failed init is not recorded, retried or reported to callers.
        YFDataAgent.init(application, object : AcquInitCallBack {
            override fun onInitSuccess() {
                LogUtils.d("$tag onInitSuccess ===>")
            }

            override fun onInitFailed(errorMsg: String) {
                LogUtils.d("$tag onInitFailed ===> errorMsg:$errorMsg")
            }
        })
    }

    /**
     * eventData is passed through as a string, without parsing or checking here.
     */
    fun onEvent(eventId:String,eventData:String){
        LogUtils.d("$tag onEvent ===> eventId:$eventId,eventData:$eventData")
        YFDataAgent.trackEvents(eventId,eventData)
    }

    /**
     * The set-once, set and add calls each forward eventData unchanged; AnalyticsManager reaches
     * them only for the YF_DATA type.
     */
    fun onUserSetOnce(eventData:String){
        YFDataAgent.trackUserSetOnce(eventData)
    }

    fun onUserSet(eventData:String){
        YFDataAgent.trackUserSet(eventData)
    }

    fun onUserAdd(eventData:String){
        YFDataAgent.trackUserAdd(eventData)
    }

    /**
     * A load event carries no eCPM or currency, unlike the show, click and play events.
     */
    fun onAdLoadEvent(adUnionType: String, placementId: String, sourceId: String, adType: String, advertiserType: String, otherProp: JSONObject){
        YFDataAgent.trackAdLoadEvent(adUnionType,placementId,sourceId,adType,advertiserType,otherProp)
    }

    /**
     * adEcpm is an Int and is forwarded with its currency exactly as given.
     */
    fun onAdShowEvent(adUnionType: String, placementId: String, sourceId: String, adType: String, advertiserType: String, adEcpm:Int,currency:String,otherProp: JSONObject){
        YFDataAgent.trackAdShowEvent(adUnionType,placementId,sourceId,adType,advertiserType,adEcpm,currency,otherProp)
    }

    fun onAdClickEvent(adUnionType: String, placementId: String, sourceId: String, adType: String, advertiserType: String, adEcpm:Int,currency:String,otherProp: JSONObject){
        YFDataAgent.trackAdClickEvent(adUnionType,placementId,sourceId,adType,advertiserType,adEcpm,currency,otherProp)
    }

    fun onAdPlayStartEvent(adUnionType: String, placementId: String, sourceId: String, adType: String, advertiserType: String, adEcpm:Int,currency:String,otherProp: JSONObject){
        YFDataAgent.trackAdPlayStartEvent(adUnionType,placementId,sourceId,adType,advertiserType,adEcpm,currency,otherProp)
    }

    /**
     * Adds the ad duration and whether playback finished to the fields used by the other ad
     * events.
     */
    fun onAdPlayEndEvent(adUnionType: String, placementId: String, sourceId: String, adType: String, advertiserType: String, adEcpm:Int,currency:String,adDuration:Int,adIsPlayOver:Boolean,otherProp: JSONObject){
        YFDataAgent.trackAdPlayEndEvent(adUnionType,placementId,sourceId,adType,advertiserType,adEcpm,currency,adDuration,adIsPlayOver,otherProp)
    }

    /**
     * Forwards a network and tracker name for attribution.
     */
    fun onTrackAttributionUserOnce(network:String, trackerName:String){
        YFDataAgent.trackAttributionUserOnce(network,trackerName)
    }

}
