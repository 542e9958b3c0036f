package io.cloudx.adapter.unityads

import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

object MetadataProvider : CloudXAdapterMetadataProvider {
    /**
     * Must match the version passed in every MediationInfo built here.
     */
    override val adapterVersion: String = "3.2.0"
    override val networkSdkVersion: String = "4.17.0"
}
