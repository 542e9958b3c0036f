/*
 * Looks up the package name of the app's installer on the IO context and caches it.
 * getInstallerPackage resolves it once through resolveInstallerPackage and keeps even a null
 * result, so later calls return without a lookup. Cancellation is rethrown, while other failures
 * are logged and become null. instance returns the provider held by ContextSingleton.
 */
package io.cloudx.sdk.internal.appinfo

import android.content.Context
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.CancellationException

internal class InstallSourceProvider(
    private val appContext: Context,
    private val buildInfo: BuildInfoProvider,
) {
    private val logger: CloudXLogger = CXLogger.forComponent("InstallSourceProvider")

    @Volatile private var cachedInstallerPackage: String? = null
    /**
     * Tells "not looked up yet" apart from a lookup whose result was null.
     */
    @Volatile private var fetched: Boolean = false

    suspend fun getInstallerPackage(): String? {
        if (fetched) return cachedInstallerPackage

        return withIOContext {
            val packageName = try {
                resolveInstallerPackage()
            } catch (e: CancellationException) {
                // Rethrowing stops the coroutine without caching null or setting fetched.
                throw e
            } catch (e: Exception) {
                logger.w("Failed to resolve installer package", e)
                null
            }
            cachedInstallerPackage = packageName
            // Written after the cached value, so a caller that reads fetched as true also sees the
            // stored name. Two first calls running at once may each resolve.
            fetched = true
            packageName
        }
    }

    private fun resolveInstallerPackage(): String? {
        val pm = appContext.packageManager
        val pkg = appContext.packageName
        // When isAtLeastR() holds, reads from getInstallSourceInfo; otherwise falls back to the
        // deprecated getInstallerPackageName.
        val installer = if (buildInfo.isAtLeastR()) {
            pm.getInstallSourceInfo(pkg).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            pm.getInstallerPackageName(pkg)
        }
        // A blank installer name is reported as null, the same as none.
        return installer?.takeIf { it.isNotBlank() }
    }

    companion object {
        private val singleton = ContextSingleton { context ->
            InstallSourceProvider(context, BuildInfoProvider())
        }

        fun instance(context: Context): InstallSourceProvider = singleton.get(context)
    }
}
