/*
 * Writes Android log lines under one fixed tag, and only while the shared isDebug switch is on;
 * log() also splits long text into several debug lines.
 */
package syvitor.base.utils

import android.util.Log

/**
 * 自定义日志类
 */
class LogUtils {
    companion object {
        private const val TAG = "Android ===> SDK"
        /**
         * Off by default, so nothing prints until some caller sets it to true.
         */
        var isDebug = false  // 是否显示日志

        fun i(msg: String) {
            if (isDebug) Log.i(TAG, msg)
        }

        fun d(msg: String) {
            if (isDebug) Log.d(TAG, msg)
        }

        fun e(msg: String) {
            if (isDebug) Log.e(TAG, msg)
        }

        fun v(msg: String) {
            if (isDebug) Log.v(TAG, msg)
        }

        fun log(msg: String) {
            if (isDebug) {
                var segmentMsg = msg
                // For example, a 7000-char message prints as 3072, 3072, then 856.
                if (segmentMsg.length <= 3072) {
                    d(segmentMsg)
                } else {
                    // 超长日志按 3072 个字符分段输出
                    while (segmentMsg.length > 3072) {
                        // The loop stops at 3072 or fewer, so the final chunk is never empty: 6144
                        // chars print as exactly two chunks.
                        d(segmentMsg.substring(0, 3072))
                        segmentMsg = segmentMsg.substring(3072)
                    }
                    d(segmentMsg)
                }
            }
        }
    }
}
