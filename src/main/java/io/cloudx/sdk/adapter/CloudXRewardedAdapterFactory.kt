/*
 * Each create call turns rewarded adapter params into a CloudXRewardedAdapter.
 */
package io.cloudx.sdk.adapter

interface CloudXRewardedAdapterFactory {
    fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter
}
