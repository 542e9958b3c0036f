/*
 * Gives the SDK its interval clock and a flow of app-wide lifecycle events.
 */
package io.cloudx.sdk.internal.common.service

import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn

/** The clock the SDK measures intervals with: time since boot, counting deep sleep. */
internal open class TimeProviderService {
    open fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()
}

/**
 * The app process's lifecycle events: ON_START when its first activity starts, ON_STOP when its
 * last one stops.
 */
internal fun processLifecycleEvents(): Flow<Lifecycle.Event> = callbackFlow {
    val lifecycle = ProcessLifecycleOwner.get().lifecycle
    // trySend drops an event when the flow's buffer is full instead of blocking the main thread.
    val observer = LifecycleEventObserver { _, event -> trySend(event) }
    // flowOn makes this run on the main thread, which lifecycle observers require. awaitClose
    // removes the observer when collection stops.
    lifecycle.addObserver(observer)
    awaitClose { lifecycle.removeObserver(observer) }
}.flowOn(Dispatchers.Main)
