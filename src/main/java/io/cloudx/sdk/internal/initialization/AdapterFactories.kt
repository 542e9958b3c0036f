/*
 * Finds each network's adapter objects by reflection and sorts them into one map per role, keyed
 * by network. find leaves CloudX out, then for every role it tries each remaining network and
 * keeps only the networks whose object exists and has that role's type. A network that has no
 * adapter, or whose adapter has the wrong type, is missing from that role's map rather than mapped
 * to null. CloudX bids use the built-in renderer instead.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.renderer.CloudXRenderer
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.internal.AdNetwork

/**
 * The adapter objects of each network the app ships, and CloudX's own renderer for its bids.
 * The SDK does not depend on the adapters: each is found by name, as the Kotlin object
 * `io.cloudx.adapter.<network>.<Role>` (network: its name in lower case without spaces).
 */
internal class AdapterFactories(
    val initializers: Map<AdNetwork, CloudXAdapterInitializer>,
    val privacyHandlers: Map<AdNetwork, CloudXAdapterPrivacyHandler>,
    val bidRequestExtrasProviders: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
    val interstitials: Map<AdNetwork, CloudXInterstitialAdapterFactory>,
    val rewardedInterstitials: Map<AdNetwork, CloudXRewardedAdapterFactory>,
    val banners: Map<AdNetwork, CloudXAdViewAdapterFactory>,
    val nativeAds: Map<AdNetwork, CloudXNativeAdAdapterFactory>,
    val metadata: Map<AdNetwork, CloudXAdapterMetadataProvider>,
    val renderer: CloudXRenderer = CloudXRenderer,
) {
    companion object {
        fun find(networks: Collection<AdNetwork>): AdapterFactories {
            // CloudX is never looked up by name, so it never appears in any role map.
            val found = networks.filter { it != AdNetwork.CloudX }
            // Builds one role's map; mapNotNull drops the networks whose lookup returned null, so
            // callers see absent keys rather than null values.
            fun <T : Any> role(role: String, type: Class<T>): Map<AdNetwork, T> =
                found.mapNotNull { network -> objectOf(network, role, type)?.let { network to it } }.toMap()
            return AdapterFactories(
                initializers = role("Initializer", CloudXAdapterInitializer::class.java),
                privacyHandlers = role("PrivacyHandler", CloudXAdapterPrivacyHandler::class.java),
                bidRequestExtrasProviders = role("BidRequestExtrasProvider", CloudXAdapterBidRequestExtrasProvider::class.java),
                interstitials = role("InterstitialFactory", CloudXInterstitialAdapterFactory::class.java),
                rewardedInterstitials = role("RewardedFactory", CloudXRewardedAdapterFactory::class.java),
                banners = role("AdViewFactory", CloudXAdViewAdapterFactory::class.java),
                nativeAds = role("NativeFactory", CloudXNativeAdAdapterFactory::class.java),
                metadata = role("MetadataProvider", CloudXAdapterMetadataProvider::class.java),
            )
        }

        private fun <T : Any> objectOf(network: AdNetwork, role: String, type: Class<T>): T? = try {
            // Example: a network named "Foo Bar" with role "Initializer" becomes
            // io.cloudx.adapter.foobar.Initializer.
            val name = "io.cloudx.adapter.${network.networkName.replace(" ", "").lowercase()}.$role"
            // A Kotlin object is reached through its static INSTANCE field, so get(null) returns
            // the singleton, and type.cast throws if it is not of the expected type.
            type.cast(Class.forName(name).getField("INSTANCE").get(null))
        } catch (e: ReflectiveOperationException) {
            null
        } catch (e: ClassCastException) {
            null
        }
    }
}
