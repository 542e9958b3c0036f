/*
 * Maps every ad unit kind to the public CloudXAdFormat. Each object's name is the text that other
 * code reports, such as the ad type in auction telemetry.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.adapter.CloudXAdViewSize

/**
 * The kinds of ad unit the SDK loads; banners carry their slot size.
 */
internal sealed class AdType(val name: String) {
    sealed class Banner(name: String, val size: CloudXAdViewSize) : AdType(name) {
        data object Standard : Banner("Banner", CloudXAdViewSize.standard)
        data object MREC : Banner("MREC", CloudXAdViewSize.MREC)
    }

    data object Interstitial : AdType("Interstitial")
    data object Rewarded : AdType("Rewarded")
    data object Native : AdType("Native")
}

/** The banner slot size; only banner types have one. */
internal val AdType.size: CloudXAdViewSize
    get() = (this as? AdType.Banner)?.size ?: throw IllegalArgumentException("$name has no banner size")

/**
 * The when has no else branch, so adding an AdType object fails to compile until it gets a format
 * here.
 */
internal fun AdType.toCloudXAdFormat(): CloudXAdFormat = when (this) {
    AdType.Banner.Standard -> CloudXAdFormat.BANNER
    AdType.Banner.MREC -> CloudXAdFormat.MREC
    AdType.Interstitial -> CloudXAdFormat.INTERSTITIAL
    AdType.Rewarded -> CloudXAdFormat.REWARDED
    AdType.Native -> CloudXAdFormat.NATIVE
}
