/*
 * Supplies fixed adapter and InMobi SDK version strings through the metadata provider interface.
 */
package io.cloudx.adapter.inmobi

import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

object MetadataProvider : CloudXAdapterMetadataProvider {

    override val adapterVersion: String = "3.2.0"

    override val networkSdkVersion: String = "11.1.1"
}
