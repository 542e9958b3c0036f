/*
 * Small shared helpers: a lazily built per-process singleton, IO and main-thread coroutine
 * helpers, random ids and Boolean to Int.
 */
package io.cloudx.sdk.internal.util

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/**
 * One instance per process, made from the application context on first use.
 */
internal class ContextSingleton<T>(private val create: (Context) -> T) {
    @Volatile
    private var instance: T? = null

    /**
     * Double-checked locking: once the instance is set, the volatile read skips the lock, and the
     * second check inside the lock stops two first callers from both running create; any later
     * context argument is ignored.
     */
    fun get(context: Context): T = instance ?: synchronized(this) {
        instance ?: create(context.applicationContext ?: context).also { instance = it }
    }
}

internal suspend fun <T> withIOContext(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }

internal object ThreadUtils {
    /** A main-thread scope whose children fail alone. */
    fun createMainScope(name: String) = CoroutineScope(SupervisorJob() + Dispatchers.Main + CoroutineName(name))
}

internal fun randomUUID(): String = UUID.randomUUID().toString()

internal fun Boolean.toInt(): Int = if (this) 1 else 0
