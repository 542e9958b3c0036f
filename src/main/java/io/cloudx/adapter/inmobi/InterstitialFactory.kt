package io.cloudx.adapter.inmobi

import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams

/**
 * Factory for creating InMobi interstitial ad adapters.
 *
 * Creates instances of [InMobiInterstitialAdapter] for full-screen interstitial ad display.
 */
object InterstitialFactory : CloudXInterstitialAdapterFactory {

    /**
     * Creates a new InMobi interstitial ad adapter instance.
     *
     * @param params Factory parameters containing all required dependencies
     * @return New [InMobiInterstitialAdapter] instance
     */
    override fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter {
        // Each call builds a new adapter from the given params. This object holds no state, so one
        // load's listener and adm never carry over into another.
        return with(params) {
            InMobiInterstitialAdapter(
                context = context,
                serverExtras = serverExtras,
                adm = adm,
                listener = listener,
                logger = logger,
                sdkVersion = sdkVersion
            )
        }
    }
}
