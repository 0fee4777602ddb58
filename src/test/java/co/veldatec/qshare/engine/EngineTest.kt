/*
 * Exercises the engine's HTTP pieces without Android. HttpRange parsing is checked against a
 * 100-byte resource, and ranged fetches run against a MiniHttpServer that serve starts and stops
 * around each case. SegmentedDownloader runs over in-memory sources. Source feeds segments from a
 * byte array at most 4096 bytes per read and can fail after a byte budget, which is how one run is
 * cut off and a second resumes it. It records every open offset, so the test can check that a
 * resume asks only for bytes not yet written.
 */
package co.veldatec.qshare.engine

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Collections
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The HTTP pieces and the segmented downloader the LAN and room transfers rest on. */
class EngineTest {
    private val data = Random.nextBytes(300_000)

    /**
     * The server is stopped even when use throws, so a failed assertion does not leave the port
     * open.
     */
    private fun serve(handler: (HttpRequest) -> HttpResponse, use: (Int) -> Unit) {
        val server = MiniHttpServer(handler)
        try { use(server.start()) } finally { server.stop() }
    }

    @Test
    fun rangeHeaders() {
        // With no header the whole resource is meant, from 0 to size - 1.
        assertEquals(0L..99L, HttpRange.parse(null, 100))
        assertEquals(10L..19L, HttpRange.parse("bytes=10-19", 100))
        assertEquals(10L..99L, HttpRange.parse("bytes=10-", 100))
        // An end past the size is clipped to size - 1, here 99.
        assertEquals(10L..99L, HttpRange.parse("bytes=10-500", 100))
        // A missing start makes a suffix: bytes=-10 means the last 10 bytes, 90 to 99.
        assertEquals(90L..99L, HttpRange.parse("bytes=-10", 100))
        // A start at or past the size, a reversed range, another unit or non-numeric bounds all
        // give null.
        assertNull(HttpRange.parse("bytes=100-", 100))
        assertNull(HttpRange.parse("bytes=20-10", 100))
        assertNull(HttpRange.parse("items=0-1", 100))
        assertNull(HttpRange.parse("bytes=a-b", 100))
    }

    @Test
    fun rangeFetches() {
        // A server that ignores the range still yields the bytes from the asked offset.
        serve({ HttpResponse(200, body = ByteArrayInputStream(data), length = data.size.toLong()) }) { port ->
            val got = HttpRange.open("http://127.0.0.1:$port/x", 1000, 1999).use { it.readBytes() }
            assertArrayEquals(data.copyOfRange(1000, 2000), got)
        }
        serve({ HttpResponse.error(404, "gone") }) { port ->
            try { HttpRange.open("http://127.0.0.1:$port/x", 0, 9); fail() } catch (e: HttpStatusException) { assertEquals(404, e.status) }
        }
        // A handler that throws answers 500; the query arrives decoded.
        serve({ error(it.query["q"]!!) }) { port ->
            val conn = URL("http://127.0.0.1:$port/x?q=a%20b").openConnection() as HttpURLConnection
            assertEquals(500, conn.responseCode)
            assertTrue(conn.errorStream.readBytes().decodeToString().contains("a b"))
        }
    }

    private class Source(val data: ByteArray, val stopAfter: Long = Long.MAX_VALUE, val stop: () -> Unit = {}) : SegmentSource {
        // Each from offset passed to open is kept here for the resume check in
        // pausedDownloadResumesFromWrittenBytes.
        val opened: MutableList<Long> = Collections.synchronizedList(ArrayList())
        @Volatile var served = 0L
        override fun open(segment: Segment, from: Long): InputStream {
            opened += from
            return object : InputStream() {
                var at = from
                override fun read() = throw IOException()
                override fun read(b: ByteArray, off: Int, len: Int): Int {
                    // served counts across every stream of this source, so once the budget is
                    // reached every later read on any stream calls stop and fails.
                    if (served >= stopAfter) { stop(); throw IOException("closed") }
                    val n = minOf(len, 4096, data.size - at.toInt())
                    System.arraycopy(data, at.toInt(), b, off, n)
                    at += n; served += n
                    return n
                }
            }
        }
    }

    @Test
    fun pausedDownloadResumesFromWrittenBytes() {
        val target = File(Files.createTempDirectory("seg").toFile(), "part")
        val segments = SegmentPlan.split(data.size.toLong(), minSegment = 100_000)
        lateinit var first: SegmentedDownloader
        // lateinit lets the stop callback refer to the downloader it is passed into. After 120,000
        // bytes are served the source stops it and throws, so run ends STOPPED.
        first = SegmentedDownloader(target, data.size.toLong(), segments, Source(data, 120_000) { first.stop() })
        assertEquals(SegmentedDownloader.Result.STOPPED, first.run())
        // The same segments list is reused below, so its done counts carry the first run's
        // progress into the second.
        val written = segments.map { it.done }
        assertTrue(written.sum() in 1 until data.size)

        val source = Source(data)
        assertEquals(SegmentedDownloader.Result.DONE, SegmentedDownloader(target, data.size.toLong(), segments, source).run())
        // The resumed run opens each unfinished segment exactly once, at start + done, and never
        // opens a finished one.
        assertEquals(segments.filter { written[it.index] < it.length }.map { it.start + written[it.index] }.sorted(), source.opened.sorted())
        // Only the missing bytes are served, so nothing written before is fetched again.
        assertEquals(data.size - written.sum(), source.served)
        assertArrayEquals(data, target.readBytes())
    }

    @Test
    fun damagedSectionIsFetchedAgainAndFatalStops() {
        val target = File(Files.createTempDirectory("seg").toFile(), "part")
        val hash = Hex.of(MessageDigest.getInstance("SHA-256").digest(data))
        var damaged = true
        val source = SegmentSource { _, from ->
            val copy = data.copyOf().also { if (damaged) it[5] = (it[5] + 1).toByte(); damaged = false }
            ByteArrayInputStream(copy, from.toInt(), data.size - from.toInt())
        }
        val segments = listOf(Segment(0, 0, data.size.toLong(), sha256 = hash))
        // retryDelayMs = 1 keeps the retry from slowing the test.
        assertEquals(SegmentedDownloader.Result.DONE, SegmentedDownloader(target, data.size.toLong(), segments, source, retryDelayMs = 1).run())
        assertArrayEquals(data, target.readBytes())

        // A FatalTransferException from the source ends the run as FAILED, sets fatal and keeps
        // the exception message as error.
        val gone = SegmentedDownloader(target, 10, SegmentPlan.split(10), SegmentSource { _, _ -> throw FatalTransferException("gone") })
        assertEquals(SegmentedDownloader.Result.FAILED, gone.run())
        assertTrue(gone.fatal)
        assertEquals("gone", gone.error)
    }
}
