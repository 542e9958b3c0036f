/*
 * Supplies the debug bid response override that BidApi checks before each auction.
 */
package io.cloudx.sdk.internal.bid

import android.content.Context

/**
 * A bid response to use instead of the auction's, for testing creatives on a device: the text the
 * app stored under [KEY] in its "cloudx_debug" preferences, or null.
 */
internal fun interface BidResponseOverrideLoader {
    fun load(): String?
}

internal object BidResponseOverrideLoaderFactory {
    const val KEY = "bid_response_override"

    fun create(context: Context): BidResponseOverrideLoader {
        val prefs = context.applicationContext.getSharedPreferences("cloudx_debug", Context.MODE_PRIVATE)
        // The preferences are looked up once, but the value is read on every load, so a newly
        // stored override applies to the next request.
        return BidResponseOverrideLoader { prefs.getString(KEY, null) }
    }
}
