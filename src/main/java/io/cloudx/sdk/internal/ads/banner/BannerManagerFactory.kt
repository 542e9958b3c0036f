/*
 * Builds a fully wired BannerManager for one banner ad unit. The factory holds app-wide config,
 * adapter factories, trackers and the bid request provider. Each createBannerManager call adds
 * per-banner pieces on top of these: a BidApi, an AuctionCoordinator that requests bids and turns
 * each winning bid into a BannerAdapterDelegateImpl, and an AdLoader that receives the coordinator
 * as its auctioneer. Adapters are built lazily through a callback that the delegate invokes with
 * itself as listener. That callback picks the SDK renderer for CloudX bids and the per-network
 * factory map for all others.
 */
package io.cloudx.sdk.internal.ads.banner

import android.content.Context

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.size
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdapterParams
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidRequestProvider
import io.cloudx.sdk.internal.bid.BidResponseOverrideLoaderFactory
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import io.cloudx.sdk.internal.tracker.winloss.WinLossTracker

import kotlinx.coroutines.flow.StateFlow

/**
 * One instance serves every banner it creates, so all resulting managers share these trackers, the
 * tracking field resolver and the bid request provider.
 */
internal class BannerManagerFactory(
    private val appKey: String,
    private val config: Config,
    private val adapterFactories: AdapterFactories,
    internal val sessionMetricsTracker: SessionMetricsTracker,
    internal val metricsTracker: MetricsTracker,
    internal val eventTracker: EventTracker,
    internal val winLossTracker: WinLossTracker,
    internal val eventTelemetryTracker: EventTelemetryTracker,
    internal val metricsTelemetryTracker: MetricsTelemetryTracker,
    internal val trackingFieldResolver: TrackingFieldResolver,
    private val bidRequestProvider: BidRequestProvider,
) {

    /**
     * Placement and custom data come in as lambdas rather than values, so they are read again each
     * time the coordinator builds an adapter delegate, not once when the manager is created.
     */
    fun createBannerManager(
        context: Context,
        adUnit: Config.AdUnit.Banner,
        adType: AdType,
        adViewContainer: CXAdViewContainer,
        bannerVisibility: StateFlow<Boolean>,
        placementProvider: () -> String?,
        customDataProvider: () -> String?,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): BannerManager {
        // Kept in milliseconds here and converted to whole seconds only when the BannerManager is
        // built.
        val refreshInterval = adUnit.refreshRateMillis
        // Captured by the createAdapter lambda below, so every adapter built for this manager gets
        // the size derived from adType.
        val adSize = adType.size

        // A fresh BidApi per banner; the bid request provider and tracking field resolver are shared.
        val bidApi = BidApi(
            context = context,
            endpointUrl = config.auctionEndpointUrl,
            maxTimeoutMs = adUnit.bidResponseTimeoutMillis,
            maxRetries = adUnit.bidRequestMaxRetries,
            trackingFieldResolver = trackingFieldResolver,
            tracker = eventTracker,
            eventTelemetryTracker = eventTelemetryTracker,
            bidResponseOverrideLoader = BidResponseOverrideLoaderFactory.create(context),
        )
        // The request parameters are fixed for this manager's lifetime, except the publisher
        // extras. Those are passed as a function and not evaluated here. createAdapterDelegate
        // runs once per adapterParams. It reads placement and custom data a single time and
        // records each non-null value as an sdk param keyed by that auction's id. It then hands
        // the same values to the delegate, so tracking and the delegate agree.
        val auctionCoordinator = AuctionCoordinator(
            bidRequestProvider = bidRequestProvider,
            bidRequestParams = BidRequestProvider.Params(
                adUnit.id,
                adType,
                config.accountId,
                appKey,
                config.appId,
                adUnit.bidResponseTimeoutMillis,
                pubBidRequestExtrasProvider,
            ),
            bidApi = bidApi,
            eventTracker = eventTracker,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            trackingFieldResolver = trackingFieldResolver,
            adUnitName = adUnit.name,
            createAdapterDelegate = { adapterParams ->
                val placement = placementProvider()
                val customData = customDataProvider()
                if (placement != null)
                    trackingFieldResolver.setSdkParam(adapterParams.auctionId, "sdk.placement", placement)
                if (customData != null)
                    trackingFieldResolver.setSdkParam(adapterParams.auctionId, "sdk.customData", customData)
                BannerAdapterDelegateImpl(
                    cxAdFormat = adType.toCloudXAdFormat(),
                    cxAdUnitId = adapterParams.adUnitId,
                    adNetwork = adapterParams.bid.adNetwork.networkName,
                    networkPlacement = adapterParams.bid.networkPlacement,
                    revenue = adapterParams.revenue,
                    placement = placement,
                    customData = customData,
                    lifecycleTracker = AdLifecycleTracker(
                        sessionMetricsTracker = sessionMetricsTracker,
                        metricsTracker = metricsTracker,
                        eventTracker = eventTracker,
                        winLossTracker = winLossTracker,
                        eventTelemetryTracker = eventTelemetryTracker,
                        metricsTelemetryTracker = metricsTelemetryTracker,
                        auctionId = adapterParams.auctionId,
                        lineItemId = adapterParams.adUnitId,
                        bid = adapterParams.bid,
                        adType = adType,
                        telemetryPayload = adapterParams.auctionTelemetryPayload,
                    ),
                    adViewContainer = adViewContainer,
                    createAdapter = { delegate ->
                        createAdapter(
                            context = context,
                            adapterParams = adapterParams,
                            size = adSize,
                            listener = delegate,
                        )
                    }
                )
            }
        )
        // The loader gets the coordinator as its auctioneer plus the ad unit's adapter load
        // timeout, and it shares the same trackers as the coordinator.
        val adLoader = AdLoader(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            adAuctioneer = auctionCoordinator,
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis,
            winLossTracker = winLossTracker,
            eventTracker = eventTracker,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTracker = metricsTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = adType,
        )

        // Integer conversion truncates toward zero. For example, 30000 ms gives 30 and 1500 ms
        // gives 1.
        return BannerManager(
            adUnitId = adUnit.id,
            adLoader = adLoader,
            bannerVisible = bannerVisibility,
            refreshIntervalSec = (refreshInterval / 1000).toInt(),
            metricsTracker = metricsTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
        )
    }

    /**
     * Invoked only from the delegate's createAdapter callback, with the delegate itself as
     * listener, so adapter events reach that delegate.
     */
    private fun createAdapter(
        context: Context,
        adapterParams: AdapterParams,
        size: CloudXAdViewSize,
        listener: CloudXAdViewAdapterListener,
    ): CloudXAdViewAdapter {
        // The branch depends only on the bid's network. CloudX goes to the renderer, and every
        // other network goes to the banners factory map.
        val adapter =
            if (adapterParams.bid.adNetwork == AdNetwork.CloudX) {
                // CloudX bids are rendered by the SDK's own banner renderer.
                val cloudxBannerAdapter = adapterFactories.renderer.banner
                // If the creative type is null, requireNotNull throws IllegalArgumentException
                // carrying this message and no adapter is created.
                val creativeType = requireNotNull(adapterParams.bid.creativeType) {
                    "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"
                }
                // This path receives the context exactly as passed in, while the other branch
                // switches to the application context.
                cloudxBannerAdapter.create(
                    context = context,
                    adm = adapterParams.bid.adm,
                    listener = listener,
                    creativeType = creativeType,
                )
            }
            else {
                // Other networks use the banner adapter factory registered for the bid's network.
                val params = AdapterParamsFactory.createAdViewParams(
                    context = context.applicationContext,
                    adUnitId = adapterParams.adUnitId,
                    adm = adapterParams.bid.adm,
                    extras = adapterParams.bid.adapterExtras,
                    localExtras = mapOf(),
                    adViewSize = size,
                    listener = listener,
                    printDebugLabel = "${adapterParams.bid.adNetwork}BannerAdapter"
                )
                // The lookup is keyed by the bid's AdNetwork. If no banner factory is registered
                // for that network, the !! throws NullPointerException.
                adapterFactories.banners[adapterParams.bid.adNetwork]!!.create(params = params)
            }
        return adapter
    }
}
