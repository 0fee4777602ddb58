/*
 * Drives a Nearby share in both directions against a second Connections client that plays the
 * other phone. The two sides exchange JSON byte payloads keyed by t (offer, answer, get, data),
 * and file ranges travel as stream payloads. Discovery first refuses to start until the
 * permissions from nearbyPermissions are granted. The test then sends a file that the other phone
 * pulls range by range. It then receives files, checking three things: a range answered after its
 * deadline is cancelled, a dropped connection moves the receive to waiting quickly, and resume
 * reconnects once the phone advertises again.
 */
package co.veldatec.qshare

import android.content.ContextWrapper
import co.veldatec.qshare.core.Storage
import co.veldatec.qshare.core.TransferManager
import co.veldatec.qshare.nearby.NearbyHost
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sharing nearby, with a second client on the medium playing the other phone (NearbyHost's protocol). */
@RunWith(RobolectricTestRunner::class)
class NearbyTest {
    /** The other phone: it advertises, accepts connections and speaks NearbyHost's messages. */
    private class OtherPhone(js: Js) {
        val client = Nearby.getConnectionsClient(ContextWrapper(js.app))
        /**
         * Byte payloads are parsed as JSON and queue here in arrival order. Stream payloads go
         * into streams, keyed by payload id, where a data message's pid finds them.
         */
        val messages = LinkedBlockingQueue<JSONObject>()
        val streams = ConcurrentHashMap<Long, Payload>()
        /**
         * Set once a connection resolves, and read by send and by sendPayload calls. No message
         * can go out before then.
         */
        @Volatile var endpoint = ""
        val payloads = object : PayloadCallback() {
            override fun onPayloadReceived(endpointId: String, payload: Payload) {
                if (payload.type == Payload.Type.STREAM) streams[payload.id] = payload
                else messages += JSONObject(String(payload.asBytes()!!))
            }
            override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) = Unit
        }

        /**
         * The endpoint name carries id and display name separated by "|". Every connection the app
         * starts is accepted with the payload callback above.
         */
        fun advertise() = client.startAdvertising("phone-2|Den tablet", "co.veldatec.qshare", object : ConnectionLifecycleCallback() {
            override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) { client.acceptConnection(endpointId, payloads) }
            override fun onConnectionResult(endpointId: String, result: ConnectionResolution) { endpoint = endpointId }
            override fun onDisconnected(endpointId: String) = Unit
        }, AdvertisingOptions.Builder().setStrategy(Strategy.P2P_POINT_TO_POINT).build())

        fun send(msg: JSONObject) = client.sendPayload(endpoint, Payload.fromBytes(msg.toString().toByteArray()))

        fun next(js: Js, type: String): JSONObject {
            var msg: JSONObject? = null
            // Messages of other types are taken off the queue and dropped. A caller must therefore
            // ask for types in the order they arrive.
            js.until { messages.poll()?.takeIf { it.getString("t") == type }?.also { msg = it } != null }
            return msg!!
        }

        /** Answers range requests for [data] until [done] holds. */
        fun serve(js: Js, data: ByteArray, done: () -> Boolean) = js.until {
            // Each get names off and end in data. The reply is a data message with the request's
            // rid and the stream's pid, and it goes out before the stream itself. Non-get messages
            // are discarded here.
            messages.poll(10, TimeUnit.MILLISECONDS)?.takeIf { it.getString("t") == "get" }?.let { get ->
                val body = Payload.fromStream(ByteArrayInputStream(data, get.getInt("off"), get.getInt("end") - get.getInt("off")))
                send(JSONObject().put("t", "data").put("rid", get.getLong("rid")).put("pid", body.id))
                client.sendPayload(endpoint, body)
            }
            done()
        }
    }

    private fun transfer(js: Js, name: String) = JSONArray(js.call("getTransfers") as String).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("name") == name && it.getString("direction") == "in" }
    }

    /**
     * The offer as the other phone sends it: one image/jpeg item of the given size, with token
     * tok-<session> and item id f-<session>.
     */
    private fun offer(other: OtherPhone, session: String, name: String, size: Int) = other.send(JSONObject().put("t", "offer")
        .put("session", session).put("token", "tok-$session").put("from", JSONObject().put("id", "phone-2").put("name", "Den tablet"))
        .put("items", JSONArray().put(JSONObject().put("id", "f-$session").put("name", name).put("size", size).put("mime", "image/jpeg"))))

    @Test
    fun shareNearby() {
        val js = Js()
        // Before permissions are granted, discovery resolves false instead of starting.
        assertEquals(false, js.call("startNearbyDiscovery"))
        assertEquals(NearbyHost.permissions(), JSONArray(js.call("nearbyPermissions") as String).let { a -> (0 until a.length()).map { a.getString(it) } })
        shadowOf(js.app).grantPermissions(*NearbyHost.permissions().toTypedArray())
        val other = OtherPhone(js)
        other.advertise()
        assertEquals(true, js.call("startNearbyDiscovery"))
        js.until { js.call("getPeers").toString().contains("Den tablet") }

        // Send: offered, answered, then served range by range until the sender's transfer is done.
        val data = Random.nextBytes(600_000)
        val file = File(js.app.cacheDir, "clip.mp4").apply { writeBytes(data) }
        js.call("sendToPeer", "phone-2", "nearby", JSONArray().put(JSONObject().put("uri", file.path).put("name", "clip.mp4").put("size", data.size)), null)
        val offered = other.next(js, "offer")
        other.send(JSONObject().put("t", "answer").put("session", offered.getString("session")).put("accepted", true))
        val item = offered.getJSONArray("items").getJSONObject(0)
        val got = ByteArrayOutputStream()
        // With 600,000 bytes and steps of 250,000, the offsets are 0, 250,000 and 500,000, and
        // minOf caps the last end at 600,000. The rid is the offset.
        for (off in 0 until data.size step 250_000) {
            other.send(JSONObject().put("t", "get").put("rid", off).put("session", offered.getString("session"))
                .put("token", offered.getString("token")).put("file", item.getString("id")).put("off", off).put("end", minOf(data.size, off + 250_000)))
            val reply = other.next(js, "data")
            // The data message can arrive before its stream, so the test waits for the pid to
            // appear in streams before reading the bytes.
            js.until { other.streams.containsKey(reply.getLong("pid")) }
            got.write(other.streams.remove(reply.getLong("pid"))!!.asStream()!!.asInputStream().readBytes())
        }
        assertArrayEquals(data, got.toByteArray())
        js.until { TransferManager.all().single { it.direction == "out" }.status == "done" }

        // Receive: an offer from the other phone, accepted, lands byte-equal in the downloads folder.
        val photo = Random.nextBytes(700_000)
        offer(other, "s2", "photo.jpg", photo.size)
        js.until { JSONArray(js.call("getOffers") as String).length() == 1 }
        js.call("respondOffer", JSONArray(js.call("getOffers") as String).getJSONObject(0).getString("id"), true)
        // A range answered only after its request gave up at the 20 s deadline: the late stream is
        // cancelled, not kept.
        val first = other.next(js, "get")
        // Sleeps past the 20 s deadline for the first get, so the answer below arrives late.
        Thread.sleep(21_000)
        // Overriding close records whether the app cancels the late stream rather than reading it
        // into the file.
        val late = object : ByteArrayInputStream(photo) { @Volatile var closed = false; override fun close() { closed = true } }
        val body = Payload.fromStream(late)
        other.send(JSONObject().put("t", "data").put("rid", first.getLong("rid")).put("pid", body.id))
        other.client.sendPayload(other.endpoint, body)
        js.until { late.closed }
        // After the late answer, the later gets are served normally until the transfer reports
        // done.
        other.serve(js, photo) { transfer(js, "photo.jpg").getString("status") == "done" }
        assertArrayEquals(photo, File(Storage.downloadDir(js.app), "photo.jpg").readBytes())

        // A lost connection fails the waiting receive promptly, not after its 20 s deadline.
        offer(other, "s3", "late.jpg", photo.size)
        js.until { JSONArray(js.call("getOffers") as String).length() == 1 }
        js.call("respondOffer", JSONArray(js.call("getOffers") as String).getJSONObject(0).getString("id"), true)
        other.next(js, "get")
        val lost = System.currentTimeMillis()
        // The connection is dropped from the other phone's side. The 15 s bound below is shorter
        // than the 20 s deadline a get would otherwise wait out.
        other.client.stopAllEndpoints()
        js.until { transfer(js, "late.jpg").getString("status") == "waiting" }
        assertTrue(System.currentTimeMillis() - lost < 15_000)

        // Resuming reconnects to the phone once it is found again.
        other.messages.clear()
        // Stale messages were cleared first, so next and serve see only the requests made after
        // resume. Advertising again lets the app find the phone once more.
        other.advertise()
        js.call("resumeTransfer", transfer(js, "late.jpg").getString("id"))
        other.serve(js, photo) { transfer(js, "late.jpg").getString("status") == "done" }
        assertArrayEquals(photo, File(Storage.downloadDir(js.app), "late.jpg").readBytes())
    }
}
