/*
 * Forwards the manually set consent and do-not-sell flags from CloudX privacy settings to the
 * InMobi SDK, each only when that flag is non-null.
 */
package io.cloudx.adapter.inmobi

import com.inmobi.compliance.InMobiPrivacyCompliance
import com.inmobi.sdk.InMobiSdk

import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams

import org.json.JSONObject

object PrivacyHandler : CloudXAdapterPrivacyHandler {
    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        val logger = params.logger
        val settings = params.settings

        logger.d("updatePrivacySettings(manualHasUserConsent=${settings.manualHasUserConsent}, manualIsDoNotSell=${settings.manualIsDoNotSell})")

        // A null flag skips the call entirely, so no GDPR consent object is sent to InMobi.
        settings.manualHasUserConsent?.let {
            InMobiSdk.setPartnerGDPRConsent(JSONObject().put("gdpr_consent_available", it))
        }

        settings.manualIsDoNotSell?.let {
            InMobiPrivacyCompliance.setDoNotSell(it)
        }
    }
}
