/*
 * Builds a NativeManager for a native ad unit by asking the SDK context for an ad loader and
 * giving it a recipe for NativeAdapterDelegate objects. For each AdapterParams the loader passes
 * in, the recipe wires a fresh AdLifecycleTracker from the SDK's shared trackers and from the
 * params' auction, bid and telemetry payload. It also hands over a lambda that builds the network
 * adapter only when the delegate calls it. createAdapter picks that adapter by the bid's network:
 * CloudX bids go to the renderer, and other bids go to the factory registered for their network.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdapterParams
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.SdkContext

/**
 * Builds one NativeManager per native ad unit on the SDK's shared chain (BidApi,
 * AuctionCoordinator, AdLoader). CloudX bids go to CloudX's renderer, other networks to their
 * registered native factory.
 */
internal class NativeManagerFactory(private val sdk: SdkContext) {

    fun createNativeManager(context: Context, adUnit: Config.AdUnit.Native, placementProvider: () -> String? = { null }): NativeManager {
        // placementProvider runs each time a delegate is built, so a placement set after this
        // manager exists still reaches later loads.
        val adLoader = sdk.createAdLoader(context, adUnit, AdType.Native) { adapterParams ->
            NativeAdapterDelegate(
                adapterParams = adapterParams,
                placement = placementProvider(),
                lifecycleTracker = AdLifecycleTracker(
                    sessionMetricsTracker = sdk.sessionMetricsTracker,
                    metricsTracker = sdk.metricsTracker,
                    eventTracker = sdk.eventTracker,
                    winLossTracker = sdk.winLossTracker,
                    eventTelemetryTracker = sdk.eventTelemetryTracker,
                    metricsTelemetryTracker = sdk.metricsTelemetryTracker,
                    auctionId = adapterParams.auctionId,
                    lineItemId = adapterParams.adUnitId,
                    bid = adapterParams.bid,
                    adType = AdType.Native,
                    telemetryPayload = adapterParams.auctionTelemetryPayload,
                ),
                createAdapter = { listener -> createAdapter(context, adapterParams, listener) },
            )
        }
        return NativeManager(adUnit.id, adLoader)
    }

    private fun createAdapter(context: Context, adapterParams: AdapterParams, listener: CloudXNativeAdapterListener): CloudXNativeAdAdapter {
        val bid = adapterParams.bid
        if (bid.adNetwork == AdNetwork.CloudX) {
            val creativeType = requireNotNull(bid.creativeType) { "CloudX bid missing creativeType" }
            // Only the CloudX renderer gets the caller's context and the creative type. A CloudX
            // bid without one throws IllegalArgumentException here, though jsonToBidResponse
            // already drops such bids.
            return sdk.adapterFactories.renderer.native.create(context, bid.adm, listener, creativeType)
        }
        // A network with no registered native factory throws IllegalStateException here. Other
        // networks get the application context and an adapter name built from the network name, so
        // a network named X is logged as XNativeAdapter.
        val factory = checkNotNull(sdk.adapterFactories.nativeAds[bid.adNetwork]) { "No native adapter for ${bid.adNetwork.networkName}" }
        return factory.create(
            AdapterParamsFactory.createNativeParams(context.applicationContext, adapterParams.adUnitId, bid.adm, bid.adapterExtras, listener, "${bid.adNetwork.networkName}NativeAdapter")
        )
    }
}
