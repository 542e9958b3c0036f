/*
 * Each service pairs with a lower-case text, so YF_DATA goes with "yf_data".
 */
package syvitor.common

/**
 * The analytics services; [type] is the text Unity passes to AnalyticsManager.
 */
enum class AnalyticsType(val type: String) {
    ADJUST("adjust"),
    FIREBASE("firebase"),
    YF_DATA("yf_data")
}
