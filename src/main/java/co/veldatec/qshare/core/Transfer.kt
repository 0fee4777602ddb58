/*
 * Holds one transfer's identity, peer, link credentials, content handles and live progress, and
 * converts it to and from JSON. toJson builds the snapshot for a UI row. toStoredJson adds
 * credentials, content handles and segments for persistence, and fromStoredJson rebuilds a
 * Transfer from that stored form. Status, bytesDone, error, speed, the sampling fields and
 * segments are volatile, so a thread reading them sees other threads' writes. fromStoredJson never
 * sets speed, sampleAt, sampleBytes, touchedAt or lastSavedAt, so those restart at 0 after a
 * reload.
 */
package co.veldatec.qshare.core

import co.veldatec.qshare.engine.Segment
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Transfer(
    val id: String,
    val direction: String,   // "out" | "in"
    val transport: String,   // "lan" | "nearby" | "room"
    val kind: String,        // "file" | "text"
) {
    var peerId = ""
    var peerName = ""
    var roomId: String? = null
    var itemId = ""

    // Link credentials.
    var session = ""
    var token = ""
    var host: String? = null
    var port = 0

    // Content
    var name = ""
    var size = 0L
    var mime = ""
    var text: String? = null
    var sourceUri: String? = null   // outgoing content
    var partial: String? = null     // incoming content: path of the partial file

    // State
    var path: String? = null        // final on-disk location, once completed
    @Volatile var status = QUEUED
    @Volatile var bytesDone = 0L
    @Volatile var error: String? = null
    var createdAt = System.currentTimeMillis()

    // Live rate and sampling state; not restored from storage.
    @Volatile var speed = 0L
    @Volatile var sampleAt = 0L
    @Volatile var sampleBytes = 0L
    @Volatile var touchedAt = 0L
    @Volatile var lastSavedAt = 0L
    @Volatile var segments: List<Segment> = emptyList() // segment meta (persisted via toStoredJson; not in the plain JSON)

    /**
     * Only queued and running count as active; waiting, paused, done and failed all read false.
     */
    val active: Boolean get() = status == QUEUED || status == RUNNING

    // The UI-facing snapshot: what's worth showing in a transfer row.
    fun toJson() = JSONObject().apply {
        put("id", id)
        put("direction", direction)
        put("transport", transport)
        put("kind", kind)
        put("peerId", peerId)
        put("peerName", peerName)
        put("roomId", roomId ?: JSONObject.NULL)
        put("itemId", itemId)
        put("name", name)
        put("size", size)
        put("mime", mime)
        put("text", text ?: JSONObject.NULL)
        put("path", path ?: JSONObject.NULL)
        put("status", status)
        put("bytesDone", bytesDone)
        put("error", error ?: JSONObject.NULL)
        put("createdAt", createdAt)
        // Speed is reported only while running; any other status writes 0, so a rate left over
        // from the last sample is not shown.
        put("speed", if (status == RUNNING) speed else 0L)
        put("sections", sections())
    }

    // Full state for persistence: the UI snapshot plus link credentials, content handles and segments.
    @Throws(JSONException::class)
    fun toStoredJson() = toJson().apply {
        put("session", session)
        put("token", token)
        put("host", host ?: JSONObject.NULL)
        put("port", port)
        put("sourceUri", sourceUri ?: JSONObject.NULL)
        put("partial", partial ?: JSONObject.NULL)
        // Each segment becomes a positional array of index, start, end, done, then sha256 or null;
        // fromStoredJson reads them back by the same positions, so the order must match in both
        // places.
        put("segments", JSONArray(segments.map {
            JSONArray().put(it.index).put(it.start).put(it.end).put(it.done).put(it.sha256 ?: JSONObject.NULL)
        }))
    }

    // Per-segment progress fractions; empty when there are no segments or more than 8.
    @Throws(JSONException::class)
    private fun sections(): JSONArray {
        // A local copy of the volatile list keeps the size check and the loop on the same list,
        // even if another thread assigns a new one in between.
        val segments = segments
        val json = JSONArray()
        if (segments.isEmpty() || segments.size > 8) return json
        segments.forEach { seg ->
            json.put(if (seg.length > 0L) (seg.done.toDouble() / seg.length).coerceAtMost(1.0) else 1.0)
        }
        return json
    }

    companion object {
        const val QUEUED = "queued"
        const val WAITING = "waiting"
        const val RUNNING = "running"
        const val PAUSED = "paused"
        const val DONE = "done"
        const val FAILED = "failed"

        const val OUT = "out"
        const val IN = "in"

        const val LAN = "lan"
        const val NEARBY = "nearby"
        const val ROOM = "room"

        const val FILE = "file"
        const val TEXT = "text"

        @Throws(JSONException::class)
        fun fromStoredJson(o: JSONObject) = Transfer(
            o.getString("id"), o.getString("direction"), o.getString("transport"),
            o.optString("kind", FILE)
        ).apply {
            peerId = o.optString("peerId")
            peerName = o.optString("peerName")
            roomId = o.optStringOrNull("roomId")
            itemId = o.optString("itemId")
            session = o.optString("session")
            token = o.optString("token")
            host = o.optStringOrNull("host")
            port = o.optInt("port")
            name = o.optString("name")
            size = o.optLong("size")
            mime = o.optString("mime")
            text = o.optStringOrNull("text")
            sourceUri = o.optStringOrNull("sourceUri")
            partial = o.optStringOrNull("partial")
            path = o.optStringOrNull("path")
            // A missing status falls back to paused, while a stored queued or running status is
            // kept as it is.
            status = o.optString("status", PAUSED)
            bytesDone = o.optLong("bytesDone")
            error = o.optStringOrNull("error")
            // A missing createdAt becomes 0 through optLong, replacing the constructor's
            // current-time default.
            createdAt = o.optLong("createdAt")
            o.optJSONArray("segments")?.let { arr ->
                segments = (0 until arr.length()).map { i ->
                    val s = arr.getJSONArray(i)
                    // Position 4 is checked with isNull, so a stored JSON null becomes a Kotlin
                    // null rather than being read as a string.
                    Segment(s.getInt(0), s.getLong(1), s.getLong(2), s.getLong(3), if (s.isNull(4)) null else s.getString(4))
                }
            }
        }
    }
}

/**
 * Returns null when the key is absent or holds JSON null; otherwise optString turns a non-string
 * value into its string form.
 */
fun JSONObject.optStringOrNull(key: String): String? = if (isNull(key)) null else optString(key)
