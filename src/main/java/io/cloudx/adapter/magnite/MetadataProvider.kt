package io.cloudx.adapter.magnite

import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

/**
 * Reports fixed version strings rather than reading them from the SDK, so update them together
 * with each upgrade.
 */
object MetadataProvider : CloudXAdapterMetadataProvider {

    override val adapterVersion: String = "3.2.0"

    override val networkSdkVersion: String = "0.0.14"
}
