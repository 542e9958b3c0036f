// STAND-IN for the Magnite SDK's banners (see MagniteSDK.kt): a filled request hands a creator
// that makes the banner view; the view reports its impression once it is on screen.
package com.magnite.sdk.ads.banner

import android.content.Context
import android.view.View
import android.widget.TextView
import com.magnite.sdk.adsbase.MagniteSDK
import com.magnite.sdk.adsbase.model.AdPreferences

enum class BannerFormat { BANNER, MREC }

interface BannerListener {
    fun onReceiveAd(banner: View)
    fun onFailedToReceiveAd(banner: View)
    fun onImpression(banner: View)
    fun onClick(banner: View)
}

/** A banner view; [errorMessage] says why it failed, if it did. */
open class BannerBase(context: Context) : TextView(context) {
    var errorMessage: String? = null
        internal set
}

class BannerRequest(private val context: Context) {
    fun interface Callback {
        fun onFinished(creator: Creator?, error: String?)
    }

    fun interface Creator {
        fun create(context: Context, listener: BannerListener): View
    }

    private var format = BannerFormat.BANNER
    private var adWidth = 320
    private var adHeight = 50
    private var preferences = AdPreferences()

    fun setAdFormat(format: BannerFormat) = apply { this.format = format }
    fun setAdSize(width: Int, height: Int) = apply { adWidth = width; adHeight = height }
    fun setAdPreferences(preferences: AdPreferences) = apply { this.preferences = preferences }

    fun load(callback: Callback) = load(callback, null)

    fun load(callback: Callback, adm: String?) {
        val creative = MagniteSDK.creative(preferences.placementId, adm)
            ?: return callback.onFinished(null, "Empty response for placement ${preferences.placementId}")
        callback.onFinished({ context, listener ->
            BannerBase(context).apply {
                text = "$format ${adWidth}x$adHeight: $creative"
                setOnClickListener { listener.onClick(this) }
                addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {
                        v.removeOnAttachStateChangeListener(this)
                        listener.onImpression(v)
                    }

                    override fun onViewDetachedFromWindow(v: View) {}
                })
                listener.onReceiveAd(this)
            }
        }, null)
    }
}
