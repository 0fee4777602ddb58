/*
 * Builds and posts qShare's notifications on two channels: a low-importance ongoing status channel
 * and a high-importance alerts channel. On Android 8.0 and later a notification posted to a
 * channel that was never created is not shown, so ensureChannels must run before anything is
 * posted. status() only returns a Notification and leaves posting it to the caller. offer() and
 * received() post through notify() and return early while Engine.foreground is true. Each
 * notification's ID is the hashCode of the offer's or transfer's id string, which is how
 * clearOffer later cancels the same offer notification.
 */
package co.veldatec.qshare.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import co.veldatec.qshare.MainActivity
import co.veldatec.qshare.R

/**
 * The two channels qShare sends on:
 *   • an ongoing "status" notification (ready state or transfer progress)
 *   • an "alerts" notification per inbound offer / completed receive
 */
object Notifier {
    /**
     * The status notification always uses this fixed ID, so each repost replaces the earlier one
     * instead of adding another.
     */
    const val STATUS_ID = 1
    private const val CHANNEL_STATUS = "status"
    private const val CHANNEL_ALERTS = "alerts"

    fun ensureChannels(context: Context) {
        // Channels exist only from API 26, so older versions have nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java)
        val status = NotificationChannel(CHANNEL_STATUS, "Sharing in progress",
            NotificationManager.IMPORTANCE_LOW).apply {
            setShowBadge(false)
        }
        // Creating a channel whose ID already exists does not reset settings the user has changed,
        // so calling this again is harmless.
        nm.createNotificationChannel(status)
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ALERTS, "Incoming shares",
            NotificationManager.IMPORTANCE_HIGH))
    }

    private fun builder(c: Context, channel: String): Notification.Builder {
        @Suppress("DEPRECATION")
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(c, channel)
                else Notification.Builder(c)
        // Every notification gets the same request code and intent, so they all share one
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras, and SINGLE_TOP reuses
        // MainActivity if it is already on top.
        val tap = PendingIntent.getActivity(c, 0,
            Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return b.setSmallIcon(R.drawable.ic_stat_share).setContentIntent(tap)
    }

    /** Ongoing status: transfer progress while sharing, otherwise a "ready" message. */
    fun status(context: Context): Notification {
        // For example, a summary of (3, 40) gives the title "Sharing 3 files", the text "40% done"
        // and a bar at 40 of 100.
        val (active, progress) = TransferManager.summary()
        // Only the first post alerts the user, so frequent progress updates stay silent.
        val b = builder(context, CHANNEL_STATUS).setOngoing(true).setOnlyAlertOnce(true)
        if (active > 0) {
            b.setContentTitle(if (active == 1) "Sharing 1 file" else "Sharing $active files")
                .setContentText("$progress% done")
                .setProgress(100, progress, false)
        } else {
            b.setContentTitle("qShare is ready")
                .setContentText("Visible to devices on your Wi-Fi and nearby.")
        }
        return b.build()
    }

    fun offer(context: Context, offer: Offer) {
        if (Engine.foreground) return
        // One file shows its name, several show a count ("3 files"), and an empty list means a
        // text-only offer.
        val what = when {
            offer.files.size == 1 -> offer.files[0].name
            offer.files.isNotEmpty() -> "${offer.files.size} files"
            else -> "a message"
        }
        val n = builder(context, CHANNEL_ALERTS)
            .setContentTitle("${offer.peerName} wants to share")
            .setContentText("Open qShare to accept $what.")
            .setAutoCancel(true)
            .build()
        // clearOffer derives the same ID from offer.id, which is what lets it cancel exactly this
        // notification.
        notify(context, offer.id.hashCode(), n)
    }

    fun clearOffer(context: Context, offer: Offer) {
        context.getSystemService(NotificationManager::class.java)?.cancel(offer.id.hashCode())
    }

    fun received(context: Context, t: Transfer) {
        if (Engine.foreground) return
        val n = builder(context, CHANNEL_ALERTS)
            .setContentTitle("Received ${t.name}")
            .setContentText(if (t.peerName.isEmpty()) "Saved to Download/qShare."
                            else "From ${t.peerName}. Saved to Download/qShare.")
            .setAutoCancel(true)
            .build()
        notify(context, t.id.hashCode(), n)
    }

    /** Failures while posting are ignored. */
    private fun notify(c: Context, id: Int, n: Notification) {
        // Any exception thrown while posting is discarded, so a notification failure never breaks
        // a transfer or an offer.
        runCatching {
            c.getSystemService(NotificationManager::class.java)?.notify(id, n)
        }
    }
}
