/*
 * Lists log levels with Android Log priorities, and CloudXLogger drops any line whose priority is
 * below the minimum.
 */
package io.cloudx.sdk

/**
 * SDK log levels, lowest first; [CloudX.setMinLogLevel] hides every level below the one given.
 */
enum class CloudXLogLevel(val priority: Int) {
    /**
     * The values 2 to 6 equal android.util.Log's VERBOSE to ERROR constants, since the logger
     * passes them straight to Log.println.
     */
    VERBOSE(2),
    DEBUG(3),
    INFO(4),
    WARN(5),
    ERROR(6),
    /**
     * No real level reaches Int.MAX_VALUE, so setting NONE silences every line.
     */
    NONE(Int.MAX_VALUE)
}
