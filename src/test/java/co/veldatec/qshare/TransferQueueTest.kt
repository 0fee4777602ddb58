/*
 * Runs a real download of 2,000,000 random bytes from a local MiniHttpServer. The server answers
 * every request with a throttled 206 slice cut from its Range header, so a resumed segment
 * receives only the bytes it asks for. The first transfer is paused once it is past 100,000 bytes
 * and checked to hold still across two 300 ms waits. It is then resumed to completion and compared
 * byte for byte with the source. A second transfer on the same server is removed while another
 * thread keeps forcing a save due, and its stored record under filesDir/transfers must stay gone.
 */
package co.veldatec.qshare

import co.veldatec.qshare.core.Offer
import co.veldatec.qshare.core.RemoteFile
import co.veldatec.qshare.core.Storage
import co.veldatec.qshare.core.TransferManager
import co.veldatec.qshare.engine.HttpRange
import co.veldatec.qshare.engine.HttpResponse
import co.veldatec.qshare.engine.MiniHttpServer
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FilterInputStream
import kotlin.concurrent.thread
import kotlin.random.Random
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The transfer queue: pausing a running download keeps its bytes and resuming continues it; removing one forgets it. */
@RunWith(RobolectricTestRunner::class)
class TransferQueueTest {
    @Test
    fun pauseAndResume() {
        val js = Js()
        val data = Random.nextBytes(2_000_000)
        // A slow peer: about 400 KB a second.
        val server = MiniHttpServer { request ->
            val range = HttpRange.parse(request.headers["range"], data.size.toLong())!!
            // HttpRange is inclusive at both ends, so a request for bytes=0-99 gives a length of
            // 100.
            val length = range.last - range.first + 1
            val slow = object : FilterInputStream(ByteArrayInputStream(data, range.first.toInt(), length.toInt())) {
                // Each read waits 20 ms and returns at most 8192 bytes, so one stream moves about
                // 8192 bytes per 20 ms, which is where the rate named above comes from.
                override fun read(b: ByteArray, off: Int, len: Int): Int { Thread.sleep(20); return super.read(b, off, minOf(len, 8192)) }
            }
            HttpResponse(206, body = slow, length = length)
        }
        try {
            // The single offered file has exactly data.size bytes, which the partial-file length
            // check below relies on; start() supplies the port.
            TransferManager.acceptOffer(Offer("lan", "peer", "Peer", "s", "t", listOf(RemoteFile("f", "movie.mkv", data.size.toLong(), "video/x-matroska")), null, "127.0.0.1", server.start()))
            val id = JSONArray(js.call("getTransfers") as String).getJSONObject(0).getString("id")
            val t = TransferManager.get(id)!!
            // Pausing only after 100,000 bytes have arrived makes sure kept ends up above zero.
            js.until { t.status == "running" && t.bytesDone > 100_000 }
            js.call("pauseTransfer", id)
            // The wait also ends if every segment already finished, so it cannot hang if the
            // download outran the pause request.
            js.until { t.segments.none { it.done < it.length } || t.status == "paused" }
            Thread.sleep(300)
            // kept is sampled 300 ms after the pause settled and compared again 300 ms later, so
            // any write after the pause would change the sum.
            val kept = t.segments.sumOf { it.done }
            assertEquals("paused", JSONArray(js.call("getTransfers") as String).getJSONObject(0).getString("status"))
            // The partial file already has the full download length, so progress is read from the
            // segments' done counts and not from the file size.
            assertTrue(kept > 0 && File(t.partial!!).length() == data.size.toLong())
            Thread.sleep(300)
            assertEquals(kept, t.segments.sumOf { it.done })
            js.call("resumeTransfer", id)
            js.until(60) { t.status == "done" }
            // The finished bytes land under the offer's file name in the download directory.
            assertArrayEquals(data, File(Storage.downloadDir(js.app), "movie.mkv").readBytes())

            // Removing a running download: every progress finds a save due, so the one that
            // arrives as the download stops saves too, yet the stored file must not come back.
            TransferManager.acceptOffer(Offer("lan", "peer", "Peer", "s2", "t", listOf(RemoteFile("g", "other.mkv", data.size.toLong(), "video/x-matroska")), null, "127.0.0.1", server.port))
            // all() now holds both transfers, so the new one is the only one whose id differs from
            // the first.
            val other = TransferManager.all().first { it.id != id }
            js.until { other.status == "running" && other.bytesDone > 100_000 }
            // This is a busy loop, stopped only by the interrupt after the 1 s wait, that keeps
            // resetting lastSavedAt to 0.
            val due = thread { while (!Thread.interrupted()) other.lastSavedAt = 0 }
            js.call("removeTransfer", other.id)
            Thread.sleep(1000)
            due.interrupt()
            // The record lives at filesDir/transfers/<id>.json and must stay deleted even after a
            // late save.
            assertFalse(File(js.app.filesDir, "transfers/${other.id}.json").exists())
        } finally {
            server.stop()
        }
    }
}
