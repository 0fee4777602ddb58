/*
 * Produces one latitude, longitude and accuracy reading as JSON, answering the callback exactly
 * once. current checks permission and enabled providers, then registers one listener on every live
 * provider and sets a timeout, both on the main looper. Each reading keeps the most accurate fix,
 * and a fix within 50 m ends the search early. Otherwise the timeout ends it with the best reading
 * so far, or failing that the newest last-known location. Because the listener and the timeout
 * both run on the main thread, the shared best fix needs no lock.
 */
package co.veldatec.qshare.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Where you are right now, as one GPS pin.
 */
object LocationFix {

    /** How long to wait for a fix before going with the best reading so far. */
    private const val WAIT_MS = 12_000L

    /** A reading at least this accurate ends the search early. */
    private const val GOOD_ENOUGH_METRES = 50f

    /**
     * Either fine or coarse permission is enough.
     */
    fun permitted(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * One best effort, delivered exactly once. Never hangs: a timeout always
     * answers the request.
     */
    fun current(context: Context, done: (pos: JSONObject?, error: String?) -> Unit) {
        if (!permitted(context)) {
            done(null, "Allow location for qShare to send where you are.")
            return
        }
        // isProviderEnabled calls that throw count as disabled, so such a provider is skipped
        // rather than failing the request.
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only ask providers that are enabled.
        val live = listOf(
            LocationManager.FUSED_PROVIDER,
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
        ).filter { p -> runCatching { lm.isProviderEnabled(p) }.getOrDefault(false) }

        if (live.isEmpty()) {
            done(null, "Turn on Location in Android settings, then try again.")
            return
        }

        val main = Handler(Looper.getMainLooper())
        // fired does two jobs: it makes finish run only once, and it tags the timeout message so
        // that message can be cancelled.
        val fired = AtomicBoolean(false)
        var best: Location? = null
        lateinit var listener: LocationListener

        // Whichever comes first, a good fix or the timeout, answers the request; later calls
        // return at once.
        fun finish() {
            if (!fired.compareAndSet(false, true)) return
            runCatching { lm.removeUpdates(listener) }
            // Removes the pending timeout by its token, so an early finish leaves no callback
            // queued.
            main.removeCallbacksAndMessages(fired)

            // With no live reading, it falls back to the newest last-known location among the live
            // providers, by fix time.
            val loc = best ?: live.mapNotNull { p ->
                runCatching { lm.getLastKnownLocation(p) }.getOrNull()
            }.maxByOrNull { it.time }

            if (loc == null) {
                done(null, "Could not find your location. Try again outdoors or near a window.")
                return
            }
            done(
                JSONObject()
                    .put("lat", loc.latitude)
                    .put("lng", loc.longitude)
                    .put("accuracy", loc.accuracy.toDouble()),
                null,
            )
        }

        listener = object : LocationListener {
            override fun onLocationChanged(l: Location) {
                // The most accurate reading is kept; for example, 80 m is stored and the search
                // goes on, while 30 m replaces it and ends the search.
                if (best == null || l.accuracy < best!!.accuracy) best = l
                if (l.accuracy <= GOOD_ENOUGH_METRES) finish()
            }

            @Deprecated("Required before Android 11")
            override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
            override fun onProviderEnabled(p: String) {}
            override fun onProviderDisabled(p: String) {}
        }

        // Registration happens on the main thread, and the timeout is scheduled only after all
        // providers have been asked.
        main.post {
            for (p in live) {
                // Asks for updates every 500 ms with no distance filter; a provider that refuses
                // is skipped, and the timeout still answers.
                runCatching { lm.requestLocationUpdates(p, 500L, 0f, listener, Looper.getMainLooper()) }
            }
            // Whatever happens, the request is answered.
            main.postAtTime({ finish() }, fired, SystemClock.uptimeMillis() + WAIT_MS)
        }
    }
}
