// STAND-IN for Google Mobile Ads (AdMob, an ad service that no machine here reaches): the members
// the game calls. An ad unit fills unless its id is empty; its mediation waterfall, which the
// adapter responses report, comes from the stand-in's own data (admob-data.json beside
// standin/CloudXServer.kt): instance names carry the probe floors (Probe_F<floor>, in cents of
// CPM), and the last adapter is the one that filled. A shown ad is a dialog with a close button.
package com.google.android.gms.ads

import android.app.Activity
import standin.FullscreenDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.TextView
import org.json.JSONObject

object MobileAds {
    fun interface OnInitializationCompleteListener {
        fun onInitializationComplete(status: Any)
    }

    fun interface OnAdInspectorClosedListener {
        fun onAdInspectorClosed(error: AdError?)
    }

    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        // Answers with the plain string "ready" as status; real AdMob passes an
        // InitializationStatus that describes each adapter.
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete("ready") }
    }

    /** The ad inspector is a debugging screen of the real SDK; here it reports that it is not there. */
    @JvmStatic
    fun openAdInspector(context: Context, listener: OnAdInspectorClosedListener) {
        listener.onAdInspectorClosed(AdError(0, "The ad inspector is not available", "com.google.android.gms.ads"))
    }
}

open class AdError(val code: Int, val message: String, val domain: String) {
    override fun toString() = "AdError(code=$code, message=$message)"
}

/**
 * Unlike AdMob's LoadAdError, this one carries no ResponseInfo.
 */
class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)

class AdRequest private constructor() {
    class Builder {
        /**
         * The builder has only build() here; AdMob's AdRequest.Builder also takes keywords,
         * content URLs and network extras.
         */
        fun build() = AdRequest()
    }
}

/**
 * AdMob's AdValue also reports a precision type, which this one lacks.
 */
class AdValue(val valueMicros: Long, val currencyCode: String)

fun interface OnPaidEventListener {
    fun onPaidEvent(adValue: AdValue)
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: Any)
}

class AdapterResponseInfo(
    val adSourceName: String,
    val adSourceInstanceName: String,
    val latencyMillis: Long,
    val adError: AdError?,
    val credentials: Bundle
)

class ResponseInfo(
    val adapterResponses: List<AdapterResponseInfo>,
    val loadedAdapterResponseInfo: AdapterResponseInfo?,
    private val responseExtras: Bundle
) {
    fun getResponseExtras(): Bundle = responseExtras
}

abstract class FullScreenContentCallback {
    open fun onAdImpression() {}
    open fun onAdClicked() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
}

/**
 * A loaded full-screen ad: shown once, as a dialog whose close button dismisses it; it earns the
 * filling adapter's floor for one impression.
 */
abstract class FullScreenAd internal constructor(val adUnitId: String, val responseInfo: ResponseInfo) {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var paidListener: OnPaidEventListener? = null
    private var shown = false

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        paidListener = listener
    }

    protected fun present(activity: Activity, onClosed: () -> Unit) {
        if (shown) {
            fullScreenContentCallback?.onAdFailedToShowFullScreenContent(AdError(1, "The ad has already been shown", "com.google.android.gms.ads"))
            return
        }
        shown = true
        val body = TextView(activity).apply {
            text = "AdMob $adUnitId"
            setOnClickListener { fullScreenContentCallback?.onAdClicked() }
        }
        FullscreenDialog.show(activity, body) {
            onClosed()
            fullScreenContentCallback?.onAdDismissedFullScreenContent()
        }
        fullScreenContentCallback?.onAdShowedFullScreenContent()
        fullScreenContentCallback?.onAdImpression()
        val floor = responseInfo.loadedAdapterResponseInfo?.adSourceInstanceName?.let { Regex("Probe_F(\\d+)").find(it)?.groupValues?.get(1)?.toLong() } ?: 0
        // A floor in cents of CPM earns floor * 10 micros for one impression.
        paidListener?.onPaidEvent(AdValue(floor * 10, "USD"))
    }

    internal companion object {
        private val data by lazy {
            JSONObject(FullScreenAd::class.java.getResourceAsStream("/standin/admob-data.json")!!.reader().readText())
        }

        /** Loads [adUnitId] as the real SDK would, answering on the main thread. */
        fun <T> load(adUnitId: String, make: (ResponseInfo) -> T, loaded: (T) -> Unit, failed: (LoadAdError) -> Unit) {
            Log.i("AdMob", "load $adUnitId")
            Handler(Looper.getMainLooper()).post {
                if (adUnitId.isEmpty()) return@post failed(LoadAdError(3, "No fill.", "com.google.android.gms.ads"))
                val group = data.optJSONObject(adUnitId)
                val adapters = group?.optJSONArray("adapters")
                val responses = (0 until (adapters?.length() ?: 0)).map { i ->
                    val adapter = adapters!!.getJSONObject(i)
                    AdapterResponseInfo(
                        adapter.getString("source"), adapter.getString("instance"), adapter.optLong("latencyMillis"),
                        if (i < adapters.length() - 1) AdError(3, "No fill.", "com.google.android.gms.ads") else null,
                        Bundle().apply { adapter.optJSONObject("parameter")?.let { putString("parameter", it.toString()) } }
                    )
                }.ifEmpty { listOf(AdapterResponseInfo("AdMob Network", "AdMob (default)", 0, null, Bundle())) }
                val extras = Bundle().apply { group?.optString("mediationGroup")?.let { putString("mediation_group_name", it) } }
                loaded(make(ResponseInfo(responses, responses.last(), extras)))
            }
        }
    }
}
