/*
 * Each create call turns view adapter params into a CloudXAdViewAdapter.
 */
package io.cloudx.sdk.adapter

interface CloudXAdViewAdapterFactory {
    fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter
}
