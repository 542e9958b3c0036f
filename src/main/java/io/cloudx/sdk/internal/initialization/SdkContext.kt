/*
 * Holds what an initialized SDK runs with and wires one loading chain per ad unit: createAdLoader
 * builds a BidApi, passes it to an AuctionCoordinator that requests bids and wraps each bid in a
 * delegate, and hands the coordinator to an AdLoader. Every chain built here shares the same
 * tracker instances, so events and metrics from all ad units gather in one place. Trackers that
 * the caller does not pass are created fresh by the defaults. createFullscreenAd uses this chain
 * for interstitial and rewarded ads and picks each bid's adapter through createFullscreenAdapter.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdapterParams
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.CXAdapterDelegate
import io.cloudx.sdk.internal.ads.banner.BannerManagerFactory
import io.cloudx.sdk.internal.ads.nativead.NativeManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAd
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdapterDelegate
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidRequestProvider
import io.cloudx.sdk.internal.bid.BidResponseOverrideLoaderFactory
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import io.cloudx.sdk.internal.tracker.winloss.WinLossTracker
import io.cloudx.sdk.toCloudXError

/**
 * What an initialized SDK runs with: its config, the adapters found, the trackers every ad unit
 * shares, and the bid request provider; it builds each ad unit's loading chain.
 */
internal class SdkContext(
    val appKey: String,
    val config: Config,
    val adapterFactories: AdapterFactories,
    val privacyService: PrivacyService,
    val initializedNetworks: List<AdNetwork>,
    val sessionMetricsTracker: SessionMetricsTracker,
    val bidRequestProvider: BidRequestProvider,
    val metricsTracker: MetricsTracker = MetricsTracker(),
    val eventTracker: EventTracker = EventTracker(),
    val winLossTracker: WinLossTracker = WinLossTracker(),
    val eventTelemetryTracker: EventTelemetryTracker = EventTelemetryTracker(),
    val metricsTelemetryTracker: MetricsTelemetryTracker = MetricsTelemetryTracker(),
    val trackingFieldResolver: TrackingFieldResolver = TrackingFieldResolver(),
) {
    /**
     * Built on first use and then reused, so every banner gets the same trackers and provider.
     */
    val bannerManagerFactory by lazy {
        BannerManagerFactory(
            appKey, config, adapterFactories, sessionMetricsTracker, metricsTracker, eventTracker, winLossTracker,
            eventTelemetryTracker, metricsTelemetryTracker, trackingFieldResolver, bidRequestProvider,
        )
    }

    /**
     * Gets the whole context rather than chosen fields, and is also built lazily on first use.
     */
    val nativeManagerFactory by lazy { NativeManagerFactory(this) }

    /**
     * The chain BidApi, AuctionCoordinator, AdLoader for one ad unit; [createDelegate] builds a
     * bid's delegate.
     */
    fun <T : CXAdapterDelegate> createAdLoader(
        context: Context,
        adUnit: Config.AdUnit,
        adType: AdType,
        createDelegate: suspend (AdapterParams) -> T,
    ): AdLoader<T> {
        // Each ad unit gets its own BidApi because the timeout and retry limits come from the ad
        // unit, while the endpoint comes from the config.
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
        // The bid response timeout goes both to BidApi and into the bid request parameters.
        val auctionCoordinator = AuctionCoordinator(
            bidRequestProvider = bidRequestProvider,
            bidRequestParams = BidRequestProvider.Params(
                adUnit.id, adType, config.accountId, appKey, config.appId, adUnit.bidResponseTimeoutMillis,
            ),
            bidApi = bidApi,
            eventTracker = eventTracker,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            trackingFieldResolver = trackingFieldResolver,
            adUnitName = adUnit.name,
            createAdapterDelegate = createDelegate,
        )
        // The adapter load timeout is separate from the bid timeout and limits the adapter's
        // loading once a bid is chosen.
        return AdLoader(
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
    }

    /** An interstitial ([reward] null) or rewarded ad for [adUnitId]; one the config lacks cannot load. */
    fun createFullscreenAd(context: Context, adUnitId: String, adType: AdType, adUnit: Config.AdUnit?, reward: CloudXReward?): FullscreenAd {
        val format = adType.toCloudXAdFormat()
        // A missing ad unit still gives back a FullscreenAd, with the error and no loader or
        // trackers, so the caller gets an object instead of an exception.
        if (adUnit == null) {
            val error = CloudXErrorCode.INVALID_AD_UNIT.toCloudXError("No ${format.name.lowercase()} ad unit $adUnitId in the SDK config")
            return FullscreenAd(adUnitId, format, null, error, null, null)
        }
        // Each bid gets its own FullscreenAdapterDelegate; the adapter is created only when the
        // delegate calls the lambda with its listener.
        val adLoader = createAdLoader(context, adUnit, adType) { params ->
            FullscreenAdapterDelegate(format, params) { listener -> createFullscreenAdapter(context, params, reward, listener) }
        }
        return FullscreenAd(adUnitId, format, adLoader, null, sessionMetricsTracker, eventTracker)
    }

    /**
     * CloudX bids go to CloudX's renderer; every other network to its registered factory. A
     * network without one throws, and the loader moves on to the next bid.
     */
    private fun createFullscreenAdapter(context: Context, params: AdapterParams, reward: CloudXReward?, listener: CloudXRewardedAdapterListener): CloudXDestroyable {
        val bid = params.bid
        // Example: a network named "Foo" with a reward gives "FooRewardedAdapter".
        val label = "${bid.adNetwork.networkName}${if (reward == null) "Interstitial" else "Rewarded"}Adapter"
        // CloudX bids never look in the factory maps, which hold no CloudX entry.
        if (bid.adNetwork == AdNetwork.CloudX) {
            // Throws IllegalArgumentException when a CloudX bid has no creative type.
            val creativeType = requireNotNull(bid.creativeType) { "CloudX bid missing creativeType" }
            // The renderer gets the context as given, while the network adapters below get the
            // application context.
            return if (reward == null) adapterFactories.renderer.interstitial.create(context, bid.adm, listener, creativeType)
            else adapterFactories.renderer.rewarded.create(context, bid.adm, reward, listener, creativeType)
        }
        return if (reward == null) {
            // checkNotNull throws IllegalStateException when the network has no registered
            // factory.
            val factory = checkNotNull(adapterFactories.interstitials[bid.adNetwork]) { "No interstitial adapter for ${bid.adNetwork.networkName}" }
            factory.create(AdapterParamsFactory.createInterstitialParams(context.applicationContext, params.adUnitId, bid.adm, bid.adapterExtras, listener, label))
        } else {
            val factory = checkNotNull(adapterFactories.rewardedInterstitials[bid.adNetwork]) { "No rewarded adapter for ${bid.adNetwork.networkName}" }
            factory.create(AdapterParamsFactory.createRewardedParams(context.applicationContext, params.adUnitId, bid.adm, bid.adapterExtras, reward, listener, label))
        }
    }
}
