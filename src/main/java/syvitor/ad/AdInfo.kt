package syvitor.ad

import syvitor.common.AdSource

/**
 * source：知名广告平台 PlatForm
 * revenue：广告成功展示的的价值
 */
data class AdInfo(
    val source: AdSource = AdSource.UNKNOWN,
    val revenue: Double = 0.0
)
