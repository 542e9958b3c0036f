/*
 * Initializes the SDK once per process inside a coroutine on its own scope. initialize rejects
 * repeated and concurrent calls, then initializeSdk reads the init URL from the manifest, posts
 * the app key there for the config, fetches geo info, finds the adapters, pushes the privacy state
 * and starts each configured network under a timeout. The SdkContext it builds becomes the shared
 * sdk field. The stored appContext lets onPrivacyChanged reach the adapters later. A missing URL
 * or a failed config fetch reaches the listener as a failure, while a network that fails only
 * drops out of the initialized list.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXSdkConfiguration
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializationListener
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.SDK_VERSION
import io.cloudx.sdk.internal.bid.BidRequestProvider
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.geo.GeoInfo
import io.cloudx.sdk.internal.httpclient.CXHttpClient
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.state.InstallIdProvider
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.toCloudXError
import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Initializes the SDK once: gets the config from the init endpoint that the app's manifest names
 * (meta-data [INIT_URL_KEY]), looks up the device's location, hands the privacy state to each
 * network's adapter and starts the networks the config names, then reports to the listener.
 */
internal object InitializationService {
    const val INIT_URL_KEY = "io.cloudx.sdk.INIT_URL"
    /**
     * Limit for each network's startup; a network that goes over it is left out and no longer
     * awaited.
     */
    private const val ADAPTER_INIT_TIMEOUT_MS = 10_000L

    private val logger: CloudXLogger = CXLogger.forComponent("Initialization")
    private val scope = ThreadUtils.createMainScope("CloudXInit")
    /**
     * The run in progress; it lets a second call be rejected while this one is active.
     */
    private var job: Job? = null
    /**
     * Kept so that onPrivacyChanged, which gets no Context, can still call the privacy handlers;
     * it is set before the run starts.
     */
    private var appContext: Context? = null

    @Volatile
    var sdk: SdkContext? = null
        private set

    fun initialize(context: Context, configuration: CloudXInitializationConfiguration, listener: CloudXInitializationListener) {
        // After success, a later call answers at once with the existing configuration instead of
        // initializing again.
        sdk?.let { return listener.onInitialized(it.toSdkConfiguration()) }
        // A call during an active run fails instead of joining it; once a failed run ends, job is
        // inactive, so a retry is allowed.
        if (job?.isActive == true) return listener.onInitializationFailed(CloudXErrorCode.INITIALIZATION_IN_PROGRESS.toCloudXError())
        if (configuration.appKey.isBlank()) return listener.onInitializationFailed(CloudXErrorCode.INVALID_APP_KEY.toCloudXError())
        // The application context is kept so that no Activity is held for the life of this
        // singleton.
        val app = context.applicationContext
        appContext = app
        job = scope.launch {
            when (val result = initializeSdk(app, configuration)) {
                is CXResult.Success -> {
                    // sdk is assigned before the listener runs, so a listener that calls back into
                    // the SDK finds it initialized.
                    sdk = result.value
                    logger.i("Initialized with the networks ${result.value.initializedNetworks.map { it.networkName }}")
                    listener.onInitialized(result.value.toSdkConfiguration())
                }
                is CXResult.Failure -> {
                    logger.e("Initialization failed: ${result.error.formattedMessage}", result.error.cause)
                    listener.onInitializationFailed(result.error)
                }
            }
        }
    }

    private suspend fun initializeSdk(context: Context, configuration: CloudXInitializationConfiguration): CXResult<SdkContext> {
        // metaData is null when the manifest has no meta-data at all; that case fails the same way
        // as a missing key.
        val url = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(INIT_URL_KEY)
            ?: return CXResult.Failure(CloudXErrorCode.INITIALIZATION_FAILED.toCloudXError("No $INIT_URL_KEY in the app's manifest"))
        // A failed fetch is returned unchanged, so its error reaches the listener as it was built.
        val config = when (val result = fetchConfig(context, url, configuration.appKey)) {
            is CXResult.Failure -> return result
            is CXResult.Success -> result.value
        }
        // The order matters: the config supplies the geo URL and the network list, and adapters
        // must be found before privacy can reach them.
        val geoInfo = GeoInfo.fetch(config.geoEndpointUrl)
        val adapterFactories = AdapterFactories.find(config.networks.keys)
        val privacyService = PrivacyService.instance(context)
        // Privacy goes out before any adapter starts, so the networks begin with the current
        // consent state.
        updatePrivacy(context, adapterFactories, privacyService)
        // Networks that failed or timed out are absent from this list, but their factories stay in
        // adapterFactories.
        val initializedNetworks = initializeAdapters(context, config, adapterFactories, configuration.testMode)

        // These trackers go both into the bid request provider and into SdkContext, so both report
        // to the same instances.
        val sessionMetricsTracker = SessionMetricsTracker()
        val metricsTracker = MetricsTracker()
        val metricsTelemetryTracker = MetricsTelemetryTracker()
        val bidRequestProvider = BidRequestProvider(
            context = context,
            sessionMetricsTracker = sessionMetricsTracker,
            adapterBidRequestExtrasProviders = adapterFactories.bidRequestExtrasProviders,
            geoInfo = geoInfo,
            privacyService = privacyService,
            sessionId = config.sessionId,
            metricsTracker = metricsTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            sdkVersion = SDK_VERSION,
            testMode = if (configuration.testMode) 1 else 0,
        )
        return CXResult.Success(
            SdkContext(
                appKey = configuration.appKey,
                config = config,
                adapterFactories = adapterFactories,
                privacyService = privacyService,
                initializedNetworks = initializedNetworks,
                sessionMetricsTracker = sessionMetricsTracker,
                bidRequestProvider = bidRequestProvider,
                metricsTracker = metricsTracker,
                metricsTelemetryTracker = metricsTelemetryTracker,
            )
        )
    }

