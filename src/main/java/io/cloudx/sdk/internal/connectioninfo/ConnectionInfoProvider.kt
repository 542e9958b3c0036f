/*
 * Reports the active network's transport as a ConnectionType and maps it to an OpenRTB connection
 * code for bid requests.
 */
package io.cloudx.sdk.internal.connectioninfo

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import io.cloudx.sdk.internal.util.ContextSingleton

internal enum class ConnectionType {
    ETHERNET,
    WIFI,
    CELLULAR
}

internal data class ConnectionInfo(val type: ConnectionType?)

internal class ConnectionInfoProvider(private val context: Context) {
    /** The active network's transport, or null when there is no active network. */
    fun getConnectionInfo(): ConnectionInfo? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        // There are two kinds of unknown. The result is null when there is no ConnectivityManager
        // or active network, and ConnectionInfo(null) when the network has no capabilities or none
        // of the three transports.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return null) ?: return ConnectionInfo(null)
        return ConnectionInfo(
            when {
                // Ethernet is checked first, so a network with both ethernet and wifi transports
                // counts as ethernet.
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ConnectionType.ETHERNET
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectionType.WIFI
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectionType.CELLULAR
                else -> null
            }
        )
    }

    companion object {
        private val singleton = ContextSingleton { context -> ConnectionInfoProvider(context) }

        fun instance(context: Context): ConnectionInfoProvider = singleton.get(context)
    }
}

/** OpenRTB connection types: 1 ethernet, 2 wifi, 3 cellular of unknown generation, 0 unknown. */
internal fun toOrtbConnectionType(type: ConnectionType?): Int = when (type) {
    ConnectionType.ETHERNET -> 1
    ConnectionType.WIFI -> 2
    ConnectionType.CELLULAR -> 3
    null -> 0
}
