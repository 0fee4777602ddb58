/*
 * Reports whether the active network has internet capability, assuming online when no connectivity
 * manager is available.
 */
package co.veldatec.qshare.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Online or not: whether the active network reports internet capability.
 *
 * Optimistic when the connectivity manager is unavailable.
 */
object Net {
    fun online(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return true
        // With no active network, or no capabilities for it, the answer is offline.
        val active = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(active) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
