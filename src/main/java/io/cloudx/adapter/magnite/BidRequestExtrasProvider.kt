package io.cloudx.adapter.magnite

import com.magnite.sdk.adsbase.MagniteSDK

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider

/**
 * Provides extra parameters for Magnite bid requests.
 *
 * This class is responsible for collecting and providing the bid token generated
 * by the Magnite SDK, as well as the Magnite bidder parameters.
 *
 * @see CloudXAdapterBidRequestExtrasProvider for the interface being implemented
 */

object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider {
    /**
     * Provides bid request extras for Magnite auction.
     *
     * This method retrieves the bid token from the Magnite SDK. If the token is
     * successfully retrieved, it is returned via the listener. If retrieval fails
     * or the token is empty, an error is reported via the listener.
     *
     * @param params Parameters containing logger and listener for callback
     *
     * @see CloudXAdapterBidExtrasParams
     */
    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        with(params) {
            logger.d("Requesting Magnite bid token")
            try {
                val bidToken = MagniteSDK.getBidToken()
                // An empty token is reported as a failure, the same way as a thrown exception.
                if (bidToken.isEmpty()) {
                    logger.w("Magnite bid token is null or empty")
                    listener.onExtrasProvisionFailed(
                        CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                            "Magnite bid token is null or empty"
                        )
                    )
                } else {
                    logger.d("Bid token collected successfully")
                    listener.onExtrasProvided(mapOf("bid_token" to bidToken))
                }
            } catch (e: Exception) {
                // The try also wraps the listener calls above, so an exception thrown from either
                // of them lands here too.
                logger.e("Failed to get Magnite bid token: ${e.message}")
                listener.onExtrasProvisionFailed(
                    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                        "Failed to get Magnite bid token: ${e.message}"
                    )
                )
            }
        }
    }

    /**
     * Provides bidder-specific parameters to include in bid requests.
     *
     * Numeric IDs are passed as numbers, other values as strings.
     *
     * @return Map with the stored account, site and first zone IDs, or null if none are available.
     *
     * @see CloudXAdapterBidRequestExtrasProvider.provideBidderParams for interface documentation
     */
    override fun provideBidderParams(): Map<String, Any>? {
        // These values are the ones stored by Initializer.initialize.
        val snap = MagniteAdapterState.getSnapshot()
        // If none of the three IDs is present, this returns null rather than an empty map.
        return buildMap {
            // Numeric strings are sent as Long and others stay strings: "12345" becomes 12345L,
            // while "abc1" stays "abc1".
            snap.accountId?.let { put("accountId", it.toLongOrNull() ?: it) }
            snap.siteId?.let { put("siteId", it.toLongOrNull() ?: it) }
            // Only the first stored zone ID is sent, even when several exist.
            snap.zoneIds.firstOrNull()?.let { put("zoneId", it.toLongOrNull() ?: it) }
        }.takeIf { it.isNotEmpty() }
    }
}
