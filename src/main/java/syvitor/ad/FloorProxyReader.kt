/*
 * Reads the Google Mobile Ads response of a loaded interstitial or rewarded ad and derives a floor
 * price from its adapter responses. One path pulls a number out of each adapter's instance name;
 * the other parses a JSON "floor" from each adapter's credentials "parameter" string. Both sort
 * what they find, take the smallest as lowestFired, and pack it with the loaded adapter's names
 * and the "mediation_group_name" extra into a FloorProxyResult. dumpResponseInfo logs the same
 * response structure for debugging.
 */
package syvitor.ad

import android.util.Log
import syvitor.base.utils.LogUtils
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardedAd
import org.json.JSONObject

/**
 * —— 地板价代理（Probe）提取核心 ——
 *
 * 从 ResponseInfo.adapterResponses 里读出所有 probe 的 floor 值，**取最小一档**作为下底价。
 *
 * Probe instanceName 中含 "Probe_F<数字>"，我们抽数字当基线底价。
 */

// 匹配 instanceName 里的 "Probe_F<floor>"，第 1 组为 floor 数字
private val PROBE_REGEX = Regex("Probe_F(\\d+)")

/** 从 InterstitialAd.responseInfo 里抽取 probe 列表 */
fun computeFloorProxy(ad: InterstitialAd, bidderFloor: Int = 0): FloorProxyResult =
    computeFloorProxy(ad.responseInfo, bidderFloor)

/** 从 RewardedAd.responseInfo 里抽取 probe 列表 */
fun computeFloorProxy(ad: RewardedAd, bidderFloor: Int = 0): FloorProxyResult =
    computeFloorProxy(ad.responseInfo, bidderFloor)

/**
 * Only the first "Probe_F<digits>" match in each name counts, so "Probe_F150_x" gives 150. Null
 * names, names without a match and digit runs too large for Int are dropped. When nothing matches,
 * the list is empty and lowestFired and proxyPrice are null.
 */
private fun computeFloorProxy(resp: ResponseInfo, bidderFloor: Int): FloorProxyResult {
    val probeFloors = resp.adapterResponses
        .mapNotNull { it.adSourceInstanceName }
        .mapNotNull { name ->
            PROBE_REGEX.find(name)?.groupValues?.get(1)?.toIntOrNull()
        }
        .sorted()

    // 关键：取最小一档的 floor 作为下底价（代码底价）。
    val lowestFired = probeFloors.minOrNull()
    LogUtils.d("computeFloorProxy ===>  lowestFired:${lowestFired}, proxyPrice:${lowestFired}")
    // proxyPrice 直接取 lowestFired
    val proxyPrice: Int? = lowestFired
    // This is null when no adapter loaded, and both winner fields are then null.
    val loadedInfo = resp.loadedAdapterResponseInfo
    return FloorProxyResult(
        firedProbeFloors   = probeFloors,
        lowestFired        = lowestFired,
        proxyPrice         = proxyPrice,
        winnerSourceName   = loadedInfo?.adSourceName,
        winnerInstanceName = loadedInfo?.adSourceInstanceName,
        mgName             = resp.getResponseExtras().getString("mediation_group_name"),
    )
}

/**
 * 备用方案：从 adapterResponses 的 credentials.parameter 里抽取 floor。
 */
fun computeFloorProxyFromParameter(ad: InterstitialAd, bidderFloor: Int): FloorProxyResult {
    val resp = ad.responseInfo
    // Responses whose credentials have no "parameter" string, or whose JSON gives no positive
    // floor, add nothing to the list.
    val floors = resp.adapterResponses
        .mapNotNull { it.credentials?.getString("parameter") }
        .mapNotNull { param -> extractFloorFromCredentials(param) }
        .sorted()
    val lowestFired = floors.minOrNull()
    // Raises the price to at least bidderFloor: a lowest floor of 80 with bidderFloor 100 gives
    // 100, while 120 stays 120. No floors keeps it null.
    val proxyPrice = lowestFired?.coerceAtLeast(bidderFloor)
    val loadedInfo = resp.loadedAdapterResponseInfo
    return FloorProxyResult(
        firedProbeFloors   = floors,
        lowestFired        = lowestFired,
        proxyPrice         = proxyPrice,
        winnerSourceName   = loadedInfo?.adSourceName,
        winnerInstanceName = loadedInfo?.adSourceInstanceName,
        mgName             = resp.getResponseExtras().getString("mediation_group_name"),
    )
}

/** RewardedAd 同款 */
fun computeFloorProxyFromParameter(ad: RewardedAd, bidderFloor: Int): FloorProxyResult {
    // Same steps as the interstitial variant, so the two must be changed together.
    val resp = ad.responseInfo
    val floors = resp.adapterResponses
        .mapNotNull { it.credentials?.getString("parameter") }
        .mapNotNull { param -> extractFloorFromCredentials(param) }
        .sorted()
    val lowestFired = floors.minOrNull()
    val proxyPrice = lowestFired?.coerceAtLeast(bidderFloor)
    val loadedInfo = resp.loadedAdapterResponseInfo
    return FloorProxyResult(
        firedProbeFloors   = floors,
        lowestFired        = lowestFired,
        proxyPrice         = proxyPrice,
        winnerSourceName   = loadedInfo?.adSourceName,
        winnerInstanceName = loadedInfo?.adSourceInstanceName,
        mgName             = resp.getResponseExtras().getString("mediation_group_name"),
    )
}

/**
 * Malformed JSON makes the JSONObject constructor throw, and runCatching turns that into null. A
 * missing key gives -1, which takeIf drops along with zero and negatives. For example
 * '{"floor":120}' gives 120, and '{"floor":0}' gives null.
 */
private fun extractFloorFromCredentials(parameter: String?): Int? {
    if (parameter.isNullOrBlank()) return null
    // 解析失败或 floor 不为正数时返回 null
    return runCatching {
        val json = JSONObject(parameter)
        json.optInt("floor", -1)
    }.getOrNull()?.takeIf { it > 0 }
}

/** Debug：把 InterstitialAd 的 response 结构打印到 Log */
fun dumpResponseInfo(ad: InterstitialAd, tag: String = "FloorProxyDump") {
    val resp = ad.responseInfo
    val mg = resp.getResponseExtras().getString("mediation_group_name") ?: "<unset>"
    Log.i(tag, "MG=$mg winner=${resp.loadedAdapterResponseInfo?.adSourceName} (${resp.loadedAdapterResponseInfo?.adSourceInstanceName})")
    // The index is the adapter's position in adapterResponses, and "ok" is printed when that
    // adapter has no error.
    resp.adapterResponses.forEachIndexed { i, a ->
        Log.i(tag, "  [$i] ${a.adSourceName} / ${a.adSourceInstanceName} latency=${a.latencyMillis}ms error=${a.adError?.code ?: "ok"}")
    }
}
