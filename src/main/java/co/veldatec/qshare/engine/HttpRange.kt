package co.veldatec.qshare.engine

import co.veldatec.qshare.core.BoundedInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/** Byte ranges over HTTP: fetching one ([open]) and reading a Range header ([parse]). */
object HttpRange {

    /**
     * GET bytes [first]..[last] (inclusive) of [url]. A non-2xx answer throws
     * [HttpStatusException]; a server that ignores the range is read forward to [first].
     */
    @Throws(IOException::class)
    fun open(url: String, first: Long, last: Long, headers: Map<String, String> = emptyMap()): InputStream {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        conn.setRequestProperty("Range", "bytes=$first-$last")
        headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
        try {
            val code = conn.responseCode
            if (code !in 200..299) {
                val msg = conn.errorStream?.use { String(it.readBytes(), Charsets.UTF_8).take(200) }.orEmpty()
                throw HttpStatusException(code, msg.ifEmpty { "The server answered $code." })
            }
            val body = conn.inputStream
            if (code != 206) {
                var skipped = 0L
                while (skipped < first) {
                    val n = body.skip(first - skipped)
                    if (n <= 0) { if (body.read() < 0) throw IOException("The file is shorter than expected."); skipped++ } else skipped += n
                }
            }
            return object : FilterInputStream(BoundedInputStream(body, last - first + 1)) {
                override fun close() { runCatching { super.close() }; conn.disconnect() }
            }
        } catch (e: IOException) {
            conn.disconnect()
            throw e
        }
    }

    /**
     * The inclusive range to serve of a file of [size] bytes for a Range [header]: the whole file
     * without one; "bytes=a-b", "bytes=a-" and "bytes=-n". Null when it can't be satisfied.
     */
    fun parse(header: String?, size: Long): LongRange? {
        if (header == null) return if (size > 0) 0 until size else null
        val spec = header.trim().removePrefix("bytes=").trim()
        val dash = spec.indexOf('-')
        if (!header.trim().startsWith("bytes=") || dash < 0 || ',' in spec) return null
        val a = spec.substring(0, dash).trim()
        val b = spec.substring(dash + 1).trim()
        val range = when {
            a.isEmpty() -> b.toLongOrNull()?.takeIf { it > 0 }?.let { maxOf(0, size - it) until size }
            else -> {
                val from = a.toLongOrNull() ?: return null
                val to = if (b.isEmpty()) size - 1 else minOf(b.toLongOrNull() ?: return null, size - 1)
                from..to
            }
        }
        return range?.takeIf { it.first in 0..it.last && it.first < size }
    }
}
