/*
 * Checks the launcher flow end to end. After setup, MainActivity becomes
 * MyApplication.currentActivity, and its container holds the UnityPlayer first plus a second view
 * covering it. hideSplash removes that second view once the main looper runs, and pausing the
 * activity clears currentActivity.
 */
package ninja.creed2.sniper.real3d.action.free.android

import android.widget.FrameLayout
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import syvitor.base.splash.SplashActivity

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherShowsSplashOverUnityUntilHidden() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val container = controller.get().findViewById<FrameLayout>(R.id.main_layout_container)!!
        assertSame(controller.get(), MyApplication.currentActivity)
        assertEquals(2, container.childCount)
        assertTrue(container.getChildAt(0) is UnityPlayer)

        SplashActivity.instance.hideSplash()
        // The removal is posted rather than immediate, so the looper must run before the child
        // count drops to one.
        ShadowLooper.idleMainLooper()
        assertEquals(1, container.childCount)
        assertTrue(container.getChildAt(0) is UnityPlayer)

        controller.pause()
        // Pausing alone, without destroying the activity, is enough to clear currentActivity.
        assertNull(MyApplication.currentActivity)
    }
}
