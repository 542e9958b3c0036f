/*
 * Shows one page in a full-screen WebView, taken from the "url" intent extra, with a back icon
 * that closes the activity. onCreate reads the URL, then binds the views, the listener and the
 * WebView in that order, because the later steps dereference the views that initView finds.
 */
package syvitor.base.dialog

import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import syvitor.base.R

class MyWebView : AppCompatActivity() , View.OnClickListener {

    private var mIvBack : ImageView? = null

    private var mWebView : WebView? = null

    private var mUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        // The !! throws if the starting intent carries no "url" string, so callers must always
        // supply it.
        mUrl = intent.getStringExtra("url")!!

        initView()

        setListener()

        initWebView()

    }


    private fun initView(){
        mWebView = findViewById(R.id.m_webView)
        mIvBack = findViewById(R.id.iv_back)
    }

    private fun setListener(){
        //设置返回按钮点击事件
        mIvBack!!.setOnClickListener {
            finish()
        }
    }

    private fun initWebView(){
        mWebView!!.loadUrl(mUrl)
        mWebView!!.webViewClient = object : WebViewClient(){
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // 所有链接都在当前 WebView 内打开
                return false
            }
        }
    }

    override fun onClick(v: View?) {

    }
}
