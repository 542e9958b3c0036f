/*
 * Interstitial adapter contract: load, query readiness, show, and destroy via CloudXDestroyable.
 */
package io.cloudx.sdk.adapter

import io.cloudx.sdk.CloudXDestroyable

interface CloudXInterstitialAdapter : CloudXDestroyable {
    fun load(params: CloudXAdapterLoadParams)
    fun isAdReady(): Boolean
    fun show(params: CloudXAdapterShowParams)
}
