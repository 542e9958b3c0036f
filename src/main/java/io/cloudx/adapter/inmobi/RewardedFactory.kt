package io.cloudx.adapter.inmobi

import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

/**
 * Factory for creating InMobi rewarded ad adapters.
 *
 * Creates instances of [InMobiRewardedAdapter] for rewarded video ad display.
 */
object RewardedFactory : CloudXRewardedAdapterFactory {
    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter =
        with(params) {
            // Unlike the interstitial factory, this passes the reward through as well. A new
            // adapter is built on every call.
            InMobiRewardedAdapter(
                context = context,
                serverExtras = serverExtras,
                adm = adm,
                reward = reward,
                listener = listener,
                logger = logger,
                sdkVersion = sdkVersion
            )
        }
}
