/*
 * Holds the floors read from one ad response, the derived price and the winning adapter's names.
 */
package syvitor.ad

data class FloorProxyResult(
    val firedProbeFloors: List<Int>,   // probe 地板价（升序）
    val lowestFired: Int?,             // 列表里的最小值
    val proxyPrice: Int?,              // 代理底价
    val winnerSourceName: String?,
    val winnerInstanceName: String?,
    val mgName: String?
)
