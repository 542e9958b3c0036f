/*
 * Fills each adapter format's parameter holder from one bid's inputs, adding SDK_VERSION and a
 * logger from CXLogger.forAdUnit. The ad unit id goes only into that logger's tag, never into the
 * holder itself, and the bundle passed as extras becomes the holder's serverExtras.
 */
package io.cloudx.sdk.internal.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams
import io.cloudx.sdk.adapter.CloudXNativeAdapterListener
import io.cloudx.sdk.adapter.CloudXNativeAdapterParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.SDK_VERSION

/**
 * Builds what a network's adapter factory gets for one bid; each adapter logs under
 * [printDebugLabel] and its ad unit.
 */
internal object AdapterParamsFactory {

    /**
     * Arguments are passed by position, so their order must match CloudXAdViewAdapterParams:
     * context, adm, extras, localExtras, adViewSize, version, logger, listener.
     */
    fun createAdViewParams(
        context: Context,
        adUnitId: String,
        adm: String,
        extras: Bundle,
        localExtras: Map<String, Any>,
        adViewSize: CloudXAdViewSize,
        listener: CloudXAdViewAdapterListener,
        printDebugLabel: String,
    ) = CloudXAdViewAdapterParams(context, adm, extras, localExtras, adViewSize, SDK_VERSION, CXLogger.forAdUnit(printDebugLabel, adUnitId), listener)

    /**
     * Same shape as the native builder; only the listener type and the holder differ.
     */
    fun createInterstitialParams(
        context: Context,
        adUnitId: String,
        adm: String,
        extras: Bundle,
        listener: CloudXInterstitialAdapterListener,
        printDebugLabel: String,
    ) = CloudXInterstitialAdapterParams(context, adm, extras, SDK_VERSION, CXLogger.forAdUnit(printDebugLabel, adUnitId), listener)

    /**
     * The reward sits between the extras and the version, matching its position in
     * CloudXRewardedAdapterParams.
     */
    fun createRewardedParams(
        context: Context,
        adUnitId: String,
        adm: String,
        extras: Bundle,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener,
        printDebugLabel: String,
    ) = CloudXRewardedAdapterParams(context, adm, extras, reward, SDK_VERSION, CXLogger.forAdUnit(printDebugLabel, adUnitId), listener)

    fun createNativeParams(
        context: Context,
        adUnitId: String,
        adm: String,
        extras: Bundle,
        listener: CloudXNativeAdapterListener,
        printDebugLabel: String,
    ) = CloudXNativeAdapterParams(context, adm, extras, SDK_VERSION, CXLogger.forAdUnit(printDebugLabel, adUnitId), listener)
}
