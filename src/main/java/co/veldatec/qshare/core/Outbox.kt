package co.veldatec.qshare.core

import android.content.Context
import java.io.File
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONArray

/**
 * What we're holding out to a peer: the items they can fetch with the session's token.
 *
 * Outbound sessions persist to an app-private file so they survive a restart.
 */
object Outbox {

    /** Outbound sessions older than this are dropped on start. */
    private const val KEEP_MS = 3 * 24 * 3600_000L

    private var file: File? = null

    private val sessions = LinkedHashMap<String, OutSession>()

    @Synchronized
    fun init(context: Context) {
        // A second call returns early and keeps the sessions already in memory.
        if (file != null) return
        val f = File(context.filesDir, "outbox.json").also { file = it }
        // A missing or unreadable file is not an error. Parsing stops at the first bad entry, and
        // whatever loaded before it is kept.
        runCatching {
            if (f.exists()) {
                val arr = JSONArray(f.readText())
                val cutoff = System.currentTimeMillis() - KEEP_MS
                for (i in 0 until arr.length()) {
                    val s = OutSession.fromJson(arr.getJSONObject(i))
                    // Expired sessions are not loaded, so the next save drops them from the file.
                    if (s.createdAt >= cutoff) sessions[s.id] = s
                }
            }
        }
    }

    @Synchronized
    fun create(
        peerId: String, peerName: String, transport: String,
        items: List<ShareItem>, text: String?,
    ): OutSession {
        // 24 random bytes become a 48-character lowercase hex token.
        val token = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val s = OutSession(
            id = UUID.randomUUID().toString(), token = token,
            peerId = peerId, peerName = peerName, transport = transport,
            items = items, text = text, createdAt = System.currentTimeMillis(),
        )
        sessions[s.id] = s
        save()
        return s
    }

    @Synchronized
    fun remove(sessionId: String) {
        if (sessions.remove(sessionId) != null) save()
    }

    /** The item behind a session, if the token matches and it still exists. */
    @Synchronized
    fun item(sessionId: String?, token: String?, itemId: String?): ShareItem? {
        val s = sessions[sessionId ?: return null] ?: return null
        // A null token never matches, even when the session exists.
        if (token == null || !constantTimeEquals(s.token, token)) return null
        return s.items.firstOrNull { it.id == itemId }
    }

    private fun constantTimeEquals(a: String, b: String): Boolean {
        if (a.length != b.length) return false
        var diff = 0
        // Differences are ORed together so the loop always covers the whole string, wherever the
        // first mismatch is.
        for (i in a.indices) diff = diff or (a[i].code xor b[i].code)
        return diff == 0
    }

    private fun save() {
        // Before init there is no file, so sessions live only in memory. Write failures are
        // ignored.
        val f = file ?: return
        runCatching {
            val arr = JSONArray(sessions.values.map { it.toJson() })
            f.writeText(arr.toString())
        }
    }

}
