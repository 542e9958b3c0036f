/*
 * Provides a Dialog subclass and a fluent Builder that inflates a layout into a dialog with a
 * fixed style. The builder looks up title, message, checkbox, button and edit-text views by id and
 * routes button taps to callbacks it stores. initView must come first, because setSpan,
 * setTextChangedListener and setBtnTextColor dereference the views it finds. Button listeners read
 * the stored callbacks at tap time, so callbacks set after initView still take effect. build
 * returns the one dialog each builder creates.
 */
package syvitor.base.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.app.Dialog
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import syvitor.base.R

typealias MyButtonClick = (View) -> Unit
/**
 * Receives the checkbox looked up by initView, or null if no view was found for that id.
 */
typealias CheckBoxClick = (CheckBox?) -> Unit
/**
 * Receives the checkbox plus the name and ID texts, read when the auth button is tapped.
 */
typealias EditTextCallBack = (CheckBox?, String?, String?) -> Unit

class MyDialog : Dialog {
    constructor(context: Context) : super(context)
    constructor(context: Context, themeResId: Int) : super(context, themeResId)
    constructor(context: Context, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) : super(context, cancelable, cancelListener)

    /**
     * Each builder creates exactly one dialog and one inflated view. Every setter changes them in
     * place and returns this for chaining.
     */
    class Builder constructor(context: Context, layoutId: Int) {
        // Created eagerly so that setCancelable can act on it before build.
        private val mDialog = MyDialog(context, R.style.custom_dialog)
        private var tvTitle: TextView? = null
        private var tvMessage: TextView? = null
        private var checkMsg: TextView? = null
        private var btnCancel: Button? = null
        private var btnConfirm: Button? = null
        private var btnAuth: Button? = null
        private var etName: EditText? = null
        private var etIdNumber: EditText? = null
        // Scratch buffer for setTextView. It is created and cleared within each call, so it never
        // carries text from one call to the next.
        private var mSpannableStringBuilder: SpannableStringBuilder? = null
        private var checkBox: CheckBox? = null

        // The no-op defaults let initView attach listeners before any callback is supplied.
        private var mOnCancel: MyButtonClick = {}
        private var mOnConfirm: CheckBoxClick = {}
        private var mOnAddictionAuth: EditTextCallBack = { _, _, _ -> }

        // The layout is inflated without a parent, so its root's layout params are dropped. The
        // init block supplies MATCH_PARENT width and WRAP_CONTENT height instead.
        @SuppressLint("InflateParams")
        private val mView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(layoutId, null, false)

        // This block must stay below mView, because property initializers and init blocks run in
        // textual order.
        init {
            mDialog.addContentView(mView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        // The auth, name and number ids default to 0 for layouts that lack them. The ?. calls
        // below skip any button the lookup did not return.
        fun initView(titleId: Int, messageId: Int, checkMsgId: Int, checkBoxId: Int, cancelId: Int, confirmId: Int, authId: Int = 0, etNameId: Int = 0, etNumberId: Int = 0): Builder {
            tvTitle = mView.findViewById(titleId)
            tvMessage = mView.findViewById(messageId)
            checkMsg = mView.findViewById(checkMsgId)
            btnCancel = mView.findViewById(cancelId)
            btnConfirm = mView.findViewById(confirmId)
            etName = mView.findViewById(etNameId)
            etIdNumber = mView.findViewById(etNumberId)
            checkBox = mView.findViewById(checkBoxId)
            btnAuth = mView.findViewById(authId)

            // Each listener reads the callback field at tap time rather than capturing the lambda
            // present now.
            btnCancel?.setOnClickListener { mOnCancel(it) }
            btnConfirm?.setOnClickListener { mOnConfirm(checkBox) }
            btnAuth?.setOnClickListener {
                // Both edit texts must have been found, or the !! throws when auth is tapped.
                val mRealName = etName!!.text.toString()
                val idNumber = etIdNumber!!.text.toString()
                mOnAddictionAuth(checkBox, mRealName, idNumber)
            }
            return this
        }

        // Requires btnCancel from initView. Sets the cancel text color to down on press and to up
        // on release.
        fun setBtnTextColor(activity: Activity, down: Int, up: Int): Builder {
            @SuppressLint("ClickableViewAccessibility")
            btnCancel!!.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    activity.runOnUiThread {
                        btnCancel!!.setTextColor(down)
                    }
                } else if (event.action == MotionEvent.ACTION_UP) {
                    activity.runOnUiThread {
                        btnCancel!!.setTextColor(up)
                    }
                }
                // Returning false leaves the touch unconsumed, so the normal click still reaches
                // mOnCancel.
                false
            }
            return this
        }

