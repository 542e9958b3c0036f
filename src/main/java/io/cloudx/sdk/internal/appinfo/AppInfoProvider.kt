/*
 * Collects the app's package name, version name and installing store into an AppInfo; instance
 * hands out the ContextSingleton's provider, built with InstallSourceProvider's own instance.
 */
package io.cloudx.sdk.internal.appinfo

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton

/** The app: its package, version name, and the store that installed it (null: none known). */
internal data class AppInfo(val packageName: String, val appVersion: String, val installerPackage: String?)

internal class AppInfoProvider(
    private val context: Context,
    private val installSourceProvider: InstallSourceProvider,
) {
    suspend fun getAppInfo(): AppInfo {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // A missing version name becomes an empty string rather than null.
        return AppInfo(context.packageName, info.versionName.orEmpty(), installSourceProvider.getInstallerPackage())
    }

    companion object {
        private val singleton = ContextSingleton { context ->
            AppInfoProvider(context, InstallSourceProvider.instance(context))
        }

        fun instance(context: Context): AppInfoProvider = singleton.get(context)
    }
}
