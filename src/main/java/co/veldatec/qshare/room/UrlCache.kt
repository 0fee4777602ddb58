package co.veldatec.qshare.room

import org.json.JSONObject
import java.io.IOException

/**
 * Caches signed links per part for a limited time. A signing request also covers other
 * pending parts without a fresh link, up to [batch] parts. A failed part's link can be
 * dropped with [forget] so the next request signs it again.
 */
internal class UrlCache(
    private val ttlMs: Long,
    private val batch: Int,
    private val sign: (List<Int>) -> JSONObject,
) {
    private val urls = HashMap<Int, Pair<String, Long>>()

    @Synchronized
    fun get(index: Int, pending: () -> List<Int>): String {
        val now = System.currentTimeMillis()
        // Reuse a link while it is younger than ttlMs.
        urls[index]?.let { (url, at) -> if (now - at < ttlMs) return url }
        // Also sign pending parts without a live link; the requested index goes first so
        // take(batch) always keeps it.
        val others = pending().filter { it != index && (urls[it]?.let { (_, at) -> now - at >= ttlMs } ?: true) }
        val signed = sign((listOf(index) + others).take(batch))
        for (key in signed.keys()) urls[key.toInt()] = signed.getString(key) to now
        return urls[index]?.first ?: throw IOException("The room did not return a link for this section.")
    }

    @Synchronized fun forget(index: Int) { urls.remove(index) }
}
