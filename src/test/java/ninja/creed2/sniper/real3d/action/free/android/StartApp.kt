package ninja.creed2.sniper.real3d.action.free.android

import android.view.View
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/**
 * The start: runs the app in the Robolectric host (MyApplication and the launcher activity) and
 * prints what the screen holds and every message sent to Unity. README: `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        println("== application: ${activity.application.javaClass.name}, current activity: ${MyApplication.currentActivity}")
        println("== the screen:")
        dump(activity.findViewById<View>(android.R.id.content)!!, "  ")
        println("== the log (tag Unity: the messages sent to Unity):")
        ShadowLog.getLogs().filter { it.tag != "LifecycleMonitor" }.forEach { println("  ${it.tag}: ${it.msg}") }
    }

    private fun dump(view: View, indent: String) {
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
        println("$indent${view.javaClass.name} $id ${view.width}x${view.height}")
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), "$indent  ")
    }
}
