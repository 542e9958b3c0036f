/*
 * Rebuilds any CloudXAd as a CloudXAdDto by passing along its seven property values.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAd

fun CloudXAd.toDto(): CloudXAd = CloudXAdDto(
    adFormat = adFormat,
    adUnitId = adUnitId,
    placement = placement,
    networkName = networkName,
    networkPlacement = networkPlacement,
    revenue = revenue,
    nativeAd = nativeAd
)
