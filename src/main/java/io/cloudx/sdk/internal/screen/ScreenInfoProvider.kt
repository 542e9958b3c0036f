/*
 * Reads the current display metrics on every call and reports the screen size in pixels and in dp.
 */
package io.cloudx.sdk.internal.screen

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton

internal data class ScreenInfo(
    val widthPx: Int,
    val heightPx: Int,
    val widthDp: Int,
    val heightDp: Int,
    val density: Float,
    val densityDpi: Int
)

internal class ScreenInfoProvider(private val context: Context) {
    fun getScreenInfo(): ScreenInfo {
        val metrics = context.resources.displayMetrics
        return ScreenInfo(
            widthPx = metrics.widthPixels,
            heightPx = metrics.heightPixels,
            widthDp = (metrics.widthPixels / metrics.density).toInt(),
            heightDp = (metrics.heightPixels / metrics.density).toInt(),
            density = metrics.density,
            densityDpi = metrics.densityDpi
        )
    }

    companion object {
        /**
         * One provider per process; because nothing is cached, each call reflects the current
         * metrics.
         */
        private val singleton = ContextSingleton { context -> ScreenInfoProvider(context) }

        fun instance(context: Context): ScreenInfoProvider = singleton.get(context)
    }
}
