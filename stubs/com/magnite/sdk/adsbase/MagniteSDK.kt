// STAND-IN for the Magnite SDK (an ad network's client; its servers are not reachable here): the
// members the adapter calls. It fills from what it is given: bid markup reads as
// "<placement>:<creative>" and fills only the placement it names; a load without markup fills any
// placement; an empty placement, or markup for another placement, is no fill. A shown ad is a
// dialog whose close button ends it (a rewarded one rewards on close); a banner is a view.
package com.magnite.sdk.adsbase

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import java.util.UUID

object MagniteSDK {
    private const val VERSION = "0.0.14"
    internal var appId: String? = null
        private set
    internal var accountId: String? = null
        private set
    private var testAds = false
    private val installation = UUID.randomUUID().toString()

    fun interface InitCallback {
        fun onInitialized()
    }

    class InitParams internal constructor(private val appId: String) {
        private var accountId: String? = null
        private var callback: InitCallback? = null

        fun setAccountId(accountId: String) = apply { this.accountId = accountId }
        fun setCallback(callback: InitCallback) = apply { this.callback = callback }

        fun init() {
            MagniteSDK.appId = appId
            MagniteSDK.accountId = accountId
            Log.i("Magnite", "init app=$appId account=$accountId test=$testAds")
            callback?.onInitialized()
        }
    }

    @JvmStatic fun setTestAdsEnabled(enabled: Boolean) { testAds = enabled }
    @JvmStatic fun enableMediationMode(context: Context, mediator: String, version: String) = Log.i("Magnite", "mediation $mediator $version")
    @JvmStatic fun initParams(context: Context, appId: String) = InitParams(appId)
    @JvmStatic fun getVersion() = VERSION

    /** The token a bid request carries: the app and this installation, empty before init. */
    @JvmStatic
    fun getBidToken(): String {
        val app = appId ?: return ""
        return Base64.encodeToString("$app:${accountId.orEmpty()}:$installation".toByteArray(), Base64.NO_WRAP)
    }

    @JvmStatic
    fun setUserConsent(context: Context, type: String, timestamp: Long, consent: Boolean) {
        getExtras(context).edit().putBoolean("consent_$type", consent).putLong("consent_${type}_time", timestamp).apply()
    }

    @JvmStatic
    fun getExtras(context: Context): SharedPreferences = context.getSharedPreferences("magnite_extras", Context.MODE_PRIVATE)

    /** The creative for [placementId] in [adm], or null when the markup is not for that placement. */
    internal fun creative(placementId: String?, adm: String?): String? = when {
        placementId.isNullOrEmpty() -> null
        adm == null -> "Magnite ad for $placementId"
        adm.substringBefore(':', "") == placementId -> adm.substringAfter(':')
        else -> null
    }
}
