/*
 * Serves as the public entry point of the SDK, delegating the work to internal services.
 * initialize hands off to InitializationService, and the create methods read that service's sdk
 * and build ads from its config. The privacy setters store values in PrivacyService and then
 * notify InitializationService. Creating an ad before initialization has produced an sdk still
 * returns an object, but one that carries a NOT_INITIALIZED error.
 */
package io.cloudx.sdk

import android.content.Context
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAd
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.InitializationService
import io.cloudx.sdk.internal.privacy.PrivacyService

/**
 * The CloudX SDK: initialize it once, then create ads for the ad units of its config.
 */
object CloudX {

    /**
     * Writes the single shared minimum level, so it applies to the next line of every CloudXLogger
     * at once.
     */
    @JvmStatic
    fun setMinLogLevel(level: CloudXLogLevel) {
        CloudXLogger.minLevel = level
    }

    /**
     * Gets the SDK config and starts the ad networks it names; [listener] hears the outcome on the
     * main thread. A second call after success answers at once.
     */
    @JvmStatic
    fun initialize(context: Context, configuration: CloudXInitializationConfiguration, listener: CloudXInitializationListener) =
        InitializationService.initialize(context, configuration, listener)

    /** An interstitial ad for [adUnitId]; before initialization, or for an unknown ad unit, it cannot load. */
    @JvmStatic
    fun createInterstitial(context: Context, adUnitId: String): CloudXInterstitialAd {
        // Without an initialized sdk, this returns a placeholder full-screen ad that carries a
        // NOT_INITIALIZED error and no config.
        val sdk = InitializationService.sdk ?: return notInitialized(adUnitId, CloudXAdFormat.INTERSTITIAL)
        // Interstitials pass a null reward; the ad unit lookup result goes to the ad as-is.
        return sdk.createFullscreenAd(context, adUnitId, AdType.Interstitial, sdk.config.adUnit<Config.AdUnit.Interstitial>(adUnitId), null)
    }

    /** A rewarded ad for [adUnitId]; its reward is the one the ad unit's config gives. */
    @JvmStatic
    fun createRewarded(context: Context, adUnitId: String): CloudXRewardedAd {
        val sdk = InitializationService.sdk ?: return notInitialized(adUnitId, CloudXAdFormat.REWARDED)
        val adUnit = sdk.config.adUnit<Config.AdUnit.Rewarded>(adUnitId)
        // The reward is read from the rewarded ad unit's config, and it is null when the lookup
        // finds nothing.
        return sdk.createFullscreenAd(context, adUnitId, AdType.Rewarded, adUnit, adUnit?.reward)
    }

    /** The user's GDPR consent as the publisher knows it; null: no choice made. */
    @JvmStatic
    fun setHasUserConsent(hasUserConsent: Boolean?) {
        // The value is stored first, then InitializationService is told, so the notification sees
        // the new value.
        PrivacyService.manualHasUserConsent = hasUserConsent
        InitializationService.onPrivacyChanged()
    }

    /** Whether the user opted out of the sale of their data (CCPA); null: no choice made. */
    @JvmStatic
    fun setIsDoNotSell(isDoNotSell: Boolean?) {
        // Same order as the consent setter: store first, then notify.
        PrivacyService.manualIsDoNotSell = isDoNotSell
        InitializationService.onPrivacyChanged()
    }

    /**
     * Shared by both create methods; it passes only the ad unit, the format and the error, and
     * everything else is null.
     */
    private fun notInitialized(adUnitId: String, format: CloudXAdFormat) =
        FullscreenAd(adUnitId, format, null, CloudXErrorCode.NOT_INITIALIZED.toCloudXError(), null, null)
}
