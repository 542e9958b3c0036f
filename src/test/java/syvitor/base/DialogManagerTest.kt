/*
 * Tests DialogManager's user-info and anti-addiction dialogs, and the MyWebView page, on a
 * Robolectric AppCompatActivity. Each test finds its views in the latest shown dialog and taps
 * clickable spans by character offset, buttons and checkboxes. Links open MyWebView with a url
 * extra. Confirming either dialog needs its checkbox ticked; otherwise a toast appears and the
 * confirm callback isn't called.
 */
package syvitor.base

import android.app.Dialog
import android.text.Spanned
import android.text.style.ClickableSpan
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import syvitor.base.dialog.DialogManager
import syvitor.base.dialog.MyWebView

@RunWith(RobolectricTestRunner::class)
class DialogManagerTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    private fun <T : android.view.View> view(id: Int): T = dialog().findViewById<T>(id)!!

    /**
     * Picks the one ClickableSpan covering the character at start, and throws if there is none or
     * more than one.
     */
    private fun clickSpan(view: TextView, start: Int) =
        (view.text as Spanned).getSpans(start, start + 1, ClickableSpan::class.java).single().onClick(view)

    @Test
    fun userInfoLinksOpenTheirPagesAndAgreeNeedsTheCheckbox() {
        var confirmed = 0
        var cancelled = 0
        DialogManager.showUserInfo(activity, "https://a.example/agreement", "https://a.example/privacy", { cancelled++ }, { confirmed++ })
        val message = view<TextView>(R.id.userInfo_dialog_tv_message)
        // The offsets depend on the message text: the agreement title sits at characters 59 to 64,
        // and the span at 66 opens the privacy URL.
        assertEquals("《用户协议》", message.text.substring(59, 65))
        clickSpan(message, 66)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MyWebView::class.java.name, started.component!!.className)
        assertEquals("https://a.example/privacy", started.getStringExtra("url"))
        // In the checkbox label, the span at character 9 opens the agreement URL.
        clickSpan(view(R.id.userInfo_cb_msg), 9)
        assertEquals("https://a.example/agreement", shadowOf(activity).nextStartedActivity.getStringExtra("url"))

        // Cancel runs its callback, but the dialog stays up, as the isShowing check further down
        // confirms.
        view<Button>(R.id.userInfo_dialog_btn_cancel).performClick()
        assertEquals(1, cancelled)
        view<Button>(R.id.userInfo_dialog_btn_agree).performClick()
        assertEquals(0, confirmed)
        // The agree button with the box unticked shows a toast and leaves confirmed at 0.
        assertEquals("请先勾选用户协议和隐私政策", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog().isShowing)

        view<CheckBox>(R.id.userInfo_cb).isChecked = true
        view<Button>(R.id.userInfo_dialog_btn_agree).performClick()
        assertEquals(1, confirmed)
        assertFalse(dialog().isShowing)
    }

    @Test
    fun addictionFiltersInputAndChecksEachField() {
        var result: Pair<String, String>? = null
        DialogManager.showAddiction(activity, "https://a.example/agreement", "https://a.example/privacy") { name, id, _ -> result = name to id }
        val name = view<EditText>(R.id.anti_addiction_et_name)
        val number = view<EditText>(R.id.anti_addiction_et_number)
        val auth = view<Button>(R.id.anti_addiction_btn_auth)

        auth.performClick()
        assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast())
        name.setText("张三a")
        // The name field's filter drops the Latin letter and keeps the two Chinese characters.
        assertEquals("张三", name.text.toString())
        auth.performClick()
        assertEquals("身份证号不能为空", ShadowToast.getTextOfLatestToast())
        number.setText("11010119900307123X")
        // The id field keeps the digits and trailing X but refuses the appended letter.
        number.append("a")
        assertEquals("11010119900307123X", number.text.toString())
        auth.performClick()
        assertEquals("请先勾选用户协议和隐私政策", ShadowToast.getTextOfLatestToast())
        // Fields are checked in order (name, then id, then the checkbox), each failure shows its
        // own toast, and result stays null.
        assertNull(result)

        view<CheckBox>(R.id.anti_addiction_cb).isChecked = true
        auth.performClick()
        // Only the name and id are recorded; the third callback argument is ignored.
        assertEquals("张三" to "11010119900307123X", result)
    }

    @Test
    fun webViewLoadsTheGivenUrlAndBackCloses() {
        val intent = android.content.Intent(activity, MyWebView::class.java).putExtra("url", "https://a.example/privacy")
        val page = Robolectric.buildActivity(MyWebView::class.java, intent).setup().get()
        // The page loads the URL passed in its url extra.
        assertEquals("https://a.example/privacy", shadowOf(page.findViewById<WebView>(R.id.m_webView)!!).lastLoadedUrl)
        page.findViewById<android.view.View>(R.id.iv_back)!!.performClick()
        // The back view finishes the page rather than navigating within it.
        assertTrue(page.isFinishing)
    }
}
