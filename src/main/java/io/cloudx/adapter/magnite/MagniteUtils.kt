/*
 * Reads Magnite IDs from server extras and turns Magnite failure information into CloudX errors.
 * Ad failures and banner failures are both first reduced to a message string, which
 * resolveStringError then classifies by keyword.
 */
package io.cloudx.adapter.magnite

import android.os.Bundle
import android.view.View

import com.magnite.sdk.ads.banner.BannerBase
import com.magnite.sdk.adsbase.Ad

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

internal fun Bundle.getMagniteAppId(): String? {
    return getString("appID")
}

internal fun Bundle.getMagnitePlacementId(): String? {
    // zone_id wins when both keys are present; placement_id is only a fallback.
    return getString("zone_id") ?: getString("placement_id")
}

internal fun resolveStringError(message: String?): CloudXError {
    // Null means no Ad or banner message was available.
    if (message == null) {
        return CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("[Magnite] Unknown error")
    }

    val lowercaseMessage = message.lowercase()

    // The first matching branch wins. For example, "network error, status 500" matches ", status
    // 5" and becomes a server error rather than no connection. Any text containing "204" counts as
    // no fill.
    val code = when {
        lowercaseMessage.contains("204") ||
        lowercaseMessage.contains("empty response") ||
        lowercaseMessage.contains("no fill") ||
        lowercaseMessage.contains("no content") -> CloudXErrorCode.ADAPTER_NO_FILL

        lowercaseMessage.contains(", status 5") ||
        lowercaseMessage.contains("server error") -> CloudXErrorCode.ADAPTER_SERVER_ERROR

        lowercaseMessage.contains("not ready") -> CloudXErrorCode.ADAPTER_AD_NOT_READY
        lowercaseMessage.contains("expired") -> CloudXErrorCode.ADAPTER_AD_EXPIRED
        lowercaseMessage.contains("no internet") ||
        lowercaseMessage.contains("network") -> CloudXErrorCode.ADAPTER_NO_CONNECTION

        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }

    return code.toCloudXError("[Magnite] $message")
}

private fun buildAdErrorMessage(ad: Ad?): String? {
    if (ad == null) return null

    val parts = mutableListOf<String>()
    // Blank messages are dropped. The state fields are always appended, so a non-null ad never
    // yields an empty message, e.g. "timeout, state=…, type=…, ready=false, tiedToAdm=true".
    ad.errorMessage?.takeIf { it.isNotBlank() }?.let { parts += it }

    parts += "state=${ad.state}"
    parts += "type=${ad.type}"
    parts += "ready=${ad.isReady}"
    parts += "tiedToAdm=${ad.isTiedToAdm}"

    ad.notDisplayedReason?.let { reason ->
        parts += "notDisplayedReason=$reason"
    }

    return parts.joinToString(", ")
}

internal fun resolveAdError(ad: Ad?): CloudXError {
    return resolveStringError(buildAdErrorMessage(ad))
}

internal fun resolveViewError(view: View): CloudXError {
    // A view that is not a BannerBase, or that has no message, yields null and therefore the
    // generic internal error.
    val message = (view as? BannerBase)?.errorMessage
    return resolveStringError(message)
}
