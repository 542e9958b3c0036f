/*
 * Holds the Firebase Analytics and Remote Config instances and logs events, ad revenue and
 * conversions through them. initFirebase must run first, because both instances stay null until
 * then and every call reaches them through a null-safe call, so earlier calls do nothing.
 * initFirebase also fetches and logs the messaging token. getRemoteConfig fetches, activates and
 * hands one string key to Unity.
 */
package syvitor.analytics

import android.os.Bundle

import syvitor.base.utils.LogUtils

import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ParametersBuilder
import com.google.firebase.analytics.analytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings
import com.unity3d.player.UnityPlayer

object AnalyticsFirebase {
    private val tag = "=== AnalyticsFirebase ==="
    /**
     * Null until initFirebase; a reset is never made here, so once set it stays.
     */
    private var myFirebaseAnalytics:FirebaseAnalytics?=null
    private var myRemoteConfig:FirebaseRemoteConfig?=null

    fun initFirebase(){
        myFirebaseAnalytics = Firebase.analytics
        myRemoteConfig = Firebase.remoteConfig

        // The token arrives asynchronously and is only logged, never stored or forwarded.
        FirebaseMessaging.getInstance().token.addOnCompleteListener {
                if (!it.isSuccessful) {
                    LogUtils.d("FirebaseMessaging  Fetching FCM registration token failed  " + it.exception)
                    return@addOnCompleteListener
                }
                // Get new FCM registration token
                val token = it.result
                LogUtils.d("FirebaseMessaging  FCM:$token")
            }
        // A minimum fetch interval of 0 lets each getRemoteConfig fetch from the server instead of
        // reusing a recently fetched result.
        myRemoteConfig?.setConfigSettingsAsync(remoteConfigSettings {
            minimumFetchIntervalInSeconds = 0
        })
    }

    /**
     * Logs the event with an empty parameter bundle.
     */
    fun onEvent(eventId:String){
        myFirebaseAnalytics.let {
            myFirebaseAnalytics?.logEvent(eventId, ParametersBuilder().bundle)
        }
    }

    /**
     * Only "custom_ad_impression" and "ad_impression" are handled; any other eventId is dropped
     * silently. The first sends adUnitId under "ad_unit_name" and ignores adName; the second sends
     * adName and ignores adUnitId.
     */
    fun onAdRevenueEvent(eventId:String, adName:String, adUnitId: String,adFormat:String,networkName:String,revenue:Double,currency:String){
        if(eventId == "custom_ad_impression"){
            myFirebaseAnalytics?.let {
            val params = ParametersBuilder()
            params.param("ad_unit_name", adUnitId)
            params.param("ad_format", adFormat)
            params.param("ad_platform", networkName)
            params.param("value", revenue)
            params.param("currency", currency)
                it.logEvent(eventId, params.bundle)
            }
        }else if(eventId == "ad_impression"){
            val bundle = Bundle()
            bundle.putString("ad_name", adName)
            bundle.putString("ad_format", adFormat)
            bundle.putString("ad_network", networkName)
            bundle.putDouble("value", revenue)
            bundle.putString("currency", currency)
            myFirebaseAnalytics.let {
                myFirebaseAnalytics?.logEvent(eventId,bundle)
            }
        }
    }

    /**
     * AnalyticsAdjust.getAttribution calls this with "adjust_conversion" and values already filled
     * with "unknown".
     */
    fun onConversionEvent(eventId:String, network:String, campaign:String, adgroup:String, creative:String){
        val bundle = Bundle()
        bundle.putString("network", network)
        bundle.putString("campaign", campaign)
        bundle.putString("adgroup", adgroup)
        bundle.putString("creative", creative)
        myFirebaseAnalytics.let {
            myFirebaseAnalytics?.logEvent(eventId,bundle)
        }
    }

    fun getRemoteConfig(){
        // Unity gets a callback on every completion, success or not, so it always receives a
        // string.
        myRemoteConfig?.fetchAndActivate()?.addOnCompleteListener {
            // A failed fetch reports an empty config
            val configData = if (it.isSuccessful) myRemoteConfig?.getString("adVersion1")?: "" else ""
            LogUtils.d("$tag getRemoteConfig ===> configData:$configData")
            // Reaches the Unity GameObject "UACommunication" through method
            // OnRemoteConfigCallBack.
            UnityPlayer.UnitySendMessage("UACommunication","OnRemoteConfigCallBack", configData)
        }
    }
}
