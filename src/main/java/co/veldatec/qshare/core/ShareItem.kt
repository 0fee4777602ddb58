/*
 * Holds one outbound item and converts it to and from JSON objects; toJson writes all six fields,
 * and fromJson needs only uri, filling defaults for the rest.
 */
package co.veldatec.qshare.core

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** One element of an outbound share. */
class ShareItem(
    val id: String, val uri: String, val name: String,
    val size: Long, val mime: String, val kind: String,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("uri", uri).put("name", name)
        .put("size", size).put("mime", mime).put("kind", kind)

    companion object {
        // A missing or empty id is replaced by a fresh random UUID, so every parsed item still
        // gets an id.
        fun fromJson(o: JSONObject) = ShareItem(
            id = o.optString("id").ifEmpty { UUID.randomUUID().toString() },
            uri = o.getString("uri"),
            name = o.optString("name", "file"),
            size = o.optLong("size"),
            mime = o.optString("mime", "application/octet-stream"),
            kind = o.optString("kind", "file"),
        )

        fun listFromJson(json: String): List<ShareItem> {
            val arr = JSONArray(json)
            return (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
        }
    }
}
