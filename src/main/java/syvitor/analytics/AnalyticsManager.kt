/*
 * Routes analytics calls to the Adjust, Firebase or YF wrappers according to an analyticsType
 * string compared with AnalyticsType values. Each method acts only for the backends it supports
 * and silently ignores any other type. Constructing a manager initializes Firebase, while Adjust
 * and YF are initialized elsewhere. The shared instance is whatever was last passed to
 * setInstance.
 */
package syvitor.analytics

import syvitor.base.utils.LogUtils
import syvitor.common.AnalyticsType

class AnalyticsManager{
    private val tag = "=== AnalyticsManager ==="
    /**
     * Runs initFirebase on every construction, so each new manager reassigns the Firebase
     * instances.
     */
    init {
        AnalyticsFirebase.initFirebase()
    }

    companion object{
        /**
         * Nothing creates the instance lazily; getInstance returns null until setInstance is
         * called.
         */
        private var Instance:AnalyticsManager? = null

        fun getInstance():AnalyticsManager?{
            return Instance
        }
        
        fun setInstance(analyticsManager: AnalyticsManager?){
            Instance = analyticsManager
        }
    }

    /**
     * Only Adjust and Firebase are handled here; a YF event needs the overload with eventData.
     */
    fun onEvent(eventId: String,analyticsType:String){
        LogUtils.d("$tag onEvent ===> eventId:$eventId,analyticsType:$analyticsType")
        if(analyticsType == AnalyticsType.ADJUST.type){
            AnalyticsAdjust.onEvent(eventId)
        }else if(analyticsType == AnalyticsType.FIREBASE.type){
            AnalyticsFirebase.onEvent(eventId)
        }
    }

    /**
     * Only YF is handled; Adjust or Firebase types are ignored even though eventData is given.
     */
    fun onEvent(eventId: String,eventData:String, analyticsType:String){
        LogUtils.d("$tag onEvent ===> eventId:$eventId,eventData:$eventData,analyticsType:$analyticsType")
        if(analyticsType == AnalyticsType.YF_DATA.type){
            AnalyticsYF.onEvent(eventId,eventData)
        }
    }

    fun onUserSetOnce(eventData:String, analyticsType:String){
        LogUtils.d("$tag onUserSetOnce ===> eventData:$eventData,analyticsType:$analyticsType")
        if(analyticsType == AnalyticsType.YF_DATA.type){
            AnalyticsYF.onUserSetOnce(eventData)
        }
    }

    fun onUserSet(eventData:String, analyticsType:String){
        LogUtils.d("$tag onUserSet ===> eventData:$eventData,analyticsType:$analyticsType")
        if(analyticsType == AnalyticsType.YF_DATA.type){
            AnalyticsYF.onUserSet(eventData)
        }
    }

    fun onUserAdd(eventData:String, analyticsType:String){
        LogUtils.d("$tag onUserAdd ===> eventData:$eventData,analyticsType:$analyticsType")
        if(analyticsType == AnalyticsType.YF_DATA.type){
            AnalyticsYF.onUserAdd(eventData)
        }
    }

    /**
     * The attribution reaches Unity asynchronously through AnalyticsAdjust; nothing is returned
     * here.
     */
    fun onPlayerTag(analyticsType:String){
        if(analyticsType == AnalyticsType.ADJUST.type){
            AnalyticsAdjust.getAttribution()
        }
    }

    /**
     * The value reaches Unity from the fetch callback, not as a return value.
     */
    fun getRemoteConfig(analyticsType:String){
        if(analyticsType == AnalyticsType.FIREBASE.type){
            AnalyticsFirebase.getRemoteConfig()
        }
    }

}
