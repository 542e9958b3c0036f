/*
 * Wraps the Adjust SDK for initialization, plain and revenue events, ad revenue and attribution
 * lookup. initAdjust configures the SDK that the tracking methods send to. getAttribution fans one
 * asynchronous attribution result out three ways: raw fields go to AnalyticsYF as user properties,
 * "unknown"-filled fields go to AnalyticsFirebase as a conversion event, and the campaign name
 * goes to Unity.
 */
package syvitor.analytics

import android.content.Context
import android.util.Log

import syvitor.base.utils.LogUtils

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.unity3d.player.UnityPlayer

import org.json.JSONObject

object AnalyticsAdjust{
    private val tag = "=== AnalyticsAdjust ==="
    fun initAdjust(context: Context){
        var environment = "production"
        Log.d("======", "environment:$environment")
        // The environment is fixed to production whatever the build type; only the last flag
        // follows LogUtils.isDebug.
        var adjustConfig = AdjustConfig(context, "YOUR_ADJUST_APP_TOKEN", environment,LogUtils.isDebug)
        // Asks Adjust to include cost data in the attribution it returns to getAttribution.
        adjustConfig.enableCostDataInAttribution()
        Adjust.initSdk(adjustConfig)
    }

    fun onEvent(eventId:String){
        var adjustEvent = AdjustEvent(eventId)
        Adjust.trackEvent(adjustEvent)
    }

    /**
     * Attaches revenue as an amount plus a currency code, so both must describe the same value.
     */
    fun onRevenueEvent(eventId:String, revenue:Double, currency:String){
        var adjustEvent = AdjustEvent(eventId)
        adjustEvent.setRevenue(revenue,currency)
        Adjust.trackEvent(adjustEvent)
    }

    /**
     * eventId becomes the AdjustAdRevenue constructor argument, which is the ad revenue source,
     * not an event token as in onEvent.
     */
    fun onAdRevenueEvent(eventId:String, revenue:Double, currency:String, networkName:String, adUnitId:String, placement:String){
        var adjustAdRevenue = AdjustAdRevenue(eventId)
        adjustAdRevenue.setRevenue(revenue,currency)
        adjustAdRevenue.setAdRevenueNetwork(networkName)
        adjustAdRevenue.setAdRevenueUnit(adUnitId)
        adjustAdRevenue.setAdRevenuePlacement(placement)
        Adjust.trackAdRevenue(adjustAdRevenue)
    }

    /**
     * The result arrives in a callback, not as a return value; when attribution is null nothing is
     * sent anywhere, including Unity.
     */
    fun getAttribution(){
        Adjust.getAttribution {
            if(it!=null){
                // Sends the raw fields, so YF can receive empty strings where Firebase and Unity
                // get "unknown"; for example, a campaign of "" reaches Unity as "unknown".
                AnalyticsYF.onUserSet(JSONObject().put("eas_tracker_name",it.trackerName).put("network_name",it.network).put("campaign_name",it.campaign).put("adgroup_name",it.adgroup).put("creative_name",it.creative).toString())
                // Empty attribution fields are reported as "unknown"
                var mNetwork = "unknown"
                if(it.network.length>0){ mNetwork = it.network }
                var mCampaign = "unknown"
                if(it.campaign.length>0){ mCampaign = it.campaign }
                var mAdgroup = "unknown"
                if(it.adgroup.length>0){ mAdgroup = it.adgroup }
                var mCreative = "unknown"
                if(it.creative.length>0){ mCreative = it.creative }
                AnalyticsFirebase.onConversionEvent("adjust_conversion",mNetwork,mCampaign,mAdgroup,mCreative)
                LogUtils.d("$tag getAttribution ===> mCampaign:$mCampaign")
                // Delivers the campaign to the Unity GameObject "UACommunication", method
                // OnPlayerTagCallBack, which must exist to receive it.
                UnityPlayer.UnitySendMessage("UACommunication","OnPlayerTagCallBack", mCampaign)
            }
        }
    }

    /**
     * Any exception while parsing fbInstallReferrer, malformed or absent, is logged and yields
     * null.
     */
    private fun extractFBInstallReferrerJSON(attribution: AdjustAttribution):JSONObject?{
        try {
            return JSONObject(attribution.fbInstallReferrer)
        }catch (e:Exception){
            LogUtils.d("$tag extractFBInstallReferrerJSON ===> error:$e")
            return null
        }
    }
}
