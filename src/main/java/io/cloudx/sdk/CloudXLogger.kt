/*
 * Writes the SDK's log lines through android.util.Log. Every instance shares one tag and one
 * volatile minimum level, which CloudX.setMinLogLevel changes. Each line is prefixed with the
 * instance's component name, and a throwable's stack trace is appended when one is given.
 */
package io.cloudx.sdk

import android.util.Log

/**
 * A tagged logger; every line goes to Logcat under the tag "CloudX" when its level is at or above
 * the SDK's minimum level.
 */
class CloudXLogger internal constructor(private val component: String) {

    fun v(message: String) = log(CloudXLogLevel.VERBOSE, message, null)
    fun d(message: String) = log(CloudXLogLevel.DEBUG, message, null)
    fun i(message: String) = log(CloudXLogLevel.INFO, message, null)
    fun w(message: String, throwable: Throwable? = null) = log(CloudXLogLevel.WARN, message, throwable)
    fun e(message: String, throwable: Throwable? = null) = log(CloudXLogLevel.ERROR, message, throwable)

    private fun log(level: CloudXLogLevel, message: String, throwable: Throwable?) {
        // For example, with the minimum at INFO (4), a DEBUG (3) line returns here and is never
        // written.
        if (level.priority < minLevel.priority) return
        // For a logger built for component "X", the message "hi" appears as "[X] hi".
        val line = "[$component] $message"
        if (throwable == null) Log.println(level.priority, TAG, line)
        else Log.println(level.priority, TAG, line + '\n' + Log.getStackTraceString(throwable))
    }

    internal companion object {
        const val TAG = "CloudX"

        /**
         * Volatile, so a level set on one thread is seen by loggers running on others. The default
         * is INFO.
         */
        @Volatile
        var minLevel = CloudXLogLevel.INFO
    }
}
