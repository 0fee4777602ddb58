/*
 * Keeps this device's identity in the private "qshare" preferences. The ID is made once on first
 * request and then stored. The name is either the one the user set or one built from build info.
 */
package co.veldatec.qshare.core

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.UUID

/**
 * This device's identity: a stable random ID plus a user-facing name.
 */
object Device {
    fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("qshare", Context.MODE_PRIVATE)

    fun id(context: Context): String {
        val prefs = prefs(context)
        // apply writes in the background, but the ID returned is the same one being stored.
        return prefs.getString("deviceId", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("deviceId", it).apply()
        }
    }

    /** The saved name, or a "Maker Model" style default. */
    fun name(context: Context): String {
        val prefs = prefs(context)
        return prefs.getString("deviceName", null)?.takeIf { it.isNotBlank() } ?: defaultName()
    }

    fun setName(context: Context, name: String) {
        // The name is trimmed and cut to 40 characters; if it is saved blank, name() falls back to
        // the default.
        prefs(context).edit().putString("deviceName", name.trim().take(40)).apply()
    }

    private fun defaultName(): String {
        val maker = Build.MANUFACTURER?.replaceFirstChar { it.uppercase() }.orEmpty()
        val model = Build.MODEL.orEmpty()
        // Avoids repeating the maker: maker "Maker" with model "Maker X1" gives "Maker X1", while
        // model "X1" gives "Maker X1" as well.
        val name = if (model.startsWith(maker, ignoreCase = true)) model else "$maker $model"
        // If maker and model are both empty, the joined string trims to empty and the fixed
        // fallback is used.
        return name.trim().ifEmpty { "Android phone" }
    }
}
