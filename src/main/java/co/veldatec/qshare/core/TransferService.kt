package co.veldatec.qshare.core

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

// Foreground service that keeps transfers running: a 5-second ticker drives the transfer manager,
// holds wake and Wi-Fi locks while work is busy, refreshes the status notification, and stops the
// service after a few ticks in which the engine wants nothing.
class TransferService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private var idleTicks = 0

    private val tick = object : Runnable {
        override fun run() {
            TransferManager.tick()
            // Any tick in which the engine is wanted resets the count.
            idleTicks = if (Engine.wanted()) 0 else idleTicks + 1
            // Four idle ticks in a row, about 20 seconds, stop the service. Returning before the
            // repost ends the ticker.
            if (idleTicks >= 4) { stopSelf(); return }
            holdLocks(TransferManager.busy())
            // Refresh the status notification; failures are ignored.
            runCatching {
                // The foreground notification's id, so this updates it in place.
                getSystemService(NotificationManager::class.java)?.notify(Notifier.STATUS_ID, Notifier.status(this@TransferService))
            }
            handler.postDelayed(this, 5_000)
        }
    }

    override fun onCreate() {
        super.onCreate()
        running = true
        Engine.init(this)
        val notification = Notifier.status(this)
        // A service started with startForegroundService must call startForeground promptly, so
        // this happens in onCreate. From API 29 the data-sync type is declared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(Notifier.STATUS_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(Notifier.STATUS_ID, notification)
        }
        handler.postDelayed(tick, 5_000)
    }

    private fun holdLocks(transferring: Boolean) {
        // Locks are taken once when work turns busy and kept until it stops being busy.
        if (transferring && wake == null) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "qshare:transfer").apply {
                acquire(6 * 60 * 60 * 1000L) // timeout, so the lock is never held forever
            }
            wifi = (applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
                ?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "qshare:transfer")
                ?.apply { acquire() }
        } else if (!transferring && wake != null) {
            // release can throw, for example after the 6-hour timeout has already freed the lock.
            // Errors are swallowed so both fields are still cleared.
            runCatching { wake?.release() }
            runCatching { wifi?.release() }
            wake = null
            wifi = null
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The system won't recreate the service after killing it. refresh starts it again when needed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onDestroy() {
        // Cleared so a later refresh can start the service again.
        running = false
        handler.removeCallbacks(tick)
        holdLocks(false)
        Engine.serviceStopped()
        super.onDestroy()
    }

    private var wake: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null

    companion object {
        @Volatile private var running = false

        // Make sure the service is up while the engine wants it. A no-op when already running.
        fun refresh(context: Context) {
            if (running || !Engine.wanted()) return
            // Starting may be refused; failures are ignored.
            runCatching {
                val intent = Intent(context, TransferService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
                else context.startService(intent)
            }
        }
    }
}
