/*
 * Each value pairs with its text, so REWARD_VIDEO_AD goes with "reward_video".
 */
package syvitor.common

/**
 * The full-screen ad types; [type] is the text Unity passes to AdManager.isReady.
 */
enum class AdType(val type: String) {
    INTERSTITIAL_AD("interstitial"),
    REWARD_VIDEO_AD("reward_video")
}
