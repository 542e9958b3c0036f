/*
 * Describes an ad to publishers: its format, the ad it was served as, the reward type, and the
 * per-impression revenue callback.
 */
package io.cloudx.sdk

/**
 * The ad formats the SDK serves.
 */
enum class CloudXAdFormat {
    BANNER,
    MREC,
    INTERSTITIAL,
    REWARDED,
    NATIVE
}

/**
 * What a loaded ad tells its listeners: where it came from and what it earned.
 */
interface CloudXAd {
    val adFormat: CloudXAdFormat
    val adUnitId: String
    /** The placement the publisher named for this show, if any. */
    val placement: String?
    val networkName: String
    /**
     * The network's own placement for the ad, when it has one.
     */
    val networkPlacement: String?
    /** The winning bid's revenue for one impression, in USD. */
    val revenue: Double
    val nativeAd: CloudXNativeAd?
}

/**
 * The reward a rewarded ad grants.
 */
data class CloudXReward(val label: String, val amount: Int)

/**
 * Because this is a fun interface, Kotlin callers can pass a lambda.
 */
fun interface CloudXAdRevenueListener {
    /** Called once per impression with the ad that earned it. */
    fun onAdRevenuePaid(cloudXAd: CloudXAd)
}
