/*
 * Creates a new MagniteRewardedAdapter on every create call, passing the matching fields of the
 * CloudX rewarded params through unchanged.
 */
package io.cloudx.adapter.magnite

import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

object RewardedFactory : CloudXRewardedAdapterFactory {
    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter {
        return with(params) {
            MagniteRewardedAdapter(context, adm, serverExtras, reward, listener, logger)
        }
    }
}
