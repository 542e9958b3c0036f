/*
 * Keeps one process-wide helper that stacks a Unity player view and an inflated splash layout in a
 * caller's FrameLayout, then removes the splash on request. showSplashLayout must run first: it
 * stores the activity, the container and the splash view, which hideSplash later uses and then
 * clears.
 */
package syvitor.base.splash

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import kotlin.LazyThreadSafetyMode

class SplashActivity private constructor() {

    companion object {

        /**
         * Built lazily once under a lock, and the private constructor makes this the only
         * instance.
         */
        val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            SplashActivity()
        }

        /** Unity视图的index */
        private const val INDEX_UNITY = 0

        /** 启动视图的index */
        private const val INDEX_SPLASH = 1
    }

    private var mActivity: AppCompatActivity? = null
    private var mSplashLayout: View? = null
    private var mLayoutContainer: FrameLayout? = null

    /**
     * 显示启动视图
     * @param activity 持有的Activity对象
     * @param layoutContainer 布局容器
     * @param unityPlayer Unity播放器视图
     * @param layout 启动图的布局id（例如R.layout.xxxx）
     */
    fun showSplashLayout(
        activity: AppCompatActivity,
        layoutContainer: FrameLayout,
        unityPlayer: View,
        layout: Int
    ) {
        mActivity = activity
        mLayoutContainer = layoutContainer
        val layoutInflater = activity.let { LayoutInflater.from(it) }
        // Inflated with no parent, so its size comes from the MATCH_PARENT params passed to
        // addView below.
        mSplashLayout = layoutInflater.inflate(layout, null)
        //添加Unity视图
        mLayoutContainer!!.addView(
            unityPlayer,
            INDEX_UNITY,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        //添加启动图
        mLayoutContainer!!.addView(
            mSplashLayout,
            INDEX_SPLASH,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
    }

    fun hideSplash(){
        if (mActivity != null && mLayoutContainer != null) {
            // Posted to the UI thread so callers on other threads can hide the splash; once the
            // fields are cleared, a later call fails the null check and does nothing.
            mActivity?.runOnUiThread  {
                mLayoutContainer?.removeView(mSplashLayout!!)
                mLayoutContainer = null
                mActivity = null
                mSplashLayout = null
            }
        }
    }
}
