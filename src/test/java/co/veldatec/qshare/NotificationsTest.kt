/*
 * Checks the alerts raised while the screen is hidden. The activity is brought to the foreground
 * and then out of it, a peer server answers any request with three bytes, and a thread posts an
 * offer to this app's /offer endpoint. The test waits for the offer's notification, accepts the
 * offer, and expects the received-file notification to be the only one left.
 */
package co.veldatec.qshare

import android.app.Notification
import android.app.NotificationManager
import co.veldatec.qshare.core.Engine
import co.veldatec.qshare.engine.HttpResponse
import co.veldatec.qshare.engine.MiniHttpServer
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

/** Alerts while the screen is hidden: an offer, and a file received. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @Test
    fun alertsInTheBackground() {
        val js = Js()
        Engine.setForeground(js.activity, true)
        Engine.setForeground(js.activity, false)
        val peer = MiniHttpServer { HttpResponse(206, body = byteArrayOf(7, 8, 9).inputStream(), length = 3) }
        val offer = JSONObject().put("session", "s").put("token", "t")
            .put("from", JSONObject().put("id", "peer").put("name", "Den PC").put("port", peer.start()))
            .put("items", JSONArray().put(JSONObject().put("id", "f").put("name", "photo.jpg").put("size", 3).put("mime", "image/jpeg")))
        // The POST runs off the test thread because that thread must keep running the looper and
        // answer the offer. join waits for the reply to have been read.
        val answer = thread {
            (URL("http://127.0.0.1:${js.announced().port}/offer").openConnection() as HttpURLConnection).run {
                doOutput = true
                outputStream.use { it.write(offer.toString().toByteArray()) }
                inputStream.readBytes()
            }
        }
        val nm = shadowOf(js.app.getSystemService(NotificationManager::class.java))
        fun titles() = nm.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
        js.until { "Den PC wants to share" in titles() }

        js.call("respondOffer", JSONArray(js.call("getOffers") as String).getJSONObject(0).getString("id"), true)
        answer.join()
        js.until { "Received photo.jpg" in titles() }
        // Exactly one notification remains, so the offer's alert has been taken down by this
        // point.
        assertEquals(listOf("Received photo.jpg"), titles())
        peer.stop()
    }
}
