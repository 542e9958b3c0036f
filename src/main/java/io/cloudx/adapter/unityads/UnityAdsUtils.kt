/*
 * Holds the small conversions the Unity Ads adapters share: it reads the game and placement ids
 * from server extras, maps CloudX formats to Unity formats, and maps Unity errors to CloudX
 * errors.
 */
package io.cloudx.adapter.unityads

import android.os.Bundle
import com.unity3d.ads.AdFormat
import com.unity3d.ads.UnityAdsError
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/** The Unity Ads game id from the network's init extras. */
internal fun getUnityAdsGameId(serverExtras: Bundle): String? = serverExtras.getString("gameId")

/** The Unity Ads placement from a bid's server extras. */
internal fun getUnityAdsPlacementId(serverExtras: Bundle): String? = serverExtras.getString("placementId")

/** Unity's format for a CloudX format: both banner sizes (and native, which Unity lacks) are banners. */
internal fun CloudXAdFormat.toUnityAdFormat(): AdFormat = when (this) {
    CloudXAdFormat.INTERSTITIAL -> AdFormat.INTERSTITIAL
    CloudXAdFormat.REWARDED -> AdFormat.REWARDED
    // Every non-full-screen format, native included, maps to Unity's banner.
    CloudXAdFormat.BANNER, CloudXAdFormat.MREC, CloudXAdFormat.NATIVE -> AdFormat.BANNER
}

/**
 * Each Unity error type picks a CloudX adapter code, and Unity's message is kept with a prefix.
 * For example, NO_FILL with message "none" gives ADAPTER_NO_FILL with "[Unity Ads] none".
 */
internal fun UnityAdsError.toCloudXError(): CloudXError = when (type) {
    UnityAdsError.Type.NOT_INITIALIZED -> CloudXErrorCode.ADAPTER_NOT_INITIALIZED
    UnityAdsError.Type.INVALID_ARGUMENT -> CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS
    UnityAdsError.Type.NO_FILL -> CloudXErrorCode.ADAPTER_NO_FILL
    UnityAdsError.Type.SHOW_ERROR -> CloudXErrorCode.ADAPTER_DISPLAY_FAILED
    UnityAdsError.Type.INTERNAL_ERROR -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
}.toCloudXError("[Unity Ads] $message")
