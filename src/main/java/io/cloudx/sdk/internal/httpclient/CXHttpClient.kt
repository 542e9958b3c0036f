/*
 * Keeps one OkHttp client for the whole SDK, with every call measured by a metrics event listener,
 * and a request type that each call carries as its tag so that metrics are kept per type.
 */
package io.cloudx.sdk.internal.httpclient

import okhttp3.OkHttpClient

/** What an SDK request is for; the request carries it as its tag, and metrics are kept per type. */
internal enum class CXRequestType {
    CONFIG,
    GEO,
    BID
}

/**
 * The SDK's one OkHttp client; every call it makes is measured by [MetricsEventListener].
 */
internal object CXHttpClient {
    val client: OkHttpClient = OkHttpClient.Builder()
        .eventListenerFactory(MetricsEventListener.factory())
        .build()
}
