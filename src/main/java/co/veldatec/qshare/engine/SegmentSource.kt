package co.veldatec.qshare.engine

import java.io.IOException
import java.io.InputStream
import org.json.JSONException

/**
 * Opens a stream for one slice, starting at [from] (absolute file offset, within
 * [segment.start, segment.end)). Throw on failure; the engine counts the bytes written before the
 * failure, so a retried stream resumes exactly there.
 */
fun interface SegmentSource {
    /**
     * Kotlin checks no exceptions; this declares them for Java implementations and callers.
     */
    @Throws(IOException::class, InterruptedException::class, JSONException::class)
    fun open(segment: Segment, from: Long): InputStream
}
