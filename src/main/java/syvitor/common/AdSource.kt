/*
 * A plain enum with no data; UNKNOWN is the value that is neither of the other two.
 */
package syvitor.common

/**
 * The ad platforms the game mediates between.
 */
enum class AdSource {
    UNKNOWN,
    CLOUD_X,
    ADMOB
}
