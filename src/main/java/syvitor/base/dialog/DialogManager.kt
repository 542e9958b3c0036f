/*
 * Shows two consent dialogs built with MyDialog.Builder, and neither can be cancelled with the
 * back key. The first makes the user tick a checkbox before confirming. The second also collects a
 * name and an ID number and hands them to a callback. Both turn parts of their texts into colored
 * clickable spans that open the agreement or privacy URL in MyWebView through openWebsite. Each
 * dialog is kept in a companion field so that listeners, which run after build, can reach it. The
 * builder calls run in this order: initView, then spans and listeners, then build and show.
 */
package syvitor.base.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import syvitor.base.R

class DialogManager {

    companion object {

        /**
         * Holds the most recently built user-info dialog. The confirm listener reads it to
         * dismiss, so it must be assigned before the dialog is shown, which the assignment
         * followed by show ensures.
         */
        private var myUserInfoDialog: MyDialog? = null
        /**
         * Holds the most recently built anti-addiction dialog, which is passed to the complete
         * callback so the caller can close it.
         */
        private var myAddictionDialog: MyDialog? = null

        /**
         * cancel runs after the toast when the cancel button is tapped. confirm runs only when the
         * checkbox is ticked, and the dialog is then dismissed here. The cancel path leaves the
         * dialog showing.
         */
        fun showUserInfo(context: Activity, agreementUrl: String, privacyUrl: String, cancel: () -> Unit, confirm: () -> Unit) {
            // The span offsets are fixed character positions in the layout's message and
            // checkbox-label texts, so changing those string resources means updating the numbers
            // here.
            myUserInfoDialog = MyDialog.Builder(context, R.layout.userinfo_dialog)
                    .initView(
                            R.id.userInfo_dialog_tv_title,
                            R.id.userInfo_dialog_tv_message,
                            R.id.userInfo_cb_msg,
                            R.id.userInfo_cb,
                            R.id.userInfo_dialog_btn_cancel,
                            R.id.userInfo_dialog_btn_agree)
                    .setCancelable(false)
                    .setSpan(object : ClickableSpan() { //用户协议
                        override fun onClick(widget: View) {
                            openWebsite(context, agreementUrl, MyWebView::class.java)
                        }
                    }, 59, 65, context.getColor(R.color.yellow), 0)
                    .setSpan(object : ClickableSpan() { //隐私政策
                        override fun onClick(widget: View) {
                            openWebsite(context, privacyUrl, MyWebView::class.java)
                        }
                    }, 66, 72, context.getColor(R.color.yellow), 0)
                    .setSpan(object : ClickableSpan() { //用户协议
                        // Only the checkbox-label spans clear the highlight, so the label does not
                        // stay tinted after a tap. The message spans keep the default highlight.
                        override fun onClick(widget: View) {
                            (widget as TextView).setHighlightColor(context.getColor(R.color.transparent)) //设置点击高亮消失
                            openWebsite(context, agreementUrl, MyWebView::class.java)
                        }
                    }, 9, 15, context.getColor(R.color.yellow), 1)
                    .setSpan(object : ClickableSpan() { //隐私政策
                        override fun onClick(widget: View) {
                            (widget as TextView).setHighlightColor(context.getColor(R.color.transparent)) //设置点击高亮消失
                            openWebsite(context, privacyUrl, MyWebView::class.java)
                        }
                    }, 16, 22, context.getColor(R.color.yellow), 1)
                    .setOnCancelListener { //取消
                        // The toast is centered, and the dialog stays open; the caller's cancel
                        // decides what happens next.
                        Toast.makeText(context, "同意后方可进入游戏", Toast.LENGTH_SHORT).apply { setGravity(Gravity.CENTER, 0, 0) }.show()
                        cancel()
                    }
                    .setOnConfirmListener { checkBox ->
                        if (!checkBox!!.isChecked) {
                            // checkBox comes from initView's lookup of the checkbox id, and the !!
                            // throws if that id was not found in the layout.
                            Toast.makeText(context, "请先勾选用户协议和隐私政策", Toast.LENGTH_SHORT).show()
                        } else {
                            confirm()
                            // Dismisses through the stored field, because the builder has not yet
                            // returned the dialog when this lambda is created.
                            myUserInfoDialog!!.dismiss()
                        }
                    }
                    .build()
            myUserInfoDialog!!.show()
        }

        /**
         * Passing 0 for the cancel and confirm ids means only the auth button drives this dialog.
         */
        fun showAddiction(context: Activity, agreementUrl: String, privacyUrl: String, complete: (String, String, Dialog) -> Unit) {
            myAddictionDialog = MyDialog.Builder(context, R.layout.anti_addiction)
                    .initView(
                            R.id.anti_addiction_tv_title,
                            R.id.anti_addiction_tv_message,
                            R.id.anti_addiction_cb_msg,
                            R.id.anti_addiction_cb,
                            0,
                            0,
                            R.id.anti_addiction_btn_auth,
                            R.id.anti_addiction_et_name,
                            R.id.anti_addiction_et_number)
                    .setCancelable(false)
                    .setSpan(object : ClickableSpan() { //用户协议
                        override fun onClick(widget: View) {
                            openWebsite(context, agreementUrl, MyWebView::class.java)
                        }
                    }, 9, 15, context.getColor(R.color.yellow), 1)
                    .setSpan(object : ClickableSpan() { //隐私政策
                        override fun onClick(widget: View) {
                            openWebsite(context, privacyUrl, MyWebView::class.java)
                        }
                    }, 16, 22, context.getColor(R.color.yellow), 1)
                    .setTextChangedListener(R.id.anti_addiction_et_name, "[\\u4e00-\\u9fa5.|·]*")
                    .setTextChangedListener(R.id.anti_addiction_et_number, "[1-90X|x]*")
                    .setOnAddictionAuth { checkBox, realName, idCard ->
                        if (realName != null && realName.isEmpty()) {
                            // The checks run in order: name, then ID number, then checkbox. The
                            // first failure shows its toast and returns without calling complete.
                            Toast.makeText(context, "姓名不能为空", Toast.LENGTH_SHORT).show()
                            return@setOnAddictionAuth
                        }
                        if (idCard != null && idCard.isEmpty()) {
                            Toast.makeText(context, "身份证号不能为空", Toast.LENGTH_SHORT).show()
                            return@setOnAddictionAuth
                        }
                        if (!checkBox!!.isChecked) {
                            Toast.makeText(context, "请先勾选用户协议和隐私政策", Toast.LENGTH_SHORT).show()
                            return@setOnAddictionAuth
                        }
                        // The dialog is not dismissed here; complete receives it so the caller
                        // decides when to close it.
                        complete(realName!!, idCard!!, myAddictionDialog!!)
                    }
                    .build()
            myAddictionDialog!!.show()
        }

        /**
         * Always posts to the UI thread, so span clicks and other callers can use it alike. The
         * target activity receives the URL as the "url" extra.
         */
        fun openWebsite(activity: Activity, url: String, mClass: Class<*>) {
            activity.runOnUiThread {
                val intent = Intent(activity, mClass)
                intent.putExtra("url", url)
                activity.startActivity(intent)
            }
        }
    }
}
