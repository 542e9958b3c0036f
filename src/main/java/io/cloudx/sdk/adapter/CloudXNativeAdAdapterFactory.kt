/*
 * Each create call turns native adapter params into a CloudXNativeAdAdapter.
 */
package io.cloudx.sdk.adapter

interface CloudXNativeAdAdapterFactory {
    fun create(params: CloudXNativeAdapterParams): CloudXNativeAdAdapter
}
