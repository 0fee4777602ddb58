/*
 * Fetches a download's slices in parallel into one preallocated file and reports how it ended.
 * run() queues the unfinished slices and starts up to `parallel` worker threads. Each worker polls
 * slices and streams them into the shared FileChannel at absolute offsets, while run() reports
 * progress until every worker exits. Segment.done is the shared progress state, so retries and
 * later runs resume mid-slice. stop() sets a flag and closes open streams, and the first recorded
 * failure makes the other workers quit.
 */
package co.veldatec.qshare.engine

import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.security.MessageDigest
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.min

/**
 * Downloads independent slices concurrently into the same file. Each slice retries from
 * its own written byte offset; a [FatalTransferException] stops all slices.
 */
class SegmentedDownloader(
    private val target: File,
    private val size: Long,
    private val segments: List<Segment>,
    private val source: SegmentSource,
    private val parallel: Int = SegmentPlan.PARALLEL,
    private val onProgress: (Long) -> Unit = {},
    private val maxAttempts: Int = 4,
    private val retryDelayMs: Long = 600,
) {
    enum class Result { DONE, STOPPED, FAILED }

    @Volatile var error: String? = null
        private set
    @Volatile var fatal: Boolean = false
        private set
    @Volatile private var stopped = false
    // Streams currently held by workers, kept here so that stop() can close them from another
    // thread and unblock their reads.
    private val open: MutableSet<InputStream> = Collections.synchronizedSet(HashSet())

    fun bytesDone(): Long = segments.sumOf { it.done.coerceAtMost(it.length) }

    /** Closes active streams so blocked reads return; progress offsets remain untouched. */
    fun stop() {
        stopped = true
        // Copies the set under its own lock, so workers adding or removing streams cannot disturb
        // the iteration.
        val snapshot = synchronized(open) { open.toList() }
        snapshot.forEach { runCatching { it.close() } }
    }

    /** Blocks until all slices are complete, the user stops, or a segment fails for good. */
    fun run(): Result {
        error = null
        fatal = false
        target.parentFile?.mkdirs()
        // Saved offsets only mean something if the file already has the expected length; otherwise
        // every slice starts again from zero.
        if (!target.exists() || target.length() != size) segments.forEach { it.done = 0 }

        val failure = AtomicReference<String?>(null)
        RandomAccessFile(target, "rw").use { file ->
            if (file.length() != size) file.setLength(size)
            val channel = file.channel
            val queue = ConcurrentLinkedQueue(segments.filterNot { it.complete })
            // With parallel 5 and two unfinished slices, two threads start; with none, no threads
            // start and the wait loop is skipped.
            val workerCount = min(parallel, queue.size)
            val workers = (1..workerCount).map { n ->
                thread(name = "qshare-segment-$n") { work(queue, channel, failure) }
            }
            while (workers.any { it.isAlive }) {
                // The 500 ms join timeout means onProgress fires roughly twice a second while any
                // worker is alive.
                workers.firstOrNull { it.isAlive }?.join(500)
                onProgress(bytesDone())
            }
            channel.force(false)
        }
        onProgress(bytesDone())
        return when {
            // Completion is checked first, so a stop that arrives after the last byte still
            // reports DONE.
            segments.all { it.complete } -> Result.DONE
            stopped -> Result.STOPPED
            else -> { error = failure.get() ?: "The transfer stopped early."; Result.FAILED }
        }
    }

    private fun work(queue: ConcurrentLinkedQueue<Segment>, channel: FileChannel, failure: AtomicReference<String?>) {
        val buffer = ByteArray(64 * 1024)
        // A slice is drained by one worker at a time, so workers on *different* slices never
        // block each other; ConcurrentLinkedQueue.poll never waits.
        while (!stopped && failure.get() == null) {
            val segment = queue.poll() ?: break
            var attempts = 0
            while (!segment.complete) {
                if (stopped || failure.get() != null) return
                val before = segment.done
                var input: InputStream? = null
                try {
                    input = source.open(segment, segment.start + segment.done)
                    open += input
                    while (!segment.complete) {
                        if (stopped) return
                        // Caps each read at the bytes left in the slice, so a worker never writes
                        // into the next slice; with 10,000 bytes left it asks for 10,000, not
                        // 65,536.
                        val read = input.read(buffer, 0, min(buffer.size.toLong(), segment.length - segment.done).toInt())
                        if (read < 0) throw EOFException("The sender closed the connection early.")
                        val bytes = ByteBuffer.wrap(buffer, 0, read)
                        var fileOffset = segment.start + segment.done
                        // A positional write may take only part of the buffer, so the loop
                        // advances the offset until the buffer is empty.
                        while (bytes.hasRemaining()) fileOffset += channel.write(bytes, fileOffset)
                        // done advances only after the write, so it always marks the resume point.
                        segment.done += read
                    }
                    // A slice that fails its digest is discarded and re-fetched.
                    if (segment.sha256 != null && !matches(channel, segment)) {
                        // Resetting to zero makes the next attempt refetch the whole slice, and it
                        // counts as an attempt without progress.
                        segment.done = 0
                        throw IOException("A section arrived damaged and is being fetched again.")
                    }
                } catch (e: Exception) {
                    if (stopped) return
                    if (e is FatalTransferException) fatal = true
                    // Only consecutive attempts that wrote nothing count. With maxAttempts 4, the
                    // worker pauses 600, 1200 and 1800 ms, then gives up on the fourth failure.
                    attempts = if (segment.done > before) 0 else attempts + 1
                    if (fatal || attempts >= maxAttempts) {
                        // compareAndSet keeps only the first failure message; the other workers
                        // see it and stop.
                        failure.compareAndSet(null, e.message ?: e.javaClass.simpleName)
                        return
                    }
                    pause(retryDelayMs * max(1, attempts))
                } finally {
                    input?.let { open -= it; runCatching { it.close() } }
                }
            }
        }
    }

    private fun pause(ms: Long) {
        val until = System.currentTimeMillis() + ms
        // Sleeping in 50 ms steps lets stop() end the wait early.
        while (!stopped && System.currentTimeMillis() < until) Thread.sleep(50)
    }

    private fun matches(channel: FileChannel, segment: Segment): Boolean {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteBuffer.allocate(256 * 1024)
        var at = segment.start
        while (at < segment.end) {
            buffer.clear()
            buffer.limit(min(buffer.capacity().toLong(), segment.end - at).toInt())
            val read = channel.read(buffer, at)
            // A short or empty read, such as from a truncated file, counts as a digest mismatch.
            if (read <= 0) return false
            buffer.flip()
            digest.update(buffer)
            at += read
        }
        return Hex.of(digest.digest()).equals(segment.sha256, ignoreCase = true)
    }
}
