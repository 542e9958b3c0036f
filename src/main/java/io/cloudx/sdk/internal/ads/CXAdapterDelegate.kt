/*
 * Sets the contract between AdLoader and the format delegates: load suspends until the adapter
 * answers, RankedBid defers building a delegate until its bid's turn, and AdapterParams carries
 * what a delegate reads about its bid and auction.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.util.CXResult

/**
 * One bid's adapter, wrapped for the SDK: [load] asks the adapter to load and waits for its
 * answer; a delegate that lost or failed is destroyed.
 */
internal interface CXAdapterDelegate : CloudXDestroyable {
    suspend fun load(): CXResult<Unit>
}

/** A bid in auction order, with the means to build its delegate when its turn comes. */
internal data class RankedBid<T : CXAdapterDelegate>(
    val bid: Bid,
    val createDelegate: suspend () -> T
)

/** What a delegate is built from: the bid that won its turn and the auction it came from. */
internal data class AdapterParams(
    val adUnitId: String,
    val bid: Bid,
    val revenue: Double,
    val auctionId: String,
    val auctionTelemetryPayload: String?,
)
