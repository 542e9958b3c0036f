/*
 * Contract for an ad view adapter: loads with adapter params, then is destroyed.
 */
package io.cloudx.sdk.adapter

import io.cloudx.sdk.CloudXDestroyable

interface CloudXAdViewAdapter : CloudXDestroyable {
    fun load(params: CloudXAdapterLoadParams)
}
