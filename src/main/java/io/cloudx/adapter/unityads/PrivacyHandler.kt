package io.cloudx.adapter.unityads

import com.unity3d.ads.UnityAds
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams

/**
 * Handles GDPR and CCPA privacy settings for Unity Ads.
 * 
 * Unity Ads consent management:
 * - Uses setUserConsent() for GDPR consent
 * - Uses setUserOptOut() for CCPA/US Privacy
 */
object PrivacyHandler : CloudXAdapterPrivacyHandler {

    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        val logger = params.logger
        val settings = params.settings

        logger.d("updatePrivacySettings(hasUserConsent=${settings.hasUserConsent}, isDoNotSell=${settings.isDoNotSell})")

        // A null setting leaves the current Unity Ads value untouched. Neither value is forced to
        // a default.
        try {
            // GDPR consent
            settings.hasUserConsent?.let { hasUserConsent ->
                UnityAds.setUserConsent(hasUserConsent)
            }

            // CCPA / US Privacy
            settings.isDoNotSell?.let { isDoNotSell ->
                UnityAds.setUserOptOut(isDoNotSell)
            }
        } catch (e: Exception) {
            // Exceptions are logged and swallowed, so a failing SDK call does not propagate to the
            // caller.
            logger.e("Failed to update Unity Ads privacy settings", e)
        }
    }
}
