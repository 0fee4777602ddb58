/*
 * Keeps an outbound share session with its issued token and offer contents. toJson and fromJson
 * round-trip every field, including token and createdAt. offerJson builds the peer-facing payload,
 * using this device's id and name in place of the peer fields and leaving out createdAt.
 */
package co.veldatec.qshare.core

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * An outbound share session: a snapshot of what was offered, together with the token issued for it.
 */
class OutSession(
    val id: String,
    val token: String,
    val peerId: String,
    val peerName: String,
    val transport: String,
    val items: List<ShareItem>,
    val text: String?,
    val createdAt: Long
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("token", token).put("peerId", peerId)
        .put("peerName", peerName).put("transport", transport)
        .put("text", text ?: JSONObject.NULL).put("createdAt", createdAt)
        .put("items", JSONArray(items.map { it.toJson() }))

    /** The offer payload sent to a peer. */
    fun offerJson(context: Context): JSONObject = JSONObject()
        .put("session", id).put("token", token)
        .put("from", JSONObject().put("id", Device.id(context)).put("name", Device.name(context)))
        .put("text", text ?: JSONObject.NULL)
        .put("items", JSONArray(items.map {
            // These keys match what Offer.parse reads from each entry in "items".
            JSONObject().put("id", it.id).put("name", it.name).put("size", it.size).put("mime", it.mime)
        }))

    companion object {
        // Missing items, id or token throws. Missing peer and transport strings become empty, and
        // a missing createdAt becomes 0.
        fun fromJson(o: JSONObject): OutSession {
            val arr = o.getJSONArray("items")
            return OutSession(
                o.getString("id"), o.getString("token"), o.optString("peerId"), o.optString("peerName"),
                o.optString("transport"),
                (0 until arr.length()).map { ShareItem.fromJson(arr.getJSONObject(it)) },
                if (o.isNull("text")) null else o.optString("text"), o.optLong("createdAt"))
        }
    }
}
