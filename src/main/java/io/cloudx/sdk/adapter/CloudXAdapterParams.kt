/*
 * Defines what passes between the SDK and a network adapter: parameter holders for initialization,
 * bid-request extras, privacy, load, show and each ad format's creation, plus the listeners
 * adapters answer through. Results come back through a listener rather than a return value, so an
 * adapter can answer later from its own callbacks. The per-format holders share one shape: the
 * adm, the server extras, the SDK version, a logger and the format's listener.
 */
package io.cloudx.sdk.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward

/**
 * What the SDK hands an adapter's initializer: the network's init extras from the SDK config.
 */
class CloudXAdapterInitParams(
    val context: Context,
    val serverExtras: Bundle,
    val testMode: Boolean,
    val sdkVersion: String,
    val logger: CloudXLogger,
    val listener: CloudXAdapterInitializationListener
)

/**
 * An initializer reports its outcome by calling one of these two methods.
 */
interface CloudXAdapterInitializationListener {
    fun onInitialized()
    fun onInitializationFailed(cloudXError: CloudXError)
}

/**
 * What the SDK hands a bid request extras provider for one bid request of [adFormat].
 */
class CloudXAdapterBidExtrasParams(
    val context: Context,
    val adFormat: CloudXAdFormat,
    val sdkVersion: String,
    val logger: CloudXLogger,
    val listener: CloudXAdapterBidExtrasListener
)

/**
 * A bid extras provider answers with a map of extras or with an error.
 */
interface CloudXAdapterBidExtrasListener {
    fun onExtrasProvided(extras: Map<String, Any>)
    fun onExtrasProvisionFailed(cloudXError: CloudXError)
}

/**
 * The user's privacy choices. The manual values are the ones the publisher set through the SDK
 * (null: no choice made); the others also fall back on the IAB strings a consent platform stored.
 */
data class CloudXPrivacySettings(
    val manualHasUserConsent: Boolean?,
    val manualIsDoNotSell: Boolean?,
    val hasUserConsent: Boolean?,
    val isDoNotSell: Boolean?
)

/**
 * Pairs the privacy choices with a context and a logger for the adapter.
 */
class CloudXAdapterPrivacyParams(
    val context: Context,
    val settings: CloudXPrivacySettings,
    val logger: CloudXLogger
)

/** A load carries nothing beyond what the adapter was created with. */
class CloudXAdapterLoadParams

/**
 * Carries the Activity that an interstitial or rewarded adapter shows its ad over.
 */
class CloudXAdapterShowParams(val activity: Activity)

class CloudXInterstitialAdapterParams(
    val context: Context,
    val adm: String,
    val serverExtras: Bundle,
    val sdkVersion: String,
    val logger: CloudXLogger,
    val listener: CloudXInterstitialAdapterListener
)

/**
 * Same shape as the interstitial holder, with the reward added between the extras and the version.
 */
class CloudXRewardedAdapterParams(
    val context: Context,
    val adm: String,
    val serverExtras: Bundle,
    val reward: CloudXReward,
    val sdkVersion: String,
    val logger: CloudXLogger,
    val listener: CloudXRewardedAdapterListener
)

/**
 * Unlike the other format holders, it also carries local extras and the slot size the view must
 * fit.
 */
class CloudXAdViewAdapterParams(
    val context: Context,
    val adm: String,
    val serverExtras: Bundle,
    val localExtras: Map<String, Any>,
    val adViewSize: CloudXAdViewSize,
    val sdkVersion: String,
    val logger: CloudXLogger,
    val listener: CloudXAdViewAdapterListener
)

class CloudXNativeAdapterParams(
    val context: Context,
    val adm: String,
    val serverExtras: Bundle,
    val sdkVersion: String,
    val logger: CloudXLogger,
    val listener: CloudXNativeAdapterListener
)