    /**
     * Runs on the IO context because execute() blocks until the response arrives.
     */
    private suspend fun fetchConfig(context: Context, url: String, appKey: String): CXResult<Config> = withIOContext {
        val body = JSONObject()
            .put("appKey", appKey)
            .put("sdkVersion", SDK_VERSION)
            .put("bundle", context.packageName)
            .put("os", "android")
            .put("osVersion", Build.VERSION.RELEASE)
            .put("installId", InstallIdProvider.instance(context).getInstallId())
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $appKey")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .tag(CXRequestType::class.java, CXRequestType.CONFIG)
            .build()
        try {
            // use closes the response on both branches; the body is read in full even on an error
            // status, so its text goes into the error message.
            CXHttpClient.client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // A body that fails to parse comes back as Config.fromJson's own Failure.
                if (response.isSuccessful) Config.fromJson(text)
                else CXResult.Failure(CloudXErrorCode.INITIALIZATION_FAILED.toCloudXError("Init endpoint answered ${response.code}: $text"))
            }
        } catch (e: IOException) {
            // Connection errors, timeouts and cancellations arrive as IOException and become a
            // Failure.
            CXResult.Failure(e.toCloudXError())
        }
    }

    /** Hands the current privacy state to every network's privacy handler; a failing one is logged. */
    fun updatePrivacy(context: Context, adapterFactories: AdapterFactories, privacyService: PrivacyService) {
        // Settings are read once, so every handler receives the same snapshot.
        val settings = privacyService.settings()
        for ((network, handler) in adapterFactories.privacyHandlers) {
            // Each handler runs on its own: one that throws is logged and the rest still get
            // updated.
            try {
                handler.updatePrivacySettings(CloudXAdapterPrivacyParams(context, settings, CXLogger.forComponent("${network.networkName}PrivacyHandler")))
            } catch (e: Exception) {
                logger.w("${network.networkName} privacy update failed", e)
            }
        }
    }

    /** Runs the privacy update again after the publisher changed a choice. */
    fun onPrivacyChanged() {
        // Does nothing before initialization has succeeded or when no context has been stored.
        val sdk = sdk ?: return
        updatePrivacy(appContext ?: return, sdk.adapterFactories, sdk.privacyService)
    }

    /**
     * Starts each network the config names, on the thread its initializer asks for; a network
     * that fails or does not answer in time is logged and left out of the ones initialized.
     */
    private suspend fun initializeAdapters(context: Context, config: Config, adapterFactories: AdapterFactories, testMode: Boolean): List<AdNetwork> =
        config.networks.mapNotNull { (network, extras) ->
            val initializer = adapterFactories.initializers[network] ?: return@mapNotNull null
            // Networks named in the config that have no initializer object were skipped just
            // above, and they never count as initialized.
            val adapterLogger = CXLogger.forComponent("${network.networkName}Initializer")
            // Only a MAIN requirement runs on the main thread; every other requirement runs on IO.
            val dispatcher = if (initializer.initThreadRequirement == CloudXAdapterThreadRequirement.MAIN) Dispatchers.Main else Dispatchers.IO
            // Networks start one after another, so the wait adds up: three networks that never
            // answer hold initialization for 30 seconds.
            val result = withTimeoutOrNull(ADAPTER_INIT_TIMEOUT_MS) {
                withContext(dispatcher) {
                    // Suspends until the adapter calls one of the listener methods; the isActive
                    // checks drop a second callback, or a callback that arrives after the timeout
                    // cancelled the wait.
                    suspendCancellableCoroutine<CloudXError?> { continuation ->
                        initializer.initialize(CloudXAdapterInitParams(context, extras, testMode, SDK_VERSION, adapterLogger, object : CloudXAdapterInitializationListener {
                            override fun onInitialized() {
                                if (continuation.isActive) continuation.resume(null)
                            }

                            override fun onInitializationFailed(cloudXError: CloudXError) {
                                if (continuation.isActive) continuation.resume(cloudXError)
                            }
                        }))
                    }.let { Result.success(it) }
                }
            }
            // null both on timeout and on success; the when below tells the two apart through
            // result.
            val error = result?.getOrNull()
            when {
                // Timeout, then adapter error, then success: only the last keeps the network.
                result == null -> null.also { logger.w("${network.networkName} did not initialize in time") }
                error != null -> null.also { logger.w("${network.networkName} failed to initialize: ${error.formattedMessage}") }
                else -> network
            }
        }

    /**
     * The public configuration sends networks as names and ad units as ids only.
     */
    private fun SdkContext.toSdkConfiguration() = CloudXSdkConfiguration(
        appKey = appKey,
        accountId = config.accountId,
        appId = config.appId,
        adUnitIds = config.adUnits.map { it.id },
        initializedNetworks = initializedNetworks.map { it.networkName },
    )
}
