/*
 * Tells whether the given API level is Android 11 (R) or newer.
 */
package io.cloudx.sdk.internal.buildinfo

import android.os.Build

internal class BuildInfoProvider(private val sdkInt: Int = Build.VERSION.SDK_INT) {
    fun isAtLeastR() = sdkInt >= Build.VERSION_CODES.R
}
