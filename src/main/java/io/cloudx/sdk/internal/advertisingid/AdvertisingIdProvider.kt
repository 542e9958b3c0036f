package io.cloudx.sdk.internal.advertisingid

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.CancellationException

/**
 * Provides access to Google Advertising ID (IFA).
 *
 * - IFA = sentinel "00000000-0000-0000-0000-000000000000" when unavailable or when ad tracking is limited
 * - LMT=1 when system LAT is on or when no advertising ID info could be obtained
 * - LMT=0 only when the system reports that ad tracking is not limited
 *
 * This never returns null; the result is cached after the first lookup.
 */
internal class AdvertisingIdProvider(
    private val context: Context,
) {
    private val logger: CloudXLogger = CXLogger.forComponent("AdvertisingIdProvider")

    /**
     * Volatile so a value written after the IO hop is seen by callers on other threads.
     */
    @Volatile
    private var cachedAdvertisingIdData: AdvertisingIdData? = null

    /**
     * Cached after the first lookup, including the all-zero result, so a failed or limited lookup
     * is never retried on this instance.
     */
    suspend fun getAdvertisingId(): AdvertisingIdData {
        // Return cached data if available
        cachedAdvertisingIdData?.let { return it }

        // Try to get from Google Play Services
        val data = withIOContext {
            // Runs on IO because getAdvertisingIdInfo blocks and must not be called on the main
            // thread.
            val info = try {
                AdvertisingIdClient.getAdvertisingIdInfo(context)
            } catch (e: CancellationException) {
                // Don't intercept coroutine cancellation
                throw e
            } catch (e: Exception) {
                // Any failure becomes a null info, which yields LMT=1 and the all-zero IFA.
                logger.w("Failed to get advertising ID", e)
                null
            }

            // Derive LMT:
            // - info == null (IFA unavailable) → LMT=1
            // - info != null && isLimitAdTrackingEnabled == true → system LAT on → LMT=1
            // - info != null && isLimitAdTrackingEnabled == false → no opt-out → LMT=0
            val isLimitAdTrackingEnabled = info?.isLimitAdTrackingEnabled ?: true

            // The real id is kept only when LMT is 0. A null info or system LAT on both give the
            // all-zero IFA.
            val advertisingId = info?.id
                ?.takeIf { !isLimitAdTrackingEnabled }
                ?: ANONYMOUS_ADVERTISING_ID

            AdvertisingIdData(
                advertisingId = advertisingId,
                isLimitAdTrackingEnabled = isLimitAdTrackingEnabled,
            )
        }

        // Cache and return
        cachedAdvertisingIdData = data

        // Log IFA for test whitelisting
        logger.i("Device IFA for test whitelisting: ${data.advertisingId} (LAT: ${data.isLimitAdTrackingEnabled})")

        return data
    }

    companion object {
        /** Sentinel returned when the IFA is unavailable or ad tracking is limited. */
        const val ANONYMOUS_ADVERTISING_ID = "00000000-0000-0000-0000-000000000000"

        private val singleton = ContextSingleton { context -> AdvertisingIdProvider(context) }

        fun instance(context: Context): AdvertisingIdProvider {
            return singleton.get(context)
        }
    }
}
