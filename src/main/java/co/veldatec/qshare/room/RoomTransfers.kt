package co.veldatec.qshare.room

import android.content.Context
import co.veldatec.qshare.core.Transfer
import co.veldatec.qshare.engine.FatalTransferException
import co.veldatec.qshare.engine.HttpRange
import co.veldatec.qshare.engine.HttpStatusException
import co.veldatec.qshare.engine.Segment
import co.veldatec.qshare.engine.SegmentPlan
import co.veldatec.qshare.engine.SegmentSource
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Transfer-engine glue for room items. [plan] fetches the size, part size and
 * part hashes from the service's item_parts action once the item is ready;
 * [source] opens byte ranges against signed part URLs cached in a
 * [UrlCache], signing the indexes of the segments not yet complete.
 */
object RoomTransfers {
    fun plan(context: Context, t: Transfer): List<Segment> {
        val d = api(context, "item_parts", room(context, t).auth().put("item_id", t.itemId))
        // Any other status, including a missing one, is a plain IOException and not a
        // FatalTransferException.
        if (d.optString("status") != "ready") {
            throw IOException("That file is still being uploaded.")
        }
        val arr = d.getJSONArray("parts")
        // The map is keyed by part idx. If an idx repeats, the last hash wins.
        val meta = HashMap<Int, String>()
        for (i in 0 until arr.length()) {
            val part = arr.getJSONObject(i)
            meta[part.getInt("idx")] = part.getString("sha256")
        }
        return SegmentPlan.fixed(d.getLong("size"), d.getLong("part_size"), meta)
    }

    fun source(context: Context, t: Transfer): SegmentSource {
        val room = room(context, t)
        // 45 * 60_000L is 2,700,000 ms, or 45 minutes.
        val urls = UrlCache(45 * 60_000L, 40) { indexes ->
            val d = api(context, "sign_download",
                room.auth().put("item_id", t.itemId).put("parts", JSONArray(indexes)))
            d.getJSONObject("urls")
        }
        return SegmentSource { seg, start ->
            val url = urls.get(seg.index) {
                // On a miss, every incomplete segment is signed in one sign_download call, so
                // later segments need no further call.
                t.segments.filter { !it.complete }.map { it.index }
            }
            try {
                // Each signed URL covers one part, so the range is relative to the part. Resuming
                // 1,000 bytes into an 8 MiB part asks for 1000..8388607, inclusive.
                HttpRange.open(url, start - seg.start, seg.length - 1)
            } catch (e: HttpStatusException) {
                // Forget the cached URL so the next attempt signs a fresh one.
                urls.forget(seg.index)
                throw e
            }

        }
    }
}

/** The pairing a queued item downloads through; gone means this phone left the room. */
internal fun room(context: Context, t: Transfer): Room =
    RoomStore.get(context, t.roomId)
        ?: throw FatalTransferException("You have left that room.")

/**
 * Calls the room service; a permanent refusal (401/403/404) becomes a
 * [FatalTransferException], every other failure is rethrown as it is.
 */
internal fun api(context: Context, action: String, body: JSONObject): JSONObject =
    try {
        RoomApi.call(context, action, body)
    } catch (e: ApiException) {
        // Only 401, 403 and 404 become fatal. If the message is null, a fixed text is used.
        if (e.permanent) throw FatalTransferException(e.message ?: "The room refused the request.")
        // Other refusals, such as 5xx or the unconfigured 503, stay ApiException, which is an
        // IOException.
        throw e
    }
