/*
 * Tests BidApi's retry, timeout and status mapping, and jsonToBidResponse's bid filtering, against
 * a local HttpServer. The /auction handler numbers each request through calls and asks answers for
 * a status and body; each test replaces answers before calling request. A status of 0 makes the
 * handler sleep one second and then answer 200, which forces client timeouts. calls is never reset
 * within a test, so the asserted totals add up across requests.
 */
package io.cloudx.sdk.internal.bid

import com.sun.net.httpserver.HttpServer
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import io.cloudx.sdk.internal.util.CXResult
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BidApiTest {
    private val calls = AtomicInteger()
    private var answers: (Int) -> Pair<Int, String> = { 204 to "" }
    /**
     * Port 0 lets the system pick a free port, which request reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/auction") { exchange ->
            val (code, body) = answers(calls.incrementAndGet())
            if (code == 0) Thread.sleep(1_000)
            // A length of -1 tells the exchange that no body follows; a sleeping answer is still
            // sent as 200.
            exchange.sendResponseHeaders(if (code == 0) 200 else code, if (body.isEmpty()) -1 else body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        // A cached pool gives each attempt its own thread, so a handler still sleeping doesn't
        // hold back the next attempt.
        executor = java.util.concurrent.Executors.newCachedThreadPool()
        start()
    }

    @After
    fun stop() = server.stop(0)

    private fun request(maxTimeoutMs: Int = 2_000, maxRetries: Int = 2) = runBlocking {
        BidApi(
            RuntimeEnvironment.getApplication(), "http://127.0.0.1:${server.address.port}/auction", maxTimeoutMs, maxRetries,
            TrackingFieldResolver(), EventTracker(), EventTelemetryTracker(), { null },
        ).requestBid("key", JSONObject().put("id", "auction-1"))
    }

    /**
     * The bid id is "b" followed by the price, so bid(2.0) has id "b2.0"; it carries the
     * creativeType that CloudX bids need.
     */
    private fun bid(price: Double) = """{"id":"b$price","price":$price,"adm":"<p/>","ext":{"cloudx":{"network":"CloudX","creativeType":"html","rank":1}}}"""

    @Test
    fun serverErrorsAreRetriedThenAnswered() {
        // Calls 1 and 2 get 503 and call 3 succeeds: maxRetries 2 allows one attempt plus two
        // retries, three in all.
        answers = { call -> if (call < 3) 503 to "busy" else 200 to """{"id":"auction-1","seatbid":[{"seat":"CloudX","bid":[${bid(1.5)}]}]}""" }
        val result = request() as CXResult.Success
        assertEquals(3, calls.get())
        assertEquals(1.5, result.value.seatBids.single().bids.single().price, 0.0)
    }

    @Test
    fun retriesStopAtTheLimitAndRefusalsAreNotRetried() {
        answers = { 500 to "down" }
        // With maxRetries 1, a 500 is tried twice before SERVER_ERROR is returned.
        assertEquals(CloudXErrorCode.SERVER_ERROR, (request(maxRetries = 1) as CXResult.Failure).error.code)
        assertEquals(2, calls.get())
        answers = { 401 to "unknown app key" }
        // A 401 is not retried: only one more call is made, bringing the total to 3, and it maps
        // to REQUEST_REFUSED.
        assertEquals(CloudXErrorCode.REQUEST_REFUSED, (request() as CXResult.Failure).error.code)
        assertEquals(3, calls.get())
    }

    @Test
    fun eachAttemptTimesOut() {
        answers = { 0 to "{}" }
        // Each attempt sleeps 1000 ms against a 200 ms limit. Two calls show that the limit
        // applies per attempt and that timeouts are retried.
        assertEquals(CloudXErrorCode.NETWORK_TIMEOUT, (request(maxTimeoutMs = 200, maxRetries = 1) as CXResult.Failure).error.code)
        assertEquals(2, calls.get())
    }

    @Test
    fun cloudXBidsWithoutCreativeTypeAreLeftOut() {
        // The second CloudX bid lacks creativeType and is dropped. The Magnite bid is kept without
        // one, so the rule applies only to the CloudX seat; its adapter_extras become
        // adapterExtras.
        val body = """{"id":"a","seatbid":[{"seat":"CloudX","bid":[${bid(2.0)},{"id":"x","price":3.0,"adm":"<p/>","ext":{"cloudx":{"network":"CloudX"}}}]},
            {"seat":"Magnite","bid":[{"id":"m","price":1.0,"adm":"m","ext":{"cloudx":{"rank":2,"adapter_extras":{"zone_id":"7"}}}}]}]}"""
        val bids = (jsonToBidResponse("a", body) as CXResult.Success).value.seatBids.flatMap { it.bids }
        assertEquals(listOf("b2.0", "m"), bids.map { it.id })
        assertEquals("7", bids[1].adapterExtras.getString("zone_id"))
    }
}
