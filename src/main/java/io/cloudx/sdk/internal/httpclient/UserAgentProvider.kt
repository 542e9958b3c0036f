/*
 * Produces the User-Agent string for outgoing HTTP requests, computed on first read and then
 * reused by the same instance. The system WebView default is tried first, and any exception
 * switches to a Chrome-style string built from device info. instance() hands out the provider held
 * by a ContextSingleton, built with the DeviceInfoProvider for that context.
 */
package io.cloudx.sdk.internal.httpclient

import android.content.Context
import android.webkit.WebSettings
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * Provides WebView user agent for HTTP requests.
 * Caches the UA after the first lookup.
 *
 * Falls back to building a synthetic UA if WebView is unavailable.
 */
internal class UserAgentProvider(
    private val context: Context,
    private val deviceInfoProvider: DeviceInfoProvider,
) {
    private val logger: CloudXLogger = CXLogger.forComponent("UserAgentProvider")

    /**
     * Because the catch returns a fallback, the lazy block never throws, and a fallback value
     * stays cached for the instance's lifetime.
     */
    val userAgent: String by lazy {
        try {
            WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            logger.w("Failed to get WebView user agent, using fallback", e)
            buildFallbackUserAgent()
        }
    }

    private fun buildFallbackUserAgent(): String {
        val deviceInfo = deviceInfoProvider.getDeviceInfo()
        val osVersion = deviceInfo.osVersion.ifBlank { "10" }
        val model = deviceInfo.model.ifBlank { null }
        return buildString {
            append("Mozilla/5.0 (Linux; Android ")
            append(osVersion)
            append("; ")
            append(model ?: "Android")
            append(") AppleWebKit/537.36 (KHTML, like Gecko) ")
            append("Chrome/131.0.0.0 ")
            // Tablets omit the "Mobile " token.
            append(if (deviceInfo.isTablet) "" else "Mobile ")
            append("Safari/537.36")
        }
    }

    companion object {
        private val singleton = ContextSingleton { context ->
            UserAgentProvider(context, DeviceInfoProvider.instance(context))
        }

        fun instance(context: Context): UserAgentProvider = singleton.get(context)
    }
}
