/*
 * Records one Outcome per bid, in call order. trackWin stores won as true with no reason, and
 * trackLoss stores won as false with its reason. outcomes is the live copy-on-write list, so
 * readers can iterate it while others append.
 */
package io.cloudx.sdk.internal.tracker.winloss

import io.cloudx.sdk.internal.bid.Bid
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps each auction's outcome per bid: the bid that won, and the bids that lost with the reason.
 */
internal class WinLossTracker {
    data class Outcome(val auctionId: String, val bid: Bid, val won: Boolean, val reason: String?)

    private val tracked = CopyOnWriteArrayList<Outcome>()

    val outcomes: List<Outcome> get() = tracked

    fun trackWin(auctionId: String, bid: Bid) {
        tracked += Outcome(auctionId, bid, true, null)
    }

    fun trackLoss(auctionId: String, bid: Bid, reason: String) {
        tracked += Outcome(auctionId, bid, false, reason)
    }
}
