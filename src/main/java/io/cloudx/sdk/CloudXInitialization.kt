/*
 * Holds the initialization types: a builder-made configuration holding the app key and test mode,
 * the SDK configuration reported on success, and the listener that receives either that result or
 * an error.
 */
package io.cloudx.sdk

/**
 * What [CloudX.initialize] needs: the app key that the CloudX dashboard gives the app.
 */
class CloudXInitializationConfiguration private constructor(
    val appKey: String,
    val testMode: Boolean
) {
    /**
     * The constructor is internal, so outside callers start from builder(appKey).
     */
    class Builder internal constructor(private val appKey: String) {
        /**
         * Test mode is off unless it is set explicitly.
         */
        private var testMode = false

        /**
         * apply returns the builder, so calls chain before build.
         */
        fun setTestMode(testMode: Boolean) = apply { this.testMode = testMode }

        fun build() = CloudXInitializationConfiguration(appKey, testMode)
    }

    companion object {
        @JvmStatic
        fun builder(appKey: String) = Builder(appKey)
    }
}

/**
 * What the SDK runs with once initialized: the account, the ad units it serves and the networks
 * whose adapters started.
 */
class CloudXSdkConfiguration internal constructor(
    val appKey: String,
    val accountId: String,
    val appId: String,
    val adUnitIds: List<String>,
    val initializedNetworks: List<String>
)

/**
 * Exactly one of these is called for an initialize request.
 */
interface CloudXInitializationListener {
    fun onInitialized(configuration: CloudXSdkConfiguration)
    fun onInitializationFailed(cloudXError: CloudXError)
}
