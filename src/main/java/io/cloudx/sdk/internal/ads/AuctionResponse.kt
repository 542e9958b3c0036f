package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.bid.BidResponse

/**
 * Result of a complete auction request/response cycle.
 *
 * Contains ranked bids, the auction ID and the bid response.
 */
internal data class AuctionResponse<T>(
    val rankedBids: List<RankedBid<T>>,
    val auctionId: String,
    val bidResponse: BidResponse = BidResponse(auctionId, emptyList())
) where T : CXAdapterDelegate
