/*
 * Native ad adapter contract: loads with adapter params, then is destroyed.
 */
package io.cloudx.sdk.adapter

import io.cloudx.sdk.CloudXDestroyable

interface CloudXNativeAdAdapter : CloudXDestroyable {
    fun load(params: CloudXAdapterLoadParams)
}
