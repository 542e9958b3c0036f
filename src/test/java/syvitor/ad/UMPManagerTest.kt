/*
 * Tests UMPManager's consent form. requestUMP shows the form only while no answer is stored, and
 * revocation shows it again even after an answer. answer taps a child of the form's LinearLayout
 * by index. The choice is stored as IABTCF_PurposeConsents in the default SharedPreferences:
 * button 1 writes ten 1s and button 2 writes ten 0s.
 */
package syvitor.ad

import android.app.Activity
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UMPManagerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun answer(button: Int) {
        val form = ShadowDialog.getLatestDialog()
        (form.findViewById<android.widget.FrameLayout>(android.R.id.content)!!.getChildAt(0) as LinearLayout).getChildAt(button).performClick()
    }

    @Test
    fun consentFormShowsOnlyUntilAnswered() {
        UMPManager.requestUMP(activity)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        answer(1)
        val prefs = activity.getSharedPreferences("${activity.packageName}_preferences", 0)
        assertEquals("1111111111", prefs.getString("IABTCF_PurposeConsents", null))

        // Resetting the dialog record lets the null check below prove that the second request
        // showed no form.
        ShadowDialog.reset()
        UMPManager.requestUMP(activity)
        assertNull(ShadowDialog.getLatestDialog())

        UMPManager.revocation(activity)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        answer(2)
        // Revoking and then answering with button 2 overwrites the earlier consents with all
        // zeros.
        assertEquals("0000000000", prefs.getString("IABTCF_PurposeConsents", null))
    }
}
