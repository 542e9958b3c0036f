/*
 * Keeps process-wide targeting values for bid requests, and an install id that lasts across runs.
 */
package io.cloudx.sdk.internal.state

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The targeting key-values that go into bid requests: the user's, the app's, and the user id
 * the publisher hashed.
 */
internal object SdkKeyValueState {
    /**
     * Exposed as mutable maps that callers fill directly; ConcurrentHashMap lets any thread add or
     * remove entries.
     */
    val userKeyValues = ConcurrentHashMap<String, String>()
    val appKeyValues = ConcurrentHashMap<String, String>()

    @Volatile
    private var hashedUserId: String? = null

    /**
     * Returns the live map, not a copy, so later changes show through.
     */
    fun getUserKeyValues(): Map<String, String> = userKeyValues

    fun getAppKeyValues(): Map<String, String> = appKeyValues

    fun getHashedUserId(): String? = hashedUserId

    fun setHashedUserId(id: String?) {
        hashedUserId = id
    }
}

/**
 * A random id made on the first run and kept until the app's data is cleared.
 */
internal class InstallIdProvider(private val context: Context) {
    /**
     * Reads the stored id, or creates a random UUID; apply() saves it in the background and the
     * new id is returned at once.
     */
    fun getInstallId(): String {
        val prefs = context.getSharedPreferences("cloudx_state", Context.MODE_PRIVATE)
        return prefs.getString("install_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("install_id", it).apply()
        }
    }

    companion object {
        private val singleton = ContextSingleton { context -> InstallIdProvider(context) }

        fun instance(context: Context): InstallIdProvider = singleton.get(context)
    }
}
