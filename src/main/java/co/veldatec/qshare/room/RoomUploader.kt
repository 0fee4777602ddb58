/*
 * Uploads the segments of one transfer that the room does not yet hold, using signed PUT links and
 * up to five worker threads that drain a shared queue. run first asks the room which parts it
 * already stores, marks those complete, and returns at once if the item is ready. Each worker
 * takes a segment, gets its link from a UrlCache that signs links in batches, streams the byte
 * range while hashing it, and then confirms the part with its SHA-256. The calling thread polls
 * for progress until all workers end, while stop sets a flag and disconnects every connection in
 * the shared set.
 */
package co.veldatec.qshare.room

import android.content.Context
import co.veldatec.qshare.core.Sources
import co.veldatec.qshare.core.Transfer
import co.veldatec.qshare.engine.FatalTransferException
import co.veldatec.qshare.engine.Hex
import co.veldatec.qshare.engine.HttpStatusException
import co.veldatec.qshare.engine.Segment
import co.veldatec.qshare.engine.SegmentPlan
import co.veldatec.qshare.engine.SegmentedDownloader
import org.json.JSONArray
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/**
 * Uploads one item's segments into the room. The upload link for each segment comes from a
 * batch-signed cache, and each finished segment is reported through `confirm_part`.
 */
class RoomUploader(
    private val context: Context,
    private val t: Transfer,
    private val onProgress: (Long) -> Unit,
) {
    /**
     * Set only when run returns FAILED, to the first recorded failure or a fallback message.
     */
    @Volatile var error: String? = null
        private set
    @Volatile var fatal: Boolean = false
        private set
    @Volatile private var stopped = false
    /**
     * Connections currently inside put, so that stop can disconnect them and end a blocked write
     * or read.
     */
    private val open = Collections.synchronizedSet(HashSet<HttpURLConnection>())

    fun stop() {
        stopped = true
        // The snapshot is taken under the set's lock, because iterating a synchronized set needs
        // manual locking; the disconnects then run on the copy.
        synchronized(open) { open.toList() }.forEach { runCatching { it.disconnect() } }
    }

    fun run(): SegmentedDownloader.Result {
        val room = room(context, t)
        val uri = t.sourceUri ?: throw FatalTransferException("The original file is no longer available.")
        val info = api(context, "item_parts", room.auth().put("item_id", t.itemId))
        val segments = SegmentPlan.fixed(t.size, info.getLong("part_size"))
        val arr = info.getJSONArray("parts")
        // Parts the room already stores are marked fully done; getOrNull skips indexes outside the
        // plan.
        for (i in 0 until arr.length()) { val idx = arr.getJSONObject(i).getInt("idx"); segments.getOrNull(idx)?.done = segments[idx].length }
        t.segments = segments
        if (info.optString("status") == "ready") return SegmentedDownloader.Result.DONE

        // Links are kept for 90 minutes, and one signing call covers at most 10 parts.
        val urls = UrlCache(90 * 60_000L, 10) { idxs ->
            api(context, "sign_upload", room.auth().put("item_id", t.itemId).put("parts", JSONArray(idxs))).getJSONObject("urls")
        }

        val queue = ConcurrentLinkedQueue(segments.filter { !it.complete })
        val fail = AtomicReference<String?>(null)
        // With an empty queue the range 1..0 is empty and no threads start.
        val workers = (1..minOf(5, queue.size)).map { w -> thread(name = "qshare-upload-$w") {
            while (!stopped && fail.get() == null) {
                val seg = queue.poll() ?: return@thread
                var tries = 0
                while (!seg.complete && !stopped && fail.get() == null) {
                    try {
                        // Passing every incomplete index lets one signing call also cover parts
                        // that other workers will need later.
                        val url = urls.get(seg.index) { segments.filter { !it.complete }.map { it.index } }
                        val sha = put(url, uri, seg)
                        api(context, "confirm_part", room.auth().put("item_id", t.itemId).put("idx", seg.index).put("size", seg.length).put("sha256", sha))
                        // put keeps done below length, so a segment reaches its full length only
                        // here, after confirm_part succeeds.
                        seg.done = seg.length
                    } catch (e: Exception) {
                        seg.done = 0
                        if (stopped) return@thread
                        // Drop the signed link so the retry asks for a fresh one.
                        urls.forget(seg.index)
                        if (e is FatalTransferException) fatal = true
                        // A fatal error, or a fourth failure, records the message; compareAndSet
                        // keeps only the first one, and the other workers then leave their loops.
                        tries++
                        if (fatal || tries >= 4) { fail.compareAndSet(null, e.message ?: e.javaClass.simpleName); return@thread }
                        // The backoff grows linearly (800, 1600 and 2400 ms) and is checked every
                        // 50 ms so that stop takes effect quickly.
                        val wakeAt = System.currentTimeMillis() + 800L * tries
                        while (!stopped && System.currentTimeMillis() < wakeAt) Thread.sleep(50)
                    }
                }
            }
        } }
        // The join times out after 500 ms, so progress is reported about twice a second.
        while (workers.any { it.isAlive }) { workers.firstOrNull { it.isAlive }?.join(500); onProgress(segments.sumOf { minOf(it.done, it.length) }) }
        onProgress(segments.sumOf { minOf(it.done, it.length) })
        val missing = segments.any { !it.complete }
        // If every segment is complete the result is DONE, even after stop.
        return when {
            !missing -> SegmentedDownloader.Result.DONE
            stopped -> SegmentedDownloader.Result.STOPPED
            else -> { error = fail.get() ?: "The upload stopped early."; SegmentedDownloader.Result.FAILED }
        }
    }

    private fun put(url: String, uri: String, seg: Segment): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        open.add(conn)
        try {
            conn.requestMethod = "PUT"
            conn.connectTimeout = 15_000
            conn.readTimeout = 60_000
            conn.doOutput = true
            // The body is streamed rather than buffered, so exactly seg.length bytes must be
            // written.
            conn.setFixedLengthStreamingMode(seg.length)
            conn.setRequestProperty("Content-Type", "application/octet-stream")
            // Overwrite the part if it is already stored.
            conn.setRequestProperty("x-upsert", "true")
            val hash = MessageDigest.getInstance("SHA-256")
            val buf = ByteArray(64 * 1024)
            seg.done = 0
            Sources.open(context, uri, seg.start).use { input ->
                conn.outputStream.use { out ->
                    var left = seg.length
                    while (left > 0) {
                        // This IOException is caught by the worker, which returns because stopped
                        // is set.
                        if (stopped) throw IOException("stopped")
                        val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                        // Reaching the end of the stream early means the source shrank, and this
                        // fatal error ends all retries.
                        if (n < 0) throw FatalTransferException("The file changed or was removed while it was being sent.")
                        hash.update(buf, 0, n)
                        out.write(buf, 0, n)
                        left -= n
                        // For a 100000-byte segment, done is 65536 after the first chunk and 99999
                        // after the last one.
                        seg.done = minOf(seg.length - 1, seg.length - left)
                    }
                }
            }
            // A non-2xx status raises an error carrying up to 200 characters of the error body,
            // and the worker retries it.
            val code = conn.responseCode
            if (code !in 200..299) {
                val msg = conn.errorStream?.use { String(it.readBytes(), Charsets.UTF_8).take(200) }.orEmpty()
                throw HttpStatusException(code, msg)
            }
            // This is the hex SHA-256 of exactly the bytes sent, which confirm_part reports.
            return Hex.of(hash.digest())
        } finally { open.remove(conn); conn.disconnect() }
    }
}
