/*
 * The numbers run from 1 to 6 in declaration order, so state equals ordinal plus one.
 */
package syvitor.common

/**
 * The ad states Unity gets through OnAdStateChange, as their [state] number.
 */
enum class AdState(val state: Int) {
    DISPLAY(1),
    DISPLAY_FAILED(2),
    CLOSE(3),
    COMPLETED(4),
    REWARDED(5),
    PLAY_NO_AD(6)
}