        fun setTitle(title: String?): Builder {
            // If initView found no title view, this does nothing.
            tvTitle?.text = title
            return this
        }

        fun setMessage(message: String?): Builder {
            tvMessage?.text = message
            return this
        }

        fun setCancelable(flag: Boolean): Builder {
            // Passing false stops the back key from cancelling the dialog.
            mDialog.setCancelable(flag)
            return this
        }

        fun setOnCancelListener(cancel: MyButtonClick): Builder {
            mOnCancel = cancel
            return this
        }

        fun setOnConfirmListener(confirm: CheckBoxClick): Builder {
            mOnConfirm = confirm
            return this
        }

        fun setOnClickListener(cancel: MyButtonClick, confirm: CheckBoxClick): Builder {
            mOnCancel = cancel
            mOnConfirm = confirm
            return this
        }

        fun setOnAddictionAuth(editTextCallBack: EditTextCallBack): Builder {
            mOnAddictionAuth = editTextCallBack
            return this
        }

        // Call after initView. target 0 is the message and 1 the checkbox label. Any other
        // value is ignored.
        fun setSpan(clickableSpan: ClickableSpan, start: Int, end: Int, color: Int, target: Int): Builder {
            when (target) {
                0 -> setTextView(clickableSpan, tvMessage!!, start, end, color)
                1 -> setTextView(clickableSpan, checkMsg!!, start, end, color)
                else -> {}
            }
            return this
        }

        // Copies the view's current text, including spans from earlier calls, into a fresh
        // builder, adds the click and color spans from start to end, and writes the result back.
        // For example, two calls on the label with 9–15 and then 16–22 leave both ranges linked,
        // because the second call copies the first call's spans along with the text. start and end
        // must lie within the text, or setSpan throws.
        private fun setTextView(clickableSpan: ClickableSpan, mText: TextView, start: Int, end: Int, color: Int) {
            if (mSpannableStringBuilder == null) {
                mSpannableStringBuilder = SpannableStringBuilder()
            }
            mSpannableStringBuilder!!.append(mText.text)
            mSpannableStringBuilder!!.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            val span = ForegroundColorSpan(color)
            mSpannableStringBuilder!!.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            mText.text = mSpannableStringBuilder
            mText.movementMethod = LinkMovementMethod.getInstance() //必须加，不然点击事件不会生效
            val text = mText.text
            // The underline-removing span covers the whole text, so no clickable range shows an
            // underline.
            if (text is Spannable) {
                text.setSpan(MyUnderlineSpan(), 0, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE) //去除下划线
            }
            mSpannableStringBuilder = null
        }

        // Matches the id against the edit texts that initView found; an id matching neither is
        // ignored. Both edit texts must exist, or the !! throws.
        fun setTextChangedListener(editTextId: Int, regex: String): Builder {
            if (editTextId == etName!!.id) {
                setTextChangedListener(etName!!, regex)
            } else if (editTextId == etIdNumber!!.id) {
                setTextChangedListener(etIdNumber!!, regex)
            }
            return this
        }

        private fun setTextChangedListener(editText: EditText, regex: String) {
            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
                // When the full text no longer matches the regex, only the last character is
                // removed. That deletion re-enters this callback, so trimming repeats until the
                // text matches or is empty. For example, typing 'a' after "12" in the ID field
                // gives "12a", which fails, and removing the last character restores "12".
                override fun afterTextChanged(editable: Editable?) {
                    val s = editable.toString()
                    val pattern = regex.toRegex()
                    val matches = pattern.matches(s)
                    if (s.isNotEmpty() && editable!!.isNotEmpty()) {
                        if (!matches) {
                            editable.delete(editable.length - 1, editable.length)
                        }
                    }
                }
            })
        }

        // Returns the dialog created in the constructor, the same instance on every call.
        fun build(): MyDialog {
            return mDialog
        }
    }

    /**
     * 消除ClickableSpan的下划线
     */
    class MyUnderlineSpan : UnderlineSpan() {
        /**
         * Sets isUnderlineText to false for the text it covers, instead of drawing an underline as
         * UnderlineSpan does.
         */
        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = false
        }
    }
}
