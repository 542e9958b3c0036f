/*
 * Each create call turns interstitial adapter params into a CloudXInterstitialAdapter.
 */
package io.cloudx.sdk.adapter

interface CloudXInterstitialAdapterFactory {
    fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter
}
