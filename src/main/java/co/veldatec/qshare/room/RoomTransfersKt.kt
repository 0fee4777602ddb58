@file:JvmName("RoomTransfersKt")

package co.veldatec.qshare.room

import android.content.Context
import co.veldatec.qshare.core.Transfer
import co.veldatec.qshare.engine.FatalTransferException
import org.json.JSONObject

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
