/*
 * Prepares preferences and analytics before any activity runs. It also tracks the resumed activity
 * through its own lifecycle callbacks, clearing the reference when that activity pauses.
 */
package ninja.creed2.sniper.real3d.action.free.android

import android.app.Activity
import android.app.Application
import android.os.Bundle
import syvitor.analytics.AnalyticsAdjust
import syvitor.analytics.AnalyticsManager
import syvitor.analytics.AnalyticsYF
import syvitor.common.CommonConstant

/**
 * The game's Application: keeps the activity in front, which the ad controllers show their ads on.
 */
class MyApplication : Application(), Application.ActivityLifecycleCallbacks {

    companion object {
        /** The resumed activity, or null while none is. */
        var currentActivity: Activity? = null
    }

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(this)
        // Must run before any CommonConstant.getInstance call, which throws while its instance is
        // still null.
        CommonConstant.init(this)
        AnalyticsAdjust.initAdjust(this)
        AnalyticsYF.initYF(this)
        AnalyticsManager.setInstance(AnalyticsManager())
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {
        // Clears only when the paused activity is still the current one, so a late pause cannot
        // wipe a newer activity: if A and then B resume and A pauses afterwards, B stays current.
        if (currentActivity === activity) currentActivity = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
