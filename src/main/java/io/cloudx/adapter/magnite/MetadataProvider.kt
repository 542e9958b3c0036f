package io.cloudx.adapter.magnite

import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

/**
 * Reports fixed version strings rather than reading them from the SDK, so update them together
 * with each upgrade.
 */
object MetadataProvider : CloudXAdapterMetadataProvider {

    private const val adapterVersion: String = "3.2.0"
    private const val networkSdkVersion: String = "0.0.14"

    override fun getAdapterVersion(): String {
        return adapterVersion
    }

    override fun getNetworkSdkVersion(): String {
        return networkSdkVersion
    }

}
