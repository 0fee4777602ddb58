package co.veldatec.qshare.core

import android.app.Activity
import android.content.Intent
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.provider.Settings

/** Joins a Wi-Fi network shared as a card: the system asks the user to add it. */
object WifiCards {
    fun join(activity: Activity, ssid: String, password: String, security: String): Boolean {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val network = WifiNetworkSuggestion.Builder().setSsid(ssid)
            when (security.uppercase()) {
                "SAE", "WPA3" -> network.setWpa3Passphrase(password)
                "", "NOPASS", "NONE", "OPEN" -> Unit
                else -> network.setWpa2Passphrase(password)
            }
            Intent(Settings.ACTION_WIFI_ADD_NETWORKS)
                .putParcelableArrayListExtra(Settings.EXTRA_WIFI_NETWORK_LIST, arrayListOf(network.build()))
        } else {
            Intent(Settings.ACTION_WIFI_SETTINGS)
        }
        activity.startActivity(intent)
        return true
    }
}
