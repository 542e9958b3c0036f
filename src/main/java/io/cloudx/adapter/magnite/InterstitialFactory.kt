/*
 * Builds a fresh Magnite interstitial adapter from each set of CloudX interstitial parameters,
 * passing context, markup, server extras, listener and logger through unchanged.
 */
package io.cloudx.adapter.magnite

import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams

object InterstitialFactory : CloudXInterstitialAdapterFactory {
    override fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter {
        return with(params) {
            MagniteInterstitialAdapter(
                context = context,
                adm = adm,
                serverExtras = serverExtras,
                listener = listener,
                logger = logger,
            )
        }
    }
}
