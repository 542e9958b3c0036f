package io.cloudx.adapter.magnite

import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

/**
 * Reports the adapter's version and the Magnite SDK version it was built for, rather than reading
 * them from the SDK.
 */
object MetadataProvider : CloudXAdapterMetadataProvider {

    override val adapterVersion: String = AdapterVersionName

    override val networkSdkVersion: String = MagniteAdsVersion
}
