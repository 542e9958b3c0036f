// STAND-IN for the CloudX servers (an ad service that no machine here reaches): the SDK init
// endpoint, the auction and the geo lookup, on this machine. Its answers come from its own small
// data, cloudx-data.json beside this file: each app key's account, ad units and networks, the bids
// each ad unit gets, and the location it reports.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object CloudXServer {
    /** The port the app's manifest points the SDK at. */
    const val PORT = 8125

    private val data by lazy {
        JSONObject(CloudXServer::class.java.getResourceAsStream("/standin/cloudx-data.json")!!.reader().readText())
    }

    fun start(port: Int = PORT): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/init") { it.answer(init(it)) }
        createContext("/auction") { it.answer(auction(it)) }
        createContext("/geo") { it.answer(200 to data.getJSONObject("geo").toString()) }
        start()
    }

    private fun HttpExchange.answer(reply: Pair<Int, String>) {
        val bytes = reply.second.toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(reply.first, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    private fun HttpExchange.appKey() = requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    /** The app's config, with a new session and this server's own addresses; an unknown app key is refused. */
    private fun init(exchange: HttpExchange): Pair<Int, String> {
        val app = data.getJSONObject("apps").optJSONObject(exchange.appKey() ?: "")
            ?: return 401 to "{\"error\":\"unknown app key\"}"
        val base = "http://${exchange.requestHeaders.getFirst("Host")}"
        val config = JSONObject(app.toString())
            .put("sessionId", UUID.randomUUID().toString())
            .put("auctionEndpointUrl", "$base/auction")
            .put("geoEndpointUrl", "$base/geo")
        return 200 to config.toString()
    }

    /**
     * The bids the data gives the requested ad unit, highest price first and ranked so; none is
     * an empty auction (204), and a request without an app key of the data is refused.
     */
    private fun auction(exchange: HttpExchange): Pair<Int, String> {
        if (data.getJSONObject("apps").optJSONObject(exchange.appKey() ?: "") == null) return 401 to "{\"error\":\"unknown app key\"}"
        val request = JSONObject(exchange.requestBody.reader().readText())
        val adUnitId = request.getJSONArray("imp").getJSONObject(0).getString("tagid")
        val bids = data.getJSONObject("bids").optJSONArray(adUnitId) ?: JSONArray()
        if (bids.length() == 0) return 204 to ""
        val sorted = (0 until bids.length()).map { bids.getJSONObject(it) }.sortedByDescending { it.getDouble("price") }
        val seats = linkedMapOf<String, JSONArray>()
        sorted.forEachIndexed { index, bid ->
            val cloudx = JSONObject()
                .put("rank", index + 1)
                .put("network", bid.getString("network"))
                .put("adapter_extras", bid.optJSONObject("adapterExtras") ?: JSONObject())
            bid.optString("creativeType").ifEmpty { null }?.let { cloudx.put("creativeType", it) }
            bid.optString("networkPlacement").ifEmpty { null }?.let { cloudx.put("networkPlacement", it) }
            seats.getOrPut(bid.getString("network")) { JSONArray() }.put(
                JSONObject()
                    .put("id", "${request.getString("id")}-${index + 1}")
                    .put("impid", "1")
                    .put("price", bid.getDouble("price"))
                    .put("adm", bid.optString("adm"))
                    .put("ext", JSONObject().put("cloudx", cloudx))
            )
        }
        val response = JSONObject()
            .put("id", request.getString("id"))
            .put("seatbid", JSONArray(seats.map { (seat, seatBids) -> JSONObject().put("seat", seat).put("bid", seatBids) }))
            .put("ext", JSONObject().put("cloudx", JSONObject().put("telemetry", JSONObject().put("adUnitId", adUnitId).put("bids", sorted.size))))
        return 200 to response.toString()
    }
}
