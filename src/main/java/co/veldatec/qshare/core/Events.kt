/*
 * Forwards named events with JSON payloads to the single sink the UI host installs; the constants
 * are the event names.
 */
package co.veldatec.qshare.core

/**
 * A tiny one-way bridge from native to the web UI.
 *
 * Every event carries a JSON-encoded string.
 */
object Events {
    const val PEERS = "QSharePeers"
    const val TRANSFERS = "QShareTransfers"
    const val INCOMING = "QShareIncoming"
    const val OFFER = "QShareOffer"

    /** Set by the UI host; may be null, in which case events are dropped. */
    @Volatile
    var sink: ((String, String) -> Unit)? = null

    /**
     * The safe call reads the volatile sink once, so it is never invoked on null.
     */
    fun emit(name: String, json: String) {
        sink?.invoke(name, json)
    }
}
