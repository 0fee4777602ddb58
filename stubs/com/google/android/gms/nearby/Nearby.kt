/*
 * Stand-in for Google's Nearby Connections entry point (play-services-nearby, which no registry
 * here serves). It hands out one ConnectionsClient per context, all sharing one in-process medium.
 */
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient
import java.util.IdentityHashMap

object Nearby {
    private val clients = IdentityHashMap<Context, ConnectionsClient>()

    @Synchronized
    fun getConnectionsClient(context: Context): ConnectionsClient =
        clients.getOrPut(context) { ConnectionsClient() }
}
