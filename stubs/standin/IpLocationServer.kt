// STAND-IN for the IP-location service (ip-api.com) that IPSeekerUtils asks: no machine here
// reaches it. It answers GET /json on this machine in the service's JSON form, for the address the
// request came from; a run maps the service's host name to 127.0.0.1 (-Djdk.net.hosts.file).
package standin

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject

object IpLocationServer {
    /** Countries by the first octet of a public address: the stand-in's own small data. */
    private val countries = mapOf(1 to "AU", 8 to "US", 14 to "JP", 36 to "CN", 81 to "DE")

    fun start(port: Int = 80): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/json") { exchange ->
            val address = exchange.remoteAddress.address
            val body = JSONObject().put("query", address.hostAddress)
            if (address.isLoopbackAddress || address.isSiteLocalAddress || address.isLinkLocalAddress) {
                body.put("status", "fail").put("message", if (address.isLoopbackAddress) "reserved range" else "private range")
            } else {
                // Only five first octets map to a country here, and any other public address fails
                // with "invalid query", unlike ip-api.com, which locates any routable public
                // address.
                val code = countries[address.address[0].toInt() and 0xff]
                if (code == null) body.put("status", "fail").put("message", "invalid query")
                else body.put("status", "success").put("countryCode", code)
            }
            val bytes = body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
}
