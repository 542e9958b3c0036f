/*
 * Starts the Magnite SDK on the main thread using site or app, account and zone IDs from server
 * extras. An atomic flag lets only the first call initialize, and later calls report success at
 * once. The IDs are stored in MagniteAdapterState before SDK init, so the bid request extras
 * provider can read them from its snapshot. Success is reported right after init is started, not
 * from the SDK callback.
 */
package io.cloudx.adapter.magnite

import com.magnite.sdk.adsbase.MagniteSDK

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement

import java.util.concurrent.atomic.AtomicBoolean

object Initializer : CloudXAdapterInitializer {
    private val initialized = AtomicBoolean(false)
    fun isInitialized() = initialized.get()

    private const val PUBMATIC_CODE = "CloudX"

    /**
     * Returns the thread on which this adapter's [initialize] must be dispatched to.
     *
     * [CloudXAdapterThreadRequirement.MAIN] — initialization runs on the main thread.
     */
    override val initThreadRequirement: CloudXAdapterThreadRequirement =
        CloudXAdapterThreadRequirement.MAIN

    override fun initialize(params: CloudXAdapterInitParams): Unit = with(params) {
        // compareAndSet makes the check and claim one atomic step, so two concurrent calls cannot
        // both reach SDK init. The losing call reports success without waiting for the first
        // call's outcome.
        if (!initialized.compareAndSet(false, true)) {
            logger.d("Magnite SDK already initialized")
            listener.onInitialized()
            return
        }

        // A siteId extra takes precedence, and getMagniteAppId is consulted only when siteId is
        // null. An empty siteId is not null, so it blocks the fallback and then fails the check
        // below.
        val appId = serverExtras.getString("siteId") ?: serverExtras.getMagniteAppId()
        if (!appId.isNullOrEmpty()) {
            val accountId = serverExtras.getString("accountId")

            // Extract zone IDs from serverExtras (string array)
            val zoneIds = serverExtras.getStringArray("zoneIds")?.toList().orEmpty()

            // Store in adapter-owned state holder
            MagniteAdapterState.store(accountId, appId, zoneIds)

            logger.d("Initializing Magnite SDK with appId: $appId, accountId: ${accountId ?: "(not provided)"}, zoneIds: $zoneIds")

            MagniteSDK.setTestAdsEnabled(testMode)
            MagniteSDK.enableMediationMode(context.applicationContext, PUBMATIC_CODE, AdapterVersionName)
            val initParams = MagniteSDK.initParams(context.applicationContext, appId)

            // Set account ID if provided
            if (!accountId.isNullOrEmpty()) {
                initParams.setAccountId(accountId)
            }

            // The callback only logs, and nothing waits on it.
            initParams.setCallback {
                logger.d("Magnite SDK v${MagniteSDK.getVersion()} init callback received")
            }.init()

            // Optimistically treat as initialized without waiting for the callback
            logger.d("Magnite SDK init called, treating as initialized (optimistic)")
            listener.onInitialized()
        } else {
            // Resetting the flag lets a later call with valid extras retry initialization.
            initialized.set(false)
            logger.e("Magnite site ID / app ID not found in init data")
            listener.onInitializationFailed(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Magnite site ID / app ID not found in init data"))
        }
    }
}
