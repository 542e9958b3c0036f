/*
 * Builds a banner adapter by copying the host's parameters into a new UnityAdsAdViewAdapter. The
 * factory holds no state, so every call returns a fresh, independent instance.
 */
package io.cloudx.adapter.unityads

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams

/**
 * Factory for creating Unity Ads AdView adapters.
 */
object AdViewFactory : CloudXAdViewAdapterFactory {
    override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter {
        return UnityAdsAdViewAdapter(
            serverExtras = params.serverExtras,
            adm = params.adm,
            adViewSize = params.adViewSize,
            listener = params.listener,
            logger = params.logger,
            sdkVersion = params.sdkVersion
        )
    }
}
