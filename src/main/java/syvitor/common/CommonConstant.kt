/*
 * Holds one process-wide CommonConstant whose properties read and write SharedPreferences through
 * SharedPreferencesDelegate.
 */
package syvitor.common

import android.content.Context

import syvitor.base.utils.SharedPreferencesDelegate

/**
 * Flags that outlive the process, kept in SharedPreferences. [init] runs at the start.
 */
class CommonConstant private constructor(context: Context) {

    /** True once a verified purchase has been reported. */
    var isFirstTime by SharedPreferencesDelegate(context, "common_constant", "isFirstTime", false)

    companion object {
        private var instance: CommonConstant? = null

        // Each call replaces the instance and keeps only the application context; calling
        // getInstance before any init throws from the !!.
        fun init(context: Context) {
            instance = CommonConstant(context.applicationContext)
        }

        fun getInstance(): CommonConstant = instance!!
    }
}
