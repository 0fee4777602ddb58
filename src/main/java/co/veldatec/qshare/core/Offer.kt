/*
 * Models one inbound offer read from a peer's JSON, plus a locally generated id and a one-shot
 * latch. The deciding thread sets accepted and then counts the latch down, which releases whoever
 * is waiting for the decision. parse() caps the file count, name and text lengths before they
 * reach the UI.
 */
package co.veldatec.qshare.core

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CountDownLatch

/**
 * A pending inbound offer awaiting an accept/decline decision.
 */
class Offer(
    val transport: String,
    val peerId: String,
    val peerName: String,
    val session: String,
    val token: String,
    val files: List<RemoteFile>,
    val text: String?,
    /** Sender address, when known. */
    val host: String? = null,
    val port: Int = 0
) {
    val id: String = UUID.randomUUID().toString()
    /**
     * With a count of 1, a single countDown releases every waiter, and any later countDown calls
     * have no effect.
     */
    val decided = CountDownLatch(1)
    @Volatile var accepted = false

    /** JSON summary of the offer for the UI. */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("transport", transport).put("peerName", peerName)
        .put("text", text ?: JSONObject.NULL)
        .put("files", JSONArray(files.map {
            // Session, token and file ids are left out of the UI form.
            JSONObject().put("name", it.name).put("size", it.size).put("mime", it.mime)
        }))

    companion object {
        const val MAX_FILES = 500
        const val MAX_TEXT = 100_000

        fun parse(o: JSONObject, transport: String, host: String? = null, port: Int = 0): Offer {
            val from = o.getJSONObject("from")
            val arr = o.optJSONArray("items") ?: JSONArray()
            // An items array of 800 entries yields only the first 500 files.
            val files = (0 until minOf(arr.length(), MAX_FILES)).map { i ->
                val it = arr.getJSONObject(i)
                // A missing id throws JSONException. Names are cut to 200 characters, and negative
                // or missing sizes become 0.
                RemoteFile(it.getString("id"), it.optString("name", "file").take(200),
                    maxOf(0L, it.optLong("size")), it.optString("mime"))
            }
            // Missing from.id, session or token throws. text becomes null when absent or JSON
            // null, and otherwise is cut to MAX_TEXT characters.
            return Offer(transport, from.getString("id"), from.optString("name", "Device").take(60),
                o.getString("session"), o.getString("token"), files,
                if (o.isNull("text")) null else o.optString("text").take(MAX_TEXT), host, port)
        }
    }
}
