/*
 * Pushes CloudX privacy settings to the Magnite SDK: GDPR consent goes through setUserConsent, and
 * the CCPA opt-out goes into the SDK's extras store. Each setting is applied only when it is
 * non-null. Each is wrapped in its own try block, so an exception in one still lets the other
 * apply and is only logged.
 */
package io.cloudx.adapter.magnite

import com.magnite.sdk.adsbase.MagniteSDK

import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams

object PrivacyHandler : CloudXAdapterPrivacyHandler {

    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        val context = params.context
        val settings = params.settings
        val logger = params.logger

        logger.d("updatePrivacySettings(manualHasUserConsent=${settings.manualHasUserConsent}, manualIsDoNotSell=${settings.manualIsDoNotSell})")

        // GDPR consent
        settings.manualHasUserConsent?.let { consent ->
            try {
                // The current time is passed as the consent timestamp, so each call records when
                // this consent value was set.
                MagniteSDK.setUserConsent(context, "pas", System.currentTimeMillis(), consent)
                logger.d("Magnite GDPR consent set: $consent")
            } catch (e: Exception) {
                logger.e("Failed to set Magnite GDPR consent: ${e.message}")
            }
        }

        // CCPA "do not sell" — medCCPA: boolean (true = do not sell)
        settings.manualIsDoNotSell?.let { isDoNotSell ->
            try {
                MagniteSDK.getExtras(context)
                    .edit()
                    .putBoolean("medCCPA", isDoNotSell)
                    .apply()
                logger.d("Magnite CCPA medCCPA set: $isDoNotSell")
            } catch (e: Exception) {
                logger.e("Failed to set Magnite CCPA status: ${e.message}")
            }
        }
    }

}
