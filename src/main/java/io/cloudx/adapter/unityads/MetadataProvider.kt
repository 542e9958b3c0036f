/*
 * Supplies fixed adapter and Unity Ads SDK version strings; adapterVersion also goes into
 * MediationInfo.
 */
package io.cloudx.adapter.unityads

import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

object MetadataProvider : CloudXAdapterMetadataProvider {
    override val adapterVersion: String = "3.2.0"
    override val networkSdkVersion: String = "4.17.0"
}
