/*
 * Looks up the device's location by IP through the geo service and keeps its coordinates and
 * processed fields for device.geo. fetch throws only on cancellation. A missing URL, an error
 * status, a bad body or a network failure all give an empty GeoInfo, with a warning logged for
 * exceptions.
 */
package io.cloudx.sdk.internal.geo

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.httpclient.CXHttpClient
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The device's location as the geo service sees its IP address: coordinates, and the fields the
 * service already worked out (country, region and the like) that go into device.geo as they are.
 */
internal data class GeoInfo(
    val lat: Float? = null,
    val lon: Float? = null,
    val processedGeoInfo: Map<String, Any> = emptyMap()
) {
    companion object {
        private val logger: CloudXLogger = CXLogger.forComponent("GeoInfo")

        /** Asks the geo service at [url]; no answer gives an empty location. */
        suspend fun fetch(url: String?, client: OkHttpClient = CXHttpClient.client): GeoInfo {
            // A null or empty URL sends no request at all.
            if (url.isNullOrEmpty()) return GeoInfo()
            return withIOContext {
                try {
                    val request = Request.Builder().url(url).tag(CXRequestType::class.java, CXRequestType.GEO).build()
                    client.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) return@withIOContext GeoInfo()
                        val json = JSONObject(response.body!!.string())
                        val processed = json.optJSONObject("processed") ?: JSONObject()
                        // optDouble gives NaN when lat or lon is missing or not a number, and that
                        // becomes null rather than NaN.
                        GeoInfo(
                            lat = json.optDouble("lat").takeIf { !it.isNaN() }?.toFloat(),
                            lon = json.optDouble("lon").takeIf { !it.isNaN() }?.toFloat(),
                            processedGeoInfo = processed.keys().asSequence().associateWith { processed.get(it) }
                        )
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that it is not logged and swallowed as a failed
                    // lookup by the catch below.
                    throw e
                } catch (e: Exception) {
                    logger.w("Geo lookup failed", e)
                    GeoInfo()
                }
            }
        }
    }
}
