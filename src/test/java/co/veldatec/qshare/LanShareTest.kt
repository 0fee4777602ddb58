package co.veldatec.qshare

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import co.veldatec.qshare.core.Storage
import co.veldatec.qshare.core.TransferManager
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A whole LAN share on loopback: the network announces a peer whose address is this device's own
 * server, so this one app is both sender and receiver.
 */
@RunWith(RobolectricTestRunner::class)
class LanShareTest {
    /**
     * Parses the JSON string from getTransfers again on every call, so each poll sees the current
     * queue.
     */
    private fun transfers(js: Js) = JSONArray(js.call("getTransfers") as String).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun offerId(js: Js): String {
        // The wait asks for exactly one offer, so the offer answered earlier must have left the
        // list. The list is read a second time to take that offer's id.
        js.until { JSONArray(js.call("getOffers") as String).length() == 1 }
        return JSONArray(js.call("getOffers") as String).getJSONObject(0).getString("id")
    }

    @Test
    fun shareOverTheLan() {
        val js = Js()
        js.call("setVisible")
        val port = js.announced().port
        val nsd = shadowOf(js.app.getSystemService(NsdManager::class.java))
        val found = NsdServiceInfo().apply { serviceName = "qShare-peer"; serviceType = "_qshare._tcp" }
        // The single discovery listener hears of the peer. The resolve listener then gets
        // loopback, the announced port, and the id and name attributes that getPeers reports.
        nsd.getDiscoveryListeners("_qshare._tcp")!!.single().onServiceFound(found)
        nsd.getResolveListeners(found)!!.single().onServiceResolved(NsdServiceInfo().apply {
            serviceName = "qShare-peer"; serviceType = "_qshare._tcp"
            hostAddresses = listOf(InetAddress.getByName("127.0.0.1")); setPort(port)
            setAttribute("id", "peer-1"); setAttribute("name", "Den PC")
        })
        js.until { JSONArray(js.call("getPeers") as String).length() == 1 }
        assertEquals("Den PC", JSONArray(js.call("getPeers") as String).getJSONObject(0).getString("name"))

        val big = Random.nextBytes(1536 * 1024)
        val small = "small file".toByteArray()
        val items = JSONArray(listOf("big.bin" to big, "small.txt" to small).map { (name, bytes) ->
            val file = File(js.app.cacheDir, name).apply { writeBytes(bytes) }
            JSONObject().put("uri", file.absolutePath).put("name", name).put("size", bytes.size).put("mime", "application/octet-stream")
        })

        // Declined: the sender's transfers fail.
        js.call("sendToPeer", "peer-1", "lan", items, null)
        // When the offer is declined, both of the sender's transfers end as failed, and the error
        // reads Declined.
        js.call("respondOffer", offerId(js), false)
        js.until { transfers(js).size == 2 && transfers(js).all { it.getString("status") == "failed" } }
        assertEquals("Declined", transfers(js)[0].getString("error"))
        js.call("clearFinished")

        js.call("sendToPeer", "peer-1", "lan", items, "hello there")
        js.call("respondOffer", offerId(js), true)
        // Six transfers are expected, and the text note is one of the incoming ones. The wait
        // allows 60 seconds instead of the default 30 in until.
        js.until(60) { transfers(js).size == 6 && transfers(js).all { it.getString("status") == "done" } }
        val received = transfers(js).filter { it.getString("direction") == "in" }
        assertEquals("hello there", received.single { it.getString("kind") == "text" }.getString("text"))
        for ((name, bytes) in listOf("big.bin" to big, "small.txt" to small)) {
            assertArrayEquals(bytes, File(Storage.downloadDir(js.app), name).readBytes())
        }

        // The file server refuses a wrong token and a range past the end.
        val t = TransferManager.all().first { it.direction == "in" && it.kind == "file" }
        // Builds the file URL from a received transfer's session and item id, sends the token
        // header and an optional Range header, and returns only the status code.
        fun get(token: String, range: String?) = (URL("http://127.0.0.1:$port/file?s=${t.session}&f=${t.itemId}").openConnection() as HttpURLConnection).run {
            setRequestProperty("x-qshare-token", token)
            range?.let { setRequestProperty("Range", it) }
            responseCode.also { disconnect() }
        }
        assertEquals(206, get(t.token, "bytes=0-3"))
        assertEquals(404, get("wrong", null))
        // Here the range starts at the file's size, one past its last byte, so it gets 416.
        assertEquals(416, get(t.token, "bytes=${t.size}-"))
    }
}
