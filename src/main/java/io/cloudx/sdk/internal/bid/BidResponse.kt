/*
 * Models an auction's answer and parses OpenRTB response JSON into it. jsonToBidResponse walks
 * seatbid and each bid and reads CloudX's fields from bid.ext.cloudx. It resolves the network with
 * adNetworkOf and turns adapter extras into a Bundle with toBundle. Any JSON error fails the whole
 * response with INVALID_RESPONSE.
 */
package io.cloudx.sdk.internal.bid

import android.os.Bundle
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.toCloudXError
import org.json.JSONException
import org.json.JSONObject

/**
 * An auction's answer: the bids of each network (seat), and the telemetry payload the server
 * attaches to the auction.
 */
internal data class BidResponse(
    val auctionId: String,
    val seatBids: List<SeatBid>,
    val auctionTelemetryPayload: String? = null
)

internal data class SeatBid(val seat: String, val bids: List<Bid>)

/**
 * One bid. [rank] orders the bids (1 loads first); [adapterExtras] are the server extras its
 * network's adapter gets; [creativeType] tells CloudX's renderer how to read [adm].
 */
internal data class Bid(
    val id: String,
    val adm: String,
    val price: Double,
    val rank: Int,
    val adNetwork: AdNetwork,
    val networkPlacement: String?,
    val creativeType: String?,
    val adapterExtras: Bundle
) {
    /** The bid's price is a CPM; one impression earns a thousandth of it. */
    val revenue: Double get() = price / 1000
}

/**
 * Names match known networks ignoring case; any other name becomes an Unknown carrying that name,
 * so bids from unlisted networks still parse.
 */
internal fun adNetworkOf(name: String): AdNetwork =
    AdNetwork.entries.firstOrNull { it.networkName.equals(name, ignoreCase = true) } ?: AdNetwork.Unknown(name)

internal fun JSONObject.toBundle(): Bundle = Bundle().also { bundle ->
    for (key in keys()) {
        // Nested objects and JSON null fall to the else branch and are stored as strings: their
        // JSON text and "null".
        when (val value = get(key)) {
            is Boolean -> bundle.putBoolean(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Double -> bundle.putDouble(key, value)
            is org.json.JSONArray -> bundle.putStringArray(key, Array(value.length()) { value.get(it).toString() })
            else -> bundle.putString(key, value.toString())
        }
    }
}

/**
 * Reads an OpenRTB bid response. A CloudX bid without a creative type cannot be rendered and is
 * left out; an empty body (HTTP 204) is an auction without bids.
 */
internal fun jsonToBidResponse(auctionId: String, body: String): CXResult<BidResponse> {
    // A blank body, such as a 204's, is a success with no seats.
    if (body.isBlank()) return CXResult.Success(BidResponse(auctionId, emptyList()))
    return try {
        val root = JSONObject(body)
        val seats = root.optJSONArray("seatbid")
        val seatBids = (0 until (seats?.length() ?: 0)).map { s ->
            val seat = seats!!.getJSONObject(s)
            val seatName = seat.optString("seat")
            val bids = seat.optJSONArray("bid")
            SeatBid(seatName, (0 until (bids?.length() ?: 0)).mapNotNull { b ->
                val bid = bids!!.getJSONObject(b)
                val cx = bid.optJSONObject("ext")?.optJSONObject("cloudx") ?: JSONObject()
                // Without ext.cloudx.network, the seat name names the network.
                val network = adNetworkOf(cx.optString("network", seatName))
                val creativeType = cx.optString("creativeType").ifEmpty { null }
                // Only CloudX bids need a creative type; other networks' bids keep a null one.
                if (network == AdNetwork.CloudX && creativeType == null) return@mapNotNull null
                Bid(
                    id = bid.optString("id"),
                    adm = bid.optString("adm"),
                    price = bid.getDouble("price"),
                    rank = cx.optInt("rank", Int.MAX_VALUE),
                    adNetwork = network,
                    networkPlacement = cx.optString("networkPlacement").ifEmpty { null },
                    creativeType = creativeType,
                    adapterExtras = (cx.optJSONObject("adapter_extras") ?: JSONObject()).toBundle()
                )
            })
        }
        val payload = root.optJSONObject("ext")?.optJSONObject("cloudx")?.optJSONObject("telemetry")?.toString()
        // The response's own id wins; the request's auctionId is used only when the response has
        // none.
        CXResult.Success(BidResponse(root.optString("id", auctionId), seatBids, payload))
    } catch (e: JSONException) {
        CXResult.Failure(CloudXErrorCode.INVALID_RESPONSE.toCloudXError("Bid response: ${e.message}", e))
    }
}
