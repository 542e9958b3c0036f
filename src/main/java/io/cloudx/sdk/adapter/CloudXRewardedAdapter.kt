/*
 * Rewarded adapter contract, same shape as interstitial: load, readiness check, show, destroy.
 */
package io.cloudx.sdk.adapter

import io.cloudx.sdk.CloudXDestroyable

interface CloudXRewardedAdapter : CloudXDestroyable {
    fun load(params: CloudXAdapterLoadParams)
    fun isAdReady(): Boolean
    fun show(params: CloudXAdapterShowParams)
}
