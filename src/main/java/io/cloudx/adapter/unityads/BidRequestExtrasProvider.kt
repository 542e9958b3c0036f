/*
 * Supplies the bid token that Unity Ads needs for real-time bidding, and reports it asynchronously
 * through the listener in the params. It needs an initialized Unity Ads SDK, builds a token
 * configuration for the requested ad format tagged with mediation info, and then returns the token
 * or reports a failure.
 */
package io.cloudx.adapter.unityads

import com.unity3d.ads.MediationInfo
import com.unity3d.ads.TokenConfiguration
import com.unity3d.ads.UnityAds
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.toCloudXError

/**
 * Provides Unity Ads-specific extras for OpenRTB bid requests.
 * Unity Ads SDK collects a bid token for real-time bidding.
 */
object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider {
    /**
     * Rebuilt on each call from the host SDK version and this adapter's version.
     */
    private fun mediationInfo(sdkVersion: String) =
        MediationInfo("cloudx", sdkVersion, MetadataProvider.adapterVersion)

    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        val logger = params.logger
        val adFormat = params.adFormat

        // Without a finished initialization no token is requested; the failure is reported
        // synchronously before returning.
        if (!UnityAds.isInitialized()) {
            logger.w("Unity Ads not initialized, cannot provide bid token")
            params.listener.onExtrasProvisionFailed(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "Unity Ads not initialized"
                )
            )
            return
        }

        val configuration = TokenConfiguration.Builder(adFormat.toUnityAdFormat())
            .withMediationInfo(mediationInfo(params.sdkVersion))
            .build()

        logger.d("Requesting Unity Ads bid token for format: ${adFormat.name}")

        // The callback decides the outcome: a non-null token becomes the single "bid_token" entry,
        // and null is reported as an internal error instead of sending empty extras.
        UnityAds.getToken(configuration) { token ->
            if (token != null) {
                logger.d("Bid token collected successfully")
                params.listener.onExtrasProvided(mapOf("bid_token" to token))
            } else {
                logger.e("Bid token is null")
                params.listener.onExtrasProvisionFailed(
                    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                        "Unity bid token is null"
                    )
                )
            }
        }
    }
}
