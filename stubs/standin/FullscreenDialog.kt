// Part of the stand-ins (see README): the full-screen dialog in which the ad stand-ins show an
// ad, its creative with a close button over it.
package standin

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout

object FullscreenDialog {
    /** Shows [body] over [activity]; the close button dismisses it, then runs [onClose]. */
    fun show(activity: Activity, body: View, onClose: () -> Unit): Dialog {
        val content = FrameLayout(activity)
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        content.addView(body, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        content.addView(Button(activity).apply {
            text = "Close"
            setOnClickListener {
                dialog.dismiss()
                onClose()
            }
        }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END))
        dialog.setContentView(content)
        dialog.setCancelable(false)
        dialog.show()
        return dialog
    }
}
