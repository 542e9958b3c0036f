/*
 * Reads the privacy signals from the app's default SharedPreferences on every call instead of
 * caching them, so values that a consent platform writes later show up on the next query. The
 * manual choices sit in companion fields that every instance shares, and they win over the stored
 * strings. settings() bundles the manual values with the resolved ones for the adapters.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.adapter.CloudXPrivacySettings
import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * The user's privacy state: the choices the publisher set through the SDK, and the IAB strings a
 * consent platform stored in the app's default preferences (TCF for GDPR, the US privacy string
 * for CCPA). A manual choice wins over the stored string.
 */
internal class PrivacyService(private val prefs: SharedPreferences) {

    /** IABTCF_gdprApplies: null when no consent platform said. */
    fun gdprApplies(): Boolean? = prefs.all["IABTCF_gdprApplies"]?.toString()?.toIntOrNull()?.let { it == 1 }

    /**
     * An empty string counts the same as an absent one.
     */
    fun tcString(): String? = prefs.getString("IABTCF_TCString", null)?.ifEmpty { null }

    fun usPrivacyString(): String? = prefs.getString("IABUSPrivacy_String", null)?.ifEmpty { null }

    /** Purpose 1 (store and access information) consented, where GDPR applies. */
    fun hasUserConsent(): Boolean? = manualHasUserConsent
        ?: if (gdprApplies() == true) prefs.getString("IABTCF_PurposeConsents", "")!!.startsWith("1") else null

    /** The US privacy string's third character is Y when the user opted out of sale. */
    fun isDoNotSell(): Boolean? = manualIsDoNotSell ?: usPrivacyString()?.getOrNull(2)?.let { it == 'Y' }

    /** Personal data stays out of bid requests where GDPR applies without consent, or sale is opted out of. */
    fun shouldClearPersonalData(): Boolean = (gdprApplies() == true && hasUserConsent() != true) || isDoNotSell() == true

    /**
     * Example with no manual choices: IABUSPrivacy_String "1YYN" gives isDoNotSell true from its
     * third character, and IABTCF_gdprApplies 1 with IABTCF_PurposeConsents starting "0" gives
     * hasUserConsent false.
     */
    fun settings() = CloudXPrivacySettings(manualHasUserConsent, manualIsDoNotSell, hasUserConsent(), isDoNotSell())

    companion object {
        /** The publisher's choices (CloudX.setHasUserConsent, setIsDoNotSell); null: none made. */
        @Volatile
        var manualHasUserConsent: Boolean? = null

        @Volatile
        var manualIsDoNotSell: Boolean? = null

        // One instance per process; "<package>_preferences" is the app's default preferences file,
        // where the IAB keys are stored.
        private val singleton = ContextSingleton { context ->
            PrivacyService(context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE))
        }

        fun instance(context: Context): PrivacyService = singleton.get(context)
    }
}

/** Whether the device's coarse location may go into bid requests. */
internal object LocationSharingState {
    /**
     * Starts enabled and stays so until it is set to false.
     */
    @Volatile
    var isEnabled = true
}
