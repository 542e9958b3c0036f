package syvitor.ad

/**
 * adPosition :：广告位名称。
 * adUnitId：广告 ID。
 * adFormat：广告样式。
 * networkName：平台名称
 * revenue：广告成功展示的的价值
 */

data class AdData(
    val adPosition: String = "",//广告位名称
    val adUnitId: String = "",//广告 ID
    val adFormat: String = "",//广告样式
    val networkName: String = "",//平台名称
    val revenue: Double = 0.0//广告成功展示的的价值
)
