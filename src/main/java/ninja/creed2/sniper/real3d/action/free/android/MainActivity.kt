/*
 * Starts the game. It inflates activity_main and has the splash helper place a new UnityPlayer in
 * main_layout_container. It then sets the process-wide IAPManager, requests consent through
 * UMPManager and initializes ads, all with this activity.
 */
package ninja.creed2.sniper.real3d.action.free.android

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.unity3d.player.UnityPlayer
import syvitor.ad.AdManager
import syvitor.ad.UMPManager
import syvitor.base.splash.SplashActivity
import syvitor.iap.IAPManager

/**
 * The launcher: the Unity view with the splash over it, until Unity calls hideSplash.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The !! throws at startup if activity_main has no main_layout_container.
        SplashActivity.instance.showSplashLayout(
            this, findViewById<FrameLayout>(R.id.main_layout_container)!!, UnityPlayer(this), R.layout.activity_splash
        )
        IAPManager.Instance = IAPManager(this)
        UMPManager.requestUMP(this)
        AdManager.initAd(this)
    }
}
