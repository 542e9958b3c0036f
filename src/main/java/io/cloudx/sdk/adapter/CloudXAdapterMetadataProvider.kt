/*
 * Reports an adapter's versions; the Unity Ads adapter sends its adapterVersion in the mediation
 * info it attaches to every load.
 */
package io.cloudx.sdk.adapter

/**
 * The versions an adapter reports: its own and its network SDK's.
 */
interface CloudXAdapterMetadataProvider {
    val adapterVersion: String
    val networkSdkVersion: String
}
