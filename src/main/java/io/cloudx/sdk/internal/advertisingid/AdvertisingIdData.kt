package io.cloudx.sdk.internal.advertisingid

/** The advertising id (IFA) and whether the user limited ad tracking (LMT). */
internal data class AdvertisingIdData(
    val advertisingId: String,
    val isLimitAdTrackingEnabled: Boolean
)
