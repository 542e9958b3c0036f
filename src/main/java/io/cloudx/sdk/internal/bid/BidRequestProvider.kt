/*
 * Builds one OpenRTB-style bid request as a JSONObject for a single ad impression. It merges
 * per-request Params and session metrics with data from injected app, device, screen, connection,
 * advertising-ID, install-ID and geo sources. The whole build runs inside createBidRequest on the
 * IO dispatcher. It writes source, app, device, imp, regs and ext in that order, then adds
 * snapshots of the key-value state to user.ext and app.ext. A hashed-user eid is appended last. A
 * single privacy flag, read at the start, decides whether the advertising ID, coordinates,
 * device.ext, user key-values and the eid are filled in.
 */
package io.cloudx.sdk.internal.bid

import android.content.Context
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.SDK_VERSION
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdData
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.connectioninfo.ConnectionInfoProvider
import io.cloudx.sdk.internal.connectioninfo.toOrtbConnectionType
import io.cloudx.sdk.internal.deviceinfo.AndroidIdProvider
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.deviceinfo.toOrtbDeviceType
import io.cloudx.sdk.internal.geo.GeoInfo
import io.cloudx.sdk.internal.httpclient.UserAgentProvider
import io.cloudx.sdk.internal.privacy.LocationSharingState
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.screen.ScreenInfoProvider
import io.cloudx.sdk.internal.state.InstallIdProvider
import io.cloudx.sdk.internal.state.SdkKeyValueState
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracking
import io.cloudx.sdk.internal.util.toInt
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each provider defaults to its instance(context) lookup, so a caller normally supplies only the
 * context, trackers, adapter extras map, geo, privacy service and session id. sdkVersion is
 * written twice: as imp.displaymanagerver and as ext.cloudx.sdkReleaseVersion.
 */
