/*
 * Creates TransferService under Robolectric and moves the main looper forward in 5 s steps to see
 * what the service posts. First the foreground notification shows the ready title. Notification id
 * 1 appears once an outgoing share has half its bytes served. Then a stalled transfer is marked
 * waiting, and last the service stops itself some time after its only transfer is removed.
 */
package co.veldatec.qshare

import android.app.Notification
import android.os.Looper
import co.veldatec.qshare.core.OutSession
import co.veldatec.qshare.core.ShareItem
import co.veldatec.qshare.core.TransferManager
import co.veldatec.qshare.core.TransferService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The background service: status notification, stalls marked waiting, stopping when idle. */
@RunWith(RobolectricTestRunner::class)
class TransferServiceTest {
    @Test
    fun service() {
        val js = Js()
        val controller = Robolectric.buildService(TransferService::class.java).create()
        val service = shadowOf(controller.get())
        fun title() = service.lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE)
        // Runs every main-looper task that falls due within the next 5 s of Robolectric's fake
        // clock.
        fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("qShare is ready", title())

        // A peer fetching half of an offered file.
        TransferManager.createOutgoing(OutSession("s", "t", "peer", "Peer", "lan", listOf(ShareItem("f", "/x", "a.bin", 1000, "", "file")), null, 0))
        // 500 of the item's 1000 bytes served gives the 50% shown in the notification text.
        TransferManager.noteServed("s", "f", 500)
        tick()
        val status = shadowOf(js.app.getSystemService(android.app.NotificationManager::class.java)).getNotification(1)
        assertEquals("Sharing 1 file", status.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("50% done", status.extras.getString(Notification.EXTRA_TEXT))

        // No bytes for 15 s: the transfer waits for the peer.
        val t = TransferManager.all().single()
        // Setting touchedAt 16,000 ms back puts the last activity just past the 15 s limit.
        t.touchedAt = System.currentTimeMillis() - 16_000
        tick()
        assertEquals("waiting", t.status)

        js.call("removeTransfer", t.id)
        // After three ticks (15 s) the service is still running, and after the fourth it has
        // stopped. Its idle stop therefore comes more than 15 s and at most 20 s of looper time
        // after the removal.
        repeat(3) { tick() }
        assertFalse(service.isStoppedBySelf)
        tick()
        assertTrue(service.isStoppedBySelf)
    }
}
