/*
 * Holds one pending share from the OS between receiving the intent and the UI asking for it.
 * capture runs first: it copies the Uris and text into shared fields under this object's lock and
 * marks the intent as handled. consume later swaps that state out and stages each Uri through
 * Sources, so a payload is handed out at most once.
 */
package co.veldatec.qshare.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

/**
 * The things the OS handed us via ACTION_SEND / ACTION_SEND_MULTIPLE.
 *
 * capture() only keeps the Uris and the text; consume() stages them later.
 */
object IncomingShare {

    /**
     * Both fields are read and written only under this object's lock; a new capture replaces any
     * pending share that has not been consumed.
     */
    private var uris: List<Uri> = emptyList()
    private var text: String? = null

    /** Pull the payload out of the intent and strip its action, so it is delivered only once. */
    fun capture(intent: Intent?): Boolean = synchronized(this) {
        intent ?: return false
        // Any other action, including a null action, is not a share and leaves the pending state
        // unchanged.
        val got: List<Uri> = when (intent.action) {
            Intent.ACTION_SEND -> listOfNotNull(stream(intent))
            Intent.ACTION_SEND_MULTIPLE -> streams(intent)
            else -> return false
        }
        // Blank text counts as no text.
        val msg = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.takeIf { it.isNotBlank() }
        // A share with neither streams nor text is ignored, so the intent keeps its action.
        if (got.isEmpty() && msg == null) return false

        // The action is switched to ACTION_MAIN so this intent is not captured again when it is
        // handed over a second time.
        uris = got
        text = msg
        // The same intent must not be handled again.
        intent.action = Intent.ACTION_MAIN
        return true
    }

    /**
     * Stage what was captured and return it as JSON, or null if nothing is pending.
     * Items that fail to stage are only counted.
     */
    fun consume(context: Context): String? {
        // Taking and clearing both fields under one lock means a second consume gets null, and a
        // capture that arrives during staging is kept for the next call.
        val (uris, msg) = synchronized(this) {
            (uris to text).also { uris = emptyList(); text = null }
        }
        if (uris.isEmpty() && msg == null) return null

        // Staging runs outside the lock, and any Uri whose staging throws is dropped; for example,
        // 3 Uris with 1 failure give 2 items and failed = 1.
        val staged = uris.mapNotNull {
            runCatching { Sources.stage(context, it) }.getOrNull()
        }
        return JSONObject()
            .put("items", JSONArray(staged.map { it.toJson() }))
            .put("text", msg ?: JSONObject.NULL)
            .put("failed", uris.size - staged.size)
            .toString()
    }

    /**
     * From API 33 the typed getParcelableExtra overload is used; older releases fall back to the
     * deprecated untyped call.
     */
    @Suppress("DEPRECATION")
    private fun stream(intent: Intent): Uri? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        else intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)

    /**
     * A missing EXTRA_STREAM list gives an empty list, so a text-only multiple share still counts.
     */
    @Suppress("DEPRECATION")
    private fun streams(intent: Intent): List<Uri> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
                ?: emptyList()
        else intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM) ?: emptyList()
}