internal class BidRequestProvider(
    private val context: Context,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val adapterBidRequestExtrasProviders: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
    private val geoInfo: GeoInfo,
    private val privacyService: PrivacyService,

    private val sessionId: String,

    private val metricsTracker: MetricsTracking? = null,
    private val metricsTelemetryTracker: MetricsTelemetryTracker? = null,

    private val sdkVersion: String = SDK_VERSION,
    private val pluginVersion: String? = null,
    private val testMode: Int = 0,

    private val appInfoProvider: AppInfoProvider = AppInfoProvider.instance(context),
    private val deviceInfoProvider: DeviceInfoProvider = DeviceInfoProvider.instance(context),
    private val screenInfoProvider: ScreenInfoProvider = ScreenInfoProvider.instance(context),
    private val connectionInfoProvider: ConnectionInfoProvider = ConnectionInfoProvider.instance(context),
    private val userAgentProvider: UserAgentProvider = UserAgentProvider.instance(context),
    private val advertisingIdProvider: AdvertisingIdProvider = AdvertisingIdProvider.instance(context),
    private val installIdProvider: InstallIdProvider = InstallIdProvider.instance(context),
    private val androidIdProvider: AndroidIdProvider = AndroidIdProvider.instance(context),
) {

    /**
     * Returns a new JSONObject for one auction, and auctionId fills both root.id and source.tid.
     * Because the body runs in withContext(Dispatchers.IO), every provider call and the publisher
     * extras lambda execute on that dispatcher rather than on the caller's.
     */
    suspend fun createBidRequest(params: Params, auctionId: String): JSONObject =
        withContext(Dispatchers.IO) {
            // Read once so that every privacy-gated section of this one request works from the
            // same answer, even if the privacy state changes while the object is being built.
            val isDataProcessingRestricted = privacyService.shouldClearPersonalData()

            // The same metrics value feeds both putSessionMetrics and imp.ext.cx.sess_time, so the
            // two agree within a request.
            val sessionMetrics = sessionMetricsTracker.metrics
            // The publisher lambda is invoked once per request. A null result leaves
            // imp.ext.cx.local_extra_parameters out entirely.
            val pubExtras = toPubBidRequestExtrasJson(params.pubBidRequestExtrasProvider())

            val result = JSONObject()

            // root.id
            result.put("id", auctionId)

            // root.test
            result.put("test", testMode)

            // root.at
            // Auction type, 1="First Price", 2="Second Price Plus"
            result.put("at", 1)

            // root.tmax
            params.tmaxMs?.let {
                // tmax is only written when Params.tmaxMs is set. With the default of null, the
                // key is absent instead of being sent as zero.
                result.put("tmax", it)
            }

            // root.source
            result.put(
                "source",
                JSONObject().apply {
                    put("fd", 1)

                    // root.source.tid
                    put("tid", auctionId)

                    // root.source.ext
                    put(
                        "ext",
                        JSONObject().apply {
                            // root.source.ext.cx
                            put(
                                "cx",
                                JSONObject().apply {
                                    put("install_id", installIdProvider.getInstallId())
                                }
                            )
                        }
                    )
                }
            )

            // Fetched once and shared by app.content.language and the device object below.
            val deviceInfo = deviceInfoProvider.getDeviceInfo()

            // root.app
            result.put(
                "app",
                JSONObject().apply {
                    // The package name read here becomes app.bundle. getAppInfo is called again
                    // for the eid source near the end.
                    val appInfo = appInfoProvider.getAppInfo()

                    // root.app.id
                    put("id", params.appId)

                    // root.app.bundle
                    put("bundle", appInfo.packageName)

                    // root.app.ver
                    put("ver", appInfo.appVersion)

                    // root.app.content
                    put(
                        "content",
                        JSONObject().apply {
                            // root.app.content.language
                            put("language", deviceInfo.language)
                        }
                    )

                    // root.app.publisher
                    put(
                        "publisher",
                        JSONObject().apply {
                            // root.app.publisher.ext
                            put(
                                "ext",
                                JSONObject().apply {
                                    // root.app.publisher.ext.prebid
                                    put(
                                        "prebid",
                                        JSONObject().apply {
                                            // root.app.publisher.ext.prebid.parentAccount
                                            put("parentAccount", params.accountId)
                                        }
                                    )
                                }
                            )
                        }
                    )
                }
            )

            // root.device
            val advertisingId: AdvertisingIdData = advertisingIdProvider.getAdvertisingId()
            // The single lmt value fills both device.dnt and device.lmt. It also decides whether
            // device.ext is written further down.
            val lmt: Int = advertisingId.isLimitAdTrackingEnabled.toInt()
            // heightPx and widthPx go into device.h and device.w. The dp dimensions of the same
            // screenInfo become the media size for every non-banner impression.
            val screenInfo = screenInfoProvider.getScreenInfo()
            result.put(
                "device",
                JSONObject().apply {
                    // root.device.carrier
                    put("carrier", deviceInfo.mobileCarrier)

                    // root.device.connectiontype
                    put(
                        "connectiontype",
                        toOrtbConnectionType(connectionInfoProvider.getConnectionInfo()?.type)
                    )

                    // root.device.devicetype
                    put("devicetype", toOrtbDeviceType(deviceInfo))

                    // root.device.dnt
                    put("dnt", lmt)

                    // root.device.lmt
                    put("lmt", lmt)

                    // root.device.h
                    put("h", screenInfo.heightPx)

                    // root.device.w
                    put("w", screenInfo.widthPx)

                    // root.device.pxratio
                    put("pxratio", screenInfo.density)

                    // root.device.ppi
                    put("ppi", screenInfo.densityDpi)

                    // root.device.make
                    put("make", deviceInfo.manufacturer)

                    // root.device.os
                    put("os", deviceInfo.os)

                    // root.device.osv
                    put("osv", deviceInfo.osVersion)

                    // root.device.model
                    put("model", deviceInfo.model)

                    // root.device.hwv
                    put("hwv", deviceInfo.hwVersion)

                    // root.device.ua
                    put("ua", userAgentProvider.userAgent)

                    // root.device.language
                    put("language", deviceInfo.language)

                    // root.device.ifa
                    put("ifa", if (isDataProcessingRestricted) "" else advertisingId.advertisingId)

                    // root.device.geo
                    put(
                        "geo",
                        JSONObject().apply {
                            // Coordinates need both an unrestricted privacy flag and
                            // LocationSharingState enabled. utcoffset sits outside this block, so
                            // it is always sent: a default zone of UTC+5:30 gives 19800000 ms /
                            // 1000 / 60 = 330 minutes.
                            if (isDataProcessingRestricted.not() && LocationSharingState.isEnabled) {

                                val lat: Float? = geoInfo.lat
                                val lon: Float? = geoInfo.lon

                                // geo.type is only added when at least one coordinate exists. For
                                // example, lat 12.3 with a null lon writes lat and type but no
                                // lon. With both null, geo carries only utcoffset and the
                                // processed entries.
                                if (lat != null || lon != null) {

                                    if (lat != null) {
                                        put(
                                            "lat",
                                            roundTo2DecimalPlaces(lat)
                                        )
                                    }

                                    if (lon != null) {
                                        put(
                                            "lon",
                                            roundTo2DecimalPlaces(lon)
                                        )
                                    }

                                    // root.device.geo.type
                                    put(
                                        "type",
                                        2 /*  2 = IP Address */
                                    )
                                }
                            }

                            // root.device.geo.utcoffset, in minutes
                            put(
                                "utcoffset",
                                TimeZone.getDefault().getOffset(Date().time) / 1000 / 60
                            )

                            // root.device.geo: processed geo fields
                            for (info in geoInfo.processedGeoInfo) {
                                // Processed entries are written after the computed fields. A key
                                // that is already present, such as utcoffset or lat, is replaced
                                // by the value from processedGeoInfo.
                                put(info.key, info.value)
                            }
                        }
                    )

                    // root.device.ext
                    if (isDataProcessingRestricted.not() && lmt == 0) {
                        // Written only when processing is unrestricted and lmt is 0. In every
                        // other case the device object has no ext key.
                        put(
                            "ext",
                            JSONObject().apply {
                                put("ifv", androidIdProvider.getAndroidId())
                            }
                        )
                    }
                }
            )

            // root.imp
            result.put(
                "imp",
                JSONArray().apply {
                    // Exactly one impression is built, with the fixed id "1". It is appended to
                    // the surrounding array by the also block.
                    JSONObject().apply {

                        // imp.id
                        put("id", "1")

                        // imp.tagid
                        put("tagid", params.adUnitId)

                        put("secure", 1)
                        put("displaymanager", "cloudx")
                        put("displaymanagerver", sdkVersion)
                        put("bidfloorcur", "USD")

                        // Banner and Native count as inline. Every other AdType, Rewarded
                        // included, is treated as full-screen by instl, apiParam and the media
                        // branch below.
                        fun AdType.isBannerOrNative() =
                            this is AdType.Banner || this is AdType.Native

                        // imp.instl
                        val isInstl = (params.adType.isBannerOrNative().not()).toInt()
                        // instl is derived from the negated inline check, so Banner and Native get
                        // one value and every other type gets the opposite one.
                        put("instl", isInstl)

                        // imp.rwdd
                        if (params.adType is AdType.Rewarded) {
                            // Only Rewarded carries rwdd. Other full-screen types are marked
                            // solely through instl.
                            put("rwdd", 1 /* rewarded ad */)
                        }

                        // Media object size: banner size, otherwise the screen size.
                        val adSize = when (params.adType) {
                            is AdType.Banner -> params.adType.size.let { it.w to it.h }

                            else -> (screenInfo.widthDp to screenInfo.heightDp)
                        }

                        // api value: 7 for full-screen formats, 0 for banner and native
                        val apiParam: Int = when {
                            // For example, a Rewarded request gets 7, while a Banner gets 0.
                            params.adType.isBannerOrNative().not() -> 7

                            else -> 0
                        }

                        val supportedOrtbApis = SupportedOrtbAPIs
                        // Native gets a native object that uses neither the size nor apiParam.
                        // Rewarded gets a video object, and every other type, Banner included,
                        // falls through to a banner object.
                        when (params.adType) {
                            is AdType.Native -> putNativeObject(this)
                            is AdType.Rewarded -> putVideoObject(this, supportedOrtbApis, adSize, apiParam)
                            else -> putBannerObject(this, supportedOrtbApis, adSize, apiParam)
                        }

                        // imp session metrics
                        putSessionMetrics(this, sessionMetrics)

                        put(
                            "ext",
                            JSONObject().apply {
                                put(
                                    "cx",
                                    JSONObject().apply {
                                        // Besides the format, cx carries the ad unit and session
                                        // id. sess_time converts the session's durationSeconds to
                                        // milliseconds as a float, so 12 seconds becomes 12000.0.
                                        val adTypeString = toFormatString(params.adType)

                                        // imp.ext.cx.format
                                        put("format", adTypeString)

                                        // imp.ext.cx.ad_unit_id
                                        put("ad_unit_id", params.adUnitId)

                                        // imp.ext.cx.sess_id
                                        put("sess_id", sessionId)

                                        // imp.ext.cx.sess_time
                                        put("sess_time", (sessionMetrics.durationSeconds * 1000L).toFloat())

                                        // imp.ext.cx.local_extra_parameters
                                        pubExtras?.let {
                                            put("local_extra_parameters", it)
                                        }
                                    }
                                )

                                // imp.ext bidder params
                                putBidderImpressionParams(this, adapterBidRequestExtrasProviders)
                            }
                        )
                    }.also {
                        // Here put resolves to the outer JSONArray, so the finished impression
                        // becomes imp[0].
                        put(it)
                    }
                }
            )

            // Add regs object
            putRegsObject(result, privacyService)

            // The root ext holds prebid.returnallbidstatus plus a cloudx object with version
            // information and adapter-specific extras.
            result.put(
                "ext",
                JSONObject().apply {
                    put(
                        "prebid",
                        JSONObject().apply {
                            put("returnallbidstatus", true)
                        }
                    )
                    put(
                        "cloudx", JSONObject().apply {
                            put("sdkReleaseVersion", sdkVersion)
                            // The plugin version is omitted when it is null.
                            pluginVersion?.let {
                                put("pluginVersion", it)
                            }
                            // Adapter extras are written into ext.cloudx with the ad format
                            // converted by toCloudXAdFormat. Both trackers are passed through, and
                            // either may be null.
                            putBidRequestAdapterExtras(
                                root = this,
                                context = context,
                                adapterBidRequestExtrasProviders = adapterBidRequestExtrasProviders,
                                adFormat = params.adType.toCloudXAdFormat(),
                                metricsTracker = metricsTracker,
                                metricsTelemetryTracker
                            )
                        }
                    )
                }
            )

            // toMap copies the state, so changes made elsewhere while this request is being built
            // do not alter the data written below.
            val userKeyValues = SdkKeyValueState.getUserKeyValues().toMap() // snapshot
            val appKeyValues = SdkKeyValueState.getAppKeyValues().toMap() // snapshot
            val hashedUserId: String? = SdkKeyValueState.getHashedUserId()

            // Add user key-values data.
            if (isDataProcessingRestricted.not() && userKeyValues.isNotEmpty()) {
                // User key-values are skipped when processing is restricted. Otherwise every entry
                // is copied into user.ext.data, and the eid step later reaches the same user.ext
                // through getOrPutObject.
                val userObject = result.getOrPutObject("user")
                val userExt = userObject.getOrPutObject("ext")

                val data = JSONObject()
                for (kv in userKeyValues) {
                    data.put(kv.key, kv.value)
                }

                userExt.put("data", data)
            }

            // Add app key-values data.
            if (appKeyValues.isNotEmpty()) {
                // getJSONObject cannot miss here, because app was always put above. Unlike user
                // data, app key-values are not gated by the privacy flag.
                val app = result.getJSONObject("app")
                val appExt = app.getOrPutObject("ext")
                val data = JSONObject()
                for (kv in appKeyValues) {
                    data.put(kv.key, kv.value)
                }
                appExt.put("data", data)
            }

            // Part of user.ext: Add user ids (EID).
            if (isDataProcessingRestricted) {
                // A restricted request returns with no eid, even though a hashed id may exist.
                return@withContext result
            }
            // A null or empty hashed id also ends the build here, leaving user absent if no user
            // key-values were added.
            if (hashedUserId.isNullOrEmpty()) {
                return@withContext result
            }

            val userObject = result.getOrPutObject("user")
            val userExt = userObject.getOrPutObject("ext")
            // The eid is appended to eids rather than replacing it, so it follows any entries
            // already present.
            val eids = userExt.getOrPutArray("eids")

            val eid = JSONObject()
            // The eid source is the app's package name, read fresh from the app info provider.
            eid.put("source", appInfoProvider.getAppInfo().packageName)

            val uids = JSONArray()
            val uid = JSONObject()
            uid.put("id", hashedUserId)
            uid.put("atype", 3)
            uids.put(uid)

            eid.put("uids", uids)

            eids.put(eid)

            result
        }

    /**
     * Per-request input to createBidRequest. The tmaxMs default of null omits tmax. The extras
     * lambda defaults to an empty map and is called once per request on the IO dispatcher.
     */
    internal data class Params(
        val adUnitId: String,
        val adType: AdType,
        val accountId: String,
        val appKey: String,
        val appId: String,
        val tmaxMs: Int? = null,
        val pubBidRequestExtrasProvider: () -> Map<String, Any> = { emptyMap() },
    )
}
