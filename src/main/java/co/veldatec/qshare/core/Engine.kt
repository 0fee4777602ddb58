/*
 * Gathers peer discovery on the LAN and Nearby transports, the outgoing sessions and a shared
 * background pool behind one process-wide object. init must run before anything reads the stored
 * context; setForeground calls it itself, but send does not, and its background offer reads that
 * context. Showing the UI starts discovery and retries waiting transfers, while only
 * serviceStopped tears discovery down. send looks up the peer, records a session in Outbox and
 * TransferManager, then runs the offer on the pool and reports the verdict back to
 * TransferManager.
 */
package co.veldatec.qshare.core

import android.content.Context
import co.veldatec.qshare.lan.LanHost
import co.veldatec.qshare.nearby.NearbyHost
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray

/**
 * Process-wide engine: owns discovery on both transports, the outgoing
 * sessions and the shared I/O pool.
 */
object Engine {

    /**
     * Holds the application context rather than the caller's, so no Activity is kept alive for the
     * life of the process; reading it before init throws.
     */
    private lateinit var app: Context

    @Volatile
    var foreground = false
        private set

    /** Shared pool for background I/O. */
    val io: ExecutorService = Executors.newCachedThreadPool { Thread(it, "qshare-io") }

    /**
     * The lock and the isInitialized check make init run its setup once: repeated or concurrent
     * calls return early, and later contexts are ignored.
     */
    @Synchronized
    fun init(context: Context) {
        if (::app.isInitialized) return
        app = context.applicationContext
        Notifier.ensureChannels(app)

        Outbox.init(app)
        TransferManager.init(app)
    }

    /** True while the UI is in the foreground or a transfer is busy. */
    fun wanted(): Boolean = foreground || TransferManager.busy()

    // ------------------------------------------------------------------ lifecycle

    fun setForeground(context: Context, value: Boolean) {
        // Calls init first, so the UI can call this before anything else has set up the engine.
        init(context)
        foreground = value
        if (value) {
            LanHost.start(app)
            NearbyHost.advertise(app)
            TransferService.refresh(app)
            // Retry transfers still waiting for a peer.
            TransferManager.retryWaiting()
        }
        // Going to the background does not tear discovery down; serviceStopped() does.
    }

    /** Called when the service stops; tears discovery down unless the UI is in the foreground. */
    fun serviceStopped() {
        // While the UI is visible, discovery stays up even after the service stops; otherwise both
        // transports stop, and setForeground(true) starts them again.
        if (foreground) return
        LanHost.stop()
        NearbyHost.stopAll()
    }

    // ------------------------------------------------------------------ peers

    fun peersJson(): String =
        JSONArray((LanHost.peers() + NearbyHost.peers()).map { it.toJson() }).toString()

    /**
     * Pushes the merged peer list of both transports to the web UI; it is dropped if no sink is
     * set.
     */
    fun peersChanged() {
        Events.emit(Events.PEERS, peersJson())
    }

    // ------------------------------------------------------------------ send

    /**
     * Offer [items] to one neighbour. The verdict arrives asynchronously
     * through TransferManager.
     */
    @Throws(IOException::class)
    fun send(peerId: String, transport: String, items: List<ShareItem>, text: String?) {
        // Searches only the named transport, and any value other than "lan" means Nearby; an
        // unknown peer throws before any session exists.
        val peer = (if (transport == "lan") LanHost.peers() else NearbyHost.peers())
            .firstOrNull { it.id == peerId }
            ?: throw IllegalStateException("That device is no longer visible.")

        // The session is recorded synchronously so it is tracked before the offer, which may
        // block, runs on the pool.
        val session = Outbox.create(peer.id, peer.name, transport, items, text)
        TransferManager.createOutgoing(session)

        // send returns at once; the outcome arrives only through sessionAnswered.
        io.execute {
            try {
                val answer = when (transport) {
                    "lan" -> LanHost.offer(app, peer, session)
                    else -> NearbyHost.offer(app, peer, session)
                }
                TransferManager.sessionAnswered(session.id, answer)
                // A refusal is final; drop the outgoing session.
                if (!answer) Outbox.remove(session.id)
            } catch (e: Exception) {
                // A failed offer is reported as a refusal with a message and is removed like one;
                // only accepted sessions remain in Outbox.
                TransferManager.sessionAnswered(
                    session.id, false,
                    e.message ?: "Could not reach that device.",
                )
                Outbox.remove(session.id)
            }
        }
    }

}
