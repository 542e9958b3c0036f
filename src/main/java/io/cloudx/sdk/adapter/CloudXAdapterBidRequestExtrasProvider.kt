/*
 * Contract for adapters that add extras and optional bidder params to bid requests.
 */
package io.cloudx.sdk.adapter

interface CloudXAdapterBidRequestExtrasProvider {

    fun getExtrasThreadRequirement(): CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.ANY

    fun provideExtras(
        params: CloudXAdapterBidExtrasParams
    )

    /**
     * Defaults to null, meaning no bidder params.
     */
    fun provideBidderParams(): Map<String, Any>? = null
}
