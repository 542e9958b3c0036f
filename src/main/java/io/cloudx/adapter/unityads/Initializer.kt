/*
 * Starts the Unity Ads SDK and reports the result to the caller's listener. Two atomic flags hold
 * the state. After a finished success, later calls report success at once. While an attempt is
 * running, a compare-and-set makes overlapping calls fail instead of waiting. The game ID comes
 * from server extras, and the SDK is started with test mode and mediation info. The callback
 * updates both flags before it notifies the listener.
 */
package io.cloudx.adapter.unityads

import com.unity3d.ads.InitializationConfiguration
import com.unity3d.ads.MediationInfo
import com.unity3d.ads.UnityAds
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.atomic.AtomicBoolean

object Initializer : CloudXAdapterInitializer {

    /**
     * Set only after a successful SDK callback; it stays false after failures, so a later call
     * retries.
     */
    private val initialized = AtomicBoolean(false)
    /**
     * True from the compare-and-set until the attempt ends, whether by a missing game ID or by the
     * SDK callback.
     */
    private val initializing = AtomicBoolean(false)

    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        val logger = params.logger
        val serverExtras = params.serverExtras
        val testMode = params.testMode
        if (initialized.get()) {
            logger.d("Unity Ads SDK already initialized")
            listener.onInitialized()
            return
        }

        // Prevent concurrent initialization attempts
        if (!initializing.compareAndSet(false, true)) {
            logger.d("Unity Ads SDK initialization already in progress")
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                    "Unity Ads SDK initialization already in progress"
                )
            )
            return
        }

        val gameId = getUnityAdsGameId(serverExtras)
        if (gameId.isNullOrEmpty()) {
            // The in-progress flag must be released here, or every later call would be rejected as
            // already in progress.
            initializing.set(false)
            logger.e("Unity Ads game ID is null or empty")
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Unity Ads game ID is null or empty"
                )
            )
            return
        }

        logger.d("Initializing Unity Ads SDK with game id: $gameId")

        val configuration = InitializationConfiguration.Builder(gameId)
            .withTestMode(testMode)
            .withMediationInfo(MediationInfo("cloudx", params.sdkVersion, MetadataProvider.adapterVersion))
            .build()

        UnityAds.initialize(configuration) { error ->
            if (error == null) {
                logger.d("Unity Ads SDK v${UnityAds.version} initialized successfully")
                // initialized is set before initializing is cleared, so a call arriving between
                // the two sees success rather than an in-progress failure.
                initialized.set(true)
                this@Initializer.initializing.set(false)
                listener.onInitialized()
            } else {
                logger.e("Unity Ads SDK failed to initialize: ${error.message}")
                initialized.set(false)
                this@Initializer.initializing.set(false)
                listener.onInitializationFailed(
                    CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                        error.message
                    )
                )
            }
        }
    }
}
