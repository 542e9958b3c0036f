/*
 * Launches MainActivity and pumps the main looper until both interstitial and reward_video are
 * ready in both the AdMob and CloudX controllers, or until ten seconds pass. It then stops the
 * server and prints each controller's readiness, the content view tree, any showing dialogs and
 * the filtered log. Nothing is asserted, so a timeout still produces the full printout.
 */
package ninja.creed2.sniper.real3d.action.free.android

import android.view.View
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import standin.CloudXServer
import syvitor.ad.AdManager
import syvitor.ad.AdMobController
import syvitor.ad.CloudXController

/**
 * The start: runs the app in the Robolectric host (MyApplication and the launcher activity, with
 * the CloudX stand-in server on this machine) until its ads have loaded, then prints what the
 * screen holds and every message sent to Unity. README: `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val server = CloudXServer.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The deadline is wall-clock time, because ads load on network threads that idling the
        // looper alone doesn't advance.
        val end = System.currentTimeMillis() + 10_000
        val types = listOf("interstitial", "reward_video")
        while (!types.all { AdMobController.isReady(it) && CloudXController.isReady(it) } && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            // The short sleep gives those threads time to deliver results before the looper is
            // idled again.
            Thread.sleep(10)
        }
        server.stop(0)
        println("== application: ${activity.application.javaClass.name}, current activity: ${MyApplication.currentActivity}")
        types.forEach { println("== $it ready: CloudX ${CloudXController.isReady(it)}, AdMob ${AdMobController.isReady(it)}, AdManager ${AdManager.isReady(it)}") }
        println("== the screen:")
        dump(activity.findViewById<View>(android.R.id.content)!!, "  ")
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { dialog ->
            println("== a dialog over it:")
            dump(dialog.window!!.decorView, "  ")
        }
        println("== the log (tag Unity: the messages sent to Unity):")
        // LifecycleMonitor entries are left out because they would bury the Unity messages and SDK
        // logs.
        ShadowLog.getLogs().filter { it.tag != "LifecycleMonitor" }.forEach { println("  ${it.tag}: ${it.msg}") }
    }

    private fun dump(view: View, indent: String) {
        // Only positive ids are looked up; runCatching turns an id with no resource entry into an
        // empty name instead of an exception.
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
        // Any TextView subclass, such as a Button or EditText, also prints its text in quotes.
        val text = (view as? android.widget.TextView)?.text?.let { " \"$it\"" } ?: ""
        println("$indent${view.javaClass.name} $id ${view.width}x${view.height}$text")
        // Children are printed two spaces deeper than their parent, so the indentation mirrors the
        // hierarchy.
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), "$indent  ")
    }
}
