/*
 * Keeps the host's FrameLayout showing one banner view at a time, centered at its own size.
 */
package io.cloudx.sdk.internal.ads.banner

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * The host's slot for a banner: it holds the one banner view shown now.
 */
internal class CXAdViewContainer(private val slot: FrameLayout) {

    /** Shows [view] in place of whatever banner the slot held. */
    fun show(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
        // The view was already detached from any earlier parent, because addView throws for a view
        // that still has one.
        slot.removeAllViews()
        slot.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER))
    }

    /**
     * Removes only this view, so a newer banner already in the slot stays.
     */
    fun remove(view: View) = slot.removeView(view)
}
