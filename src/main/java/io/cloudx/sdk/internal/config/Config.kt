/*
 * Holds the parsed SDK configuration and reads it from the init endpoint's JSON. fromJson builds
 * each ad unit with defaults for missing timing fields and maps networks to their init extras as
 * Bundles. It turns any JSON error, such as a missing required field, into an INVALID_RESPONSE
 * failure. adUnit looks up an ad unit by id and expected subtype.
 */
package io.cloudx.sdk.internal.config

import android.os.Bundle
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.bid.adNetworkOf
import io.cloudx.sdk.internal.bid.toBundle
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.toCloudXError
import org.json.JSONException
import org.json.JSONObject

/**
 * The SDK configuration the init endpoint answers with: the account, where auctions and the geo
 * lookup go, the app's ad units, and the networks to start with their init extras.
 */
internal data class Config(
    val accountId: String,
    val appId: String,
    val sessionId: String,
    val auctionEndpointUrl: String,
    val geoEndpointUrl: String?,
    val adUnits: List<AdUnit>,
    val networks: Map<AdNetwork, Bundle>
) {
    /**
     * The sealed hierarchy lets callers read any unit's shared timing fields without knowing its
     * type; only Banner adds a refresh rate, and only Rewarded adds a reward.
     */
    sealed class AdUnit {
        abstract val id: String
        abstract val name: String
        abstract val bidResponseTimeoutMillis: Int
        abstract val bidRequestMaxRetries: Int
        abstract val adapterLoadTimeoutMillis: Long

        data class Banner(
            override val id: String,
            override val name: String,
            override val bidResponseTimeoutMillis: Int,
            override val bidRequestMaxRetries: Int,
            override val adapterLoadTimeoutMillis: Long,
            val refreshRateMillis: Long
        ) : AdUnit()

        data class Interstitial(
            override val id: String,
            override val name: String,
            override val bidResponseTimeoutMillis: Int,
            override val bidRequestMaxRetries: Int,
            override val adapterLoadTimeoutMillis: Long
        ) : AdUnit()

        data class Rewarded(
            override val id: String,
            override val name: String,
            override val bidResponseTimeoutMillis: Int,
            override val bidRequestMaxRetries: Int,
            override val adapterLoadTimeoutMillis: Long,
            val reward: CloudXReward
        ) : AdUnit()

        data class Native(
            override val id: String,
            override val name: String,
            override val bidResponseTimeoutMillis: Int,
            override val bidRequestMaxRetries: Int,
            override val adapterLoadTimeoutMillis: Long
        ) : AdUnit()
    }

    /**
     * Gives null both when no unit has the id and when that unit is of another type, e.g. asking
     * for Native with a banner's id. Reified T is what makes the as? check work.
     */
    inline fun <reified T : AdUnit> adUnit(id: String): T? = adUnits.firstOrNull { it.id == id } as? T

    companion object {
        /** Reads the init endpoint's answer; ad units of an unknown type are left out. */
        fun fromJson(body: String): CXResult<Config> = try {
            val json = JSONObject(body)
            val units = json.optJSONArray("adUnits")
            val adUnits = (0 until (units?.length() ?: 0)).mapNotNull { i ->
                val unit = units!!.getJSONObject(i)
                // A unit without an id throws and fails the whole config, unlike an unknown type,
                // which only drops that unit.
                val id = unit.getString("id")
                val name = unit.optString("name", id)
                // Defaults are a 3,000 ms bid timeout, 1 retry, a 10,000 ms adapter load timeout,
                // and a 30,000 ms banner refresh below.
                val timeout = unit.optInt("bidResponseTimeoutMillis", 3_000)
                val retries = unit.optInt("bidRequestMaxRetries", 1)
                val loadTimeout = unit.optLong("adapterLoadTimeoutMillis", 10_000)
                when (unit.optString("type")) {
                    "banner", "mrec" -> AdUnit.Banner(id, name, timeout, retries, loadTimeout, unit.optLong("refreshRateMillis", 30_000))
                    "interstitial" -> AdUnit.Interstitial(id, name, timeout, retries, loadTimeout)
                    "rewarded" -> unit.optJSONObject("reward").let {
                        // A rewarded unit without a reward object still loads, with an empty label
                        // and amount 0.
                        AdUnit.Rewarded(id, name, timeout, retries, loadTimeout, CloudXReward(it?.optString("label").orEmpty(), it?.optInt("amount") ?: 0))
                    }
                    "native" -> AdUnit.Native(id, name, timeout, retries, loadTimeout)
                    else -> null
                }
            }
            val networks = json.optJSONArray("networks")
            CXResult.Success(
                Config(
                    accountId = json.getString("accountId"),
                    appId = json.getString("appId"),
                    sessionId = json.getString("sessionId"),
                    auctionEndpointUrl = json.getString("auctionEndpointUrl"),
                    geoEndpointUrl = json.optString("geoEndpointUrl").ifEmpty { null },
                    adUnits = adUnits,
                    networks = (0 until (networks?.length() ?: 0)).associate { i ->
                        val network = networks!!.getJSONObject(i)
                        // associate keeps the last entry, so a network listed twice gets the later
                        // entry's extras. A network without a name fails the config.
                        adNetworkOf(network.getString("name")) to (network.optJSONObject("initExtras") ?: JSONObject()).toBundle()
                    }
                )
            )
        } catch (e: JSONException) {
            CXResult.Failure(CloudXErrorCode.INVALID_RESPONSE.toCloudXError("SDK config: ${e.message}", e))
        }
    }
}
